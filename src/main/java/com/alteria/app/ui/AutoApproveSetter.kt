package com.alteria.app.ui

import com.alteria.app.AppState

// Forwards the agent auto-approve toggle to AppState.updateAgentAutoApprove.
class AutoApproveSetter(private val appState: AppState) : (Boolean) -> Unit {
    /**
     * Implementing the function type lets this be passed directly as a (Boolean) -> Unit callback.
     */
    override fun invoke(value: Boolean) = appState.updateAgentAutoApprove(value)
}
