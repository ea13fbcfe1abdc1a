package com.alteria.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Self-contained ticker that updates only the `now` state every second.
 */
private suspend fun tickNow(now: MutableState<Long>) {
    // Runs until the calling coroutine is cancelled; delay is where cancellation takes effect.
    while (true) {
        delay(1000)
        now.value = System.currentTimeMillis()
    }
}
