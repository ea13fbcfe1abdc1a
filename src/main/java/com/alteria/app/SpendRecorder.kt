package com.alteria.app

import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Usage

/**
 * Records the spend for the given model and usage.
 */
private class SpendRecorder(
    private val state: AppState,
    private val model: RemoteModel,
    private val usage: Usage,
) {
    /**
     * Each call records the model and usage captured at construction; repeated calls record again.
     */
    suspend operator fun invoke() {
        state.recordSpend(model, usage)
    }
}
