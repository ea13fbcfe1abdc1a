/*
 * Keeps one streaming speech recognizer, built from bundled assets, and shares it across dictation
 * sessions. Callers bracket each use with hold and release; when the count reaches zero, a delayed
 * unload is posted on the main looper, and any later hold cancels it. keepWarm adds a single
 * flag-guarded hold and preloads the model on a background thread, while letCool gives that hold
 * back. get builds the recognizer lazily under the object's lock, so it can be called from any
 * thread.
 */
package com.alteria.app.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import kotlin.concurrent.thread
import kotlin.ranges.coerceAtLeast

// The shared dictation engine: one OnlineRecognizer, one model in RAM, reused
// across sessions.
//
// hold/release is reference-counted: N live recorders keep the model loaded,
// and when the last one lets go we don't free immediately — we wait five
// quiet minutes, so that a quick follow-up session doesn't reload the model.
// After five idle minutes the recognizer is released; the next session pays
// one reload.
object Engine {

    /**
     * Sample rate in Hz, used both for the feature config and for every waveform fed to a stream;
     * RATE / 2 is half a second, or 8000 samples.
     */
    const val RATE = 16000
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: OnlineRecognizer? = null
    private var users = 0
    private var warm = false

    /**
     * Runs on the main looper. It takes the same lock as hold and release, because `this` inside
     * the lambda is Engine, and it rechecks users, so a hold that arrives after the post keeps the
     * model.
     */
    private val unload = Runnable {
        synchronized(this) {
            if (users == 0) {
                recognizer?.release()
                recognizer = null
            }
        }
    }

    /**
     * Cancelling the pending unload is what lets a session started inside the idle window reuse
     * the loaded model.
     */
    fun hold() = synchronized(this) {
        users++
        main.removeCallbacks(unload)
    }

    /**
     * The count is clamped at zero. Every release that lands on zero posts the unload again,
     * including a release made while the count is already zero.
     */
    fun release() = synchronized(this) {
        users = (users - 1).coerceAtLeast(0)
        if (users == 0) main.postDelayed(unload, IDLE_MS)
    }

    // Keep the engine resident while warm. This is `hold()` under a flag
    // instead of a reference count, so the five-minute unload timer can
    // never fire while warm, because users never returns to 0.
    fun keepWarm(context: Context) {
        // The flag makes repeated keepWarm calls add only one hold, which letCool later gives
        // back.
        if (warm) return
        warm = true
        hold()
        // The application context outlives the caller, so the background thread does not hold onto
        // an activity.
        val ctx = context.applicationContext

        // Prewarm off the caller's thread: one blank decode pulls the
        // model in and initializes whatever the runtime defers. The result
        // is discarded. The word lists are loaded here as well.
        thread(name = "dictation-prewarm", priority = 1) {
            try {
                val r = get(ctx)
                val s = r.createStream("")
                s.acceptWaveform(FloatArray(RATE / 2), RATE)
                // Decode until the stream has no ready frames left, so the whole half second of
                // zeros passes through the model.
                while (r.isReady(s)) r.decode(s)
                s.release()
                // The word list is loaded only when Lexicon.words is still null.
                if (Lexicon.words == null) Lexicon.load(ctx)
                SecondOpinion.loadWords(ctx)
            } catch (t: Throwable) {
                // A failure is logged and swallowed, and the hold taken above stays in place.
                Log.w("LocalVoice", "prewarm failed", t)
            }
        }
    }

    /**
     * Does nothing unless keepWarm ran first; after that, the idle countdown starts like it does
     * after any session.
     */
    fun letCool() {
        if (!warm) return
        warm = false
        release()   // five quiet minutes, then it goes
    }

    /**
     * Returns the cached recognizer when there is one. Building it inside the lock means two
     * threads can never construct two recognizers.
     */
    fun get(context: Context): OnlineRecognizer {
        synchronized(this) {
            recognizer?.let { return it }
            // Bundled streaming transducer from the app's assets.
            val cfg = OnlineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = RATE, featureDim = 80),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = "asr/encoder.onnx",
                        decoder = "asr/decoder.onnx",
                        joiner = "asr/joiner.onnx"
                    ),
                    tokens = "asr/tokens.txt",
                    numThreads = 2
                ),
                decodingMethod = "greedy_search",
                enableEndpoint = true,
                endpointConfig = EndpointConfig(
                    rule1 = EndpointRule(false, 2.4f, 0.0f),
                    rule2 = EndpointRule(true, 1.0f, 0.0f),
                    rule3 = EndpointRule(false, 0.0f, 20.0f)
                )
            )
            // Under sherpa-onnx's rule order (must contain non-silence, trailing silence in
            // seconds, utterance length in seconds), an utterance ends after 2.4 s of silence,
            // after 1.0 s of silence once speech was heard, or after 20 s in total.
            val r = OnlineRecognizer(context.assets, cfg)
            recognizer = r
            return r
        }
    }

    /**
     * 300,000 ms is five minutes.
     */
    private const val IDLE_MS = 300_000L
}
