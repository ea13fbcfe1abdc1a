package com.alteria.app.agent

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ScreenshotCallback(
    private val cont: CancellableContinuation<Bitmap?>,
) : AccessibilityService.TakeScreenshotCallback {
    override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
        // Copies into a software ARGB_8888 bitmap so the hardware buffer can be closed at once;
        // null if wrapping fails.
        val bmp = Bitmap.wrapHardwareBuffer(screenshot.hardwareBuffer, screenshot.colorSpace)
            ?.copy(Bitmap.Config.ARGB_8888, false)
        screenshot.hardwareBuffer.close()
        cont.resume(bmp)
    }

    override fun onFailure(errorCode: Int) = cont.resume(null)
}
