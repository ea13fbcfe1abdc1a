/*
 * Reads stored usage totals from the store as a Long and Int pair.
 */
package com.alteria.app


internal suspend fun loadUsage(state: AppState): Pair<Long, Int> = state.store.usage()
