/*
 * Adapts AppState.updateContextLength to an (Int) -> Unit callback and passes the length on
 * unchanged.
 */
package com.alteria.app.ui

import com.alteria.app.AppState

internal class ModelPageUpdateContextLength(private val receiver: AppState) : Function1<Int, Unit> {
  override fun invoke(length: Int) {
    receiver.updateContextLength(length)
  }
}
