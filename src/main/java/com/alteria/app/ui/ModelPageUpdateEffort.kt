/*
 * Adapts AppState.updateEffort to a (String) -> Unit callback and passes the string on unchanged.
 */
package com.alteria.app.ui

import com.alteria.app.AppState

internal class ModelPageUpdateEffort(private val receiver: AppState) : Function1<String, Unit> {
  override fun invoke(effort: String) {
    receiver.updateEffort(effort)
  }
}
