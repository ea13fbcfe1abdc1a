/*
 * Has the shape of a suspending block on CoroutineScope, but invoke ignores both the scope and the
 * continuation and just calls refreshUsage on the AppState.
 */
package com.alteria.app.ui

import com.alteria.app.AppState
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal class StoragePageRefreshUsage(private val vm: AppState) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
  override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>) {
    vm.refreshUsage()
  }
}
