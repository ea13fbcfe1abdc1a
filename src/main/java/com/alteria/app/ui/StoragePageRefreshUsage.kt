package com.alteria.app.ui

import com.alteria.app.AppState
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal class StoragePageRefreshUsage(private val vm: AppState) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
  private var label: Int = 0

  override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>) {
    // Label 0 runs vm.refreshUsage() once; any other label raises an error.
    when (label) {
      0 -> {
        vm.refreshUsage()
      }
      else -> error("call to 'resume' before 'invoke' with coroutine")
    }
  }
}
