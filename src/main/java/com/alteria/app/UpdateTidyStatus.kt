/*
 * Sets the tidy status line and the background text only while tidying; otherwise the line is
 * dropped.
 */
package com.alteria.app

internal fun updateTidyStatus(state: AppState, line: String) {
    if (state.tidying) {
        state.tidyStatus = line
        Background.update(state.app, "Tidying memories · $line")
    }
}
