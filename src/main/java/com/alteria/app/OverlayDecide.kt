/*
 * Gives overlay code a callback that passes each agent decision to AppState.decide.
 */
package com.alteria.app

import com.alteria.app.agent.AgentDecision

internal fun overlayDecide(state: AppState): (AgentDecision) -> Unit = state::decide
