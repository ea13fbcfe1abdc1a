/*
 * Gives overlay code a callback bound to this AppState's stop.
 */
package com.alteria.app

internal fun overlayStop(state: AppState): () -> Unit = state::stop
