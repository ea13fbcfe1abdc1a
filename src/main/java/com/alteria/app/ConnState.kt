package com.alteria.app

import com.alteria.app.data.RemoteModel

/**
 * Connection status; only Ready carries a model, Failed and NeedsModel a reason.
 */
sealed interface ConnState {
    data object Checking : ConnState
    data object Idle : ConnState
    data class Failed(val reason: String) : ConnState
    data class NeedsModel(val reason: String) : ConnState
    data object NoKeys : ConnState
    data class Ready(val model: RemoteModel) : ConnState
}
