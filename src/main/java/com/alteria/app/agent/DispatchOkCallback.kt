package com.alteria.app.agent

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class DispatchOkCallback(
    private val cont: CancellableContinuation<Boolean>,
) : AccessibilityService.GestureResultCallback() {
    /**
     * Resumes only while the caller still waits: a second resume would throw, and a cancelled
     * caller needs none.
     */
    override fun onCompleted(gestureDescription: GestureDescription) { if (cont.isActive) cont.resume(true) }
    override fun onCancelled(gestureDescription: GestureDescription) { if (cont.isActive) cont.resume(false) }
}
