/*
 * Wraps vm.tidyMemories() as a no-argument callable, running it once per invocation.
 */
package com.alteria.app.ui

import com.alteria.app.AppState

private class TidyMemoriesAction(
    private val vm: AppState,
) : Function0<Unit> {
    override operator fun invoke() {
        vm.tidyMemories()
    }
}
