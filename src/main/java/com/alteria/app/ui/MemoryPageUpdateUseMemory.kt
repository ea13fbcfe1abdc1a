/*
 * Adapts AppState.updateUseMemory to a (Boolean) -> Unit callback and passes the flag on
 * unchanged.
 */
package com.alteria.app.ui

import com.alteria.app.AppState

internal class MemoryPageUpdateUseMemory(private val receiver: AppState) : Function1<Boolean, Unit> {
  override fun invoke(enabled: Boolean) {
    receiver.updateUseMemory(enabled)
  }
}
