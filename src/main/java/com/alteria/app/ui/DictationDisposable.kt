/*
 * Cleanup for a disposable effect: when it leaves composition, it removes the lifecycle observer,
 * releases the dictation, then calls Dictation.letCool.
 */
package com.alteria.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.alteria.app.voice.Dictation

class DictationDisposable(
    private val lifecycle: Lifecycle,
    private val watch: LifecycleEventObserver,
    private val dictation: Dictation,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(watch)
        dictation.release()
        Dictation.letCool()
    }
}
