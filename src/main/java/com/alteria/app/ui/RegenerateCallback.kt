/*
 * A no-argument callback that calls regenerate on the given AppState each time.
 */
package com.alteria.app.ui

import com.alteria.app.AppState

class RegenerateCallback(
    private val appState: AppState,
) : () -> Unit {
    override fun invoke() {
        appState.regenerate()
    }
}
