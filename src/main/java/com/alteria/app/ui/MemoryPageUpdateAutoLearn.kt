/*
 * Adapts AppState.updateAutoLearn to a (Boolean) -> Unit callback and passes the flag on
 * unchanged.
 */
package com.alteria.app.ui

import com.alteria.app.AppState

internal class MemoryPageUpdateAutoLearn(private val receiver: AppState) : Function1<Boolean, Unit> {
  override fun invoke(enabled: Boolean) {
    receiver.updateAutoLearn(enabled)
  }
}
