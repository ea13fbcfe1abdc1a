package com.alteria.app.ui

import com.alteria.app.AppState

// Forwards the agent max-steps value to AppState.updateAgentMaxSteps.
class MaxStepsSetter(private val appState: AppState) : (Int) -> Unit {
    /**
     * The value is forwarded unchanged, with no range check here.
     */
    override fun invoke(value: Int) = appState.updateAgentMaxSteps(value)
}
