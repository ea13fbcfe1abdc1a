package com.alteria.app.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Continuous dictation: everything you say keeps flowing into the transcript
 * until you tap stop. The stream is split into segments at endpoints; each
 * finished segment can be re-heard by a second model and merged by [Fusion],
 * and the whole text is corrected by [SpeechFixer] with a vocabulary, a
 * lexicon and learned spellings. Recording never waits for the model: audio
 * is buffered until the recognizer loads, so the start is not lost.
 */
class Dictation(context: Context) {

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val segments = ArrayList<String>()
    private var partial = ""
    @Volatile
    private var fixer = SpeechFixer()
    private var vocab: List<String> = emptyList()
    private var learned: Map<String, String> = emptyMap()
    private var worker: Thread? = null
    @Volatile
    private var stopping = false
    @Volatile
    private var cancelled = false
    @Volatile
    private var session = 0
    @Volatile
    private var refix = false
    private var onDone: ((String) -> Unit)? = null

    // Re-hears finished segments with the second model on one background
    // thread, so that work never runs on the mic loop.
    private val refiner: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "dictation-refine").apply { isDaemon = true }
    }

    var active by mutableStateOf(false)
        private set
    var preview by mutableStateOf("")
        private set
    var error: String? by mutableStateOf(null)
        private set
    // Recent input loudness in 0..1, at most 120 values.
    val levels = mutableStateListOf<Float>()

    fun start(vocab: List<String>) {
        if (active) return
        synchronized(lock) {
            segments.clear()
            partial = ""
        }
        preview = ""
        error = null
        levels.clear()
        this.vocab = vocab
        learned = VoiceMemory.load(app)
        fixer = SpeechFixer(vocab, Lexicon.words.orEmpty(), learned)
        stopping = false
        cancelled = false
        active = true
        session++
        val id = session
        Engine.hold()
        SecondOpinion.hold()
        worker = thread(name = "dictation") { record(id) }
    }

    /** Stop recording and deliver the whole transcript via [done]. */
    fun stop(done: (String) -> Unit) {
        if (!active) return
        onDone = done
        // The worker flushes the recognizer and then finishes; if it already
        // exited (mic failed) finish here.
        stopping = true
        // If the worker already ended (the mic failed or the loop threw), no finish will be
        // posted, so it is called here. Otherwise the worker posts it after flushing.
        if (worker?.isAlive != true) finish(session)
    }

    /** Stop and discard whatever was heard. */
    fun cancel() {
        if (!active) return
        cancelled = true
        stopping = true
        onDone = null
        // Bumping the session makes callbacks already posted by the old worker, and refinements
        // already queued, drop themselves.
        session++
        active = false
        levels.clear()
        Engine.release()
        SecondOpinion.release()
    }

    /** Cancel any in-flight session without delivering a result and shut down
     *  the refine thread. */
    fun release() {
        cancel()
        refiner.shutdown()
    }

    private fun finish(id: Int) {
        // Runs at most once per session. A stale id or a second call after active went false does
        // nothing, so each hold in start is matched by one release.
        if (id != session || !active) return
        val text: String
        val learnedPairs: List<Pair<String, String>>
        synchronized(lock) {
            if (partial.isNotBlank()) segments.add(partial)
            partial = ""
            text = fixer.fix(segments)
            // Read under the lock, from the same fixer that produced `text`.
            learnedPairs = fixer.spelledWords
        }
        VoiceMemory.rememberSpelled(app, learnedPairs)
        val done = onDone
        onDone = null
        active = false
        levels.clear()
        Engine.release()
        SecondOpinion.release()
        done?.invoke(text)
    }

    private fun post(id: Int, block: () -> Unit) {
        // Posted blocks from a session that was cancelled or replaced are dropped when they reach
        // the main thread.
        main.post { if (id == session) block() }
    }

    /** The mic loop and the recognizer run on this one thread; loading the
     *  recognizer and re-hearing segments happen on other threads. */
    @Suppress("MissingPermission")
    private fun record(id: Int) {
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(
                    AudioRecord.getMinBufferSize(
                        16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
                    ),
                    12800
                )
            )
        } catch (_: Exception) {
            null
        }
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            post(id) { error = "Couldn't open the microphone" }
            return
        }

        var loaded: OnlineRecognizer? = null
        var loadError: Throwable? = null
        // Load the recognizer in parallel with recording; audio read meanwhile
        // is buffered and fed in once it is ready.
        val loader = thread(name = "dictation-load") {
            try {
                // loaded and loadError are read only after the loader has ended, or when the mic
                // loop checks for an error.
                loaded = Engine.get(app)
            } catch (t: Throwable) {
                loadError = t
            }
            // The second model is optional; it loads on the refine thread.
            queue { SecondOpinion.load(app) }
            // Once the lexicon is available, rebuild the fixer with it and
            // have the mic loop refresh the preview.
            if (Lexicon.words == null) {
                // fixer is volatile because this thread replaces it while the mic loop and the
                // refine thread read it.
                runCatching { Lexicon.load(app) }.getOrNull()?.let {
                    fixer = SpeechFixer(vocab, it, learned)
                    // Forces the next mic iteration to re-fix, even if the partial text is
                    // unchanged.
                    refix = true
                }
            }
        }

        val pending = ArrayList<FloatArray>()
        val audioSinceReset = ArrayList<FloatArray>()
        val samples = ShortArray(800) // 50ms at 16kHz
        var recognizer: OnlineRecognizer? = null
        var stream: OnlineStream? = null

        try {
            rec.startRecording()
            // A cancel followed by a new start bumps the session, which ends this loop too.
            while (!stopping && id == session) {
                val n = rec.read(samples, 0, samples.size)
                // A negative count is an error code, such as a lost audio device.
                if (n < 0) throw java.io.IOException("The microphone stopped ($n)")
                if (n == 0) continue
                // Maps the 16-bit range -32768..32767 onto -1.0..1.0.
                val floats = FloatArray(n) { samples[it] / 32768f }
                val level = loudness(floats)
                if (recognizer == null) {
                    // Thrown into the catch below, which reports the error and keeps what was
                    // heard.
                    loadError?.let { throw it }
                    // The loader also waits for the lexicon, so audio stays buffered until that
                    // finishes too. None of it reaches the recognizer before then.
                    if (loader.isAlive) {
                        pending.add(floats)
                        post(id) {
                            levels.add(level); trimLevels()
                        }
                        continue
                    }
                    // A loader that ended without setting loadError has set loaded.
                    val loadedRecognizer = checkNotNull(loaded)
                    recognizer = loadedRecognizer
                    stream = loadedRecognizer.createStream("").also { s ->
                        for (chunk in pending) {
                            s.acceptWaveform(chunk, 16000)
                            audioSinceReset.add(chunk)
                        }
                    }
                    pending.clear()
                }
                val r = recognizer!!
                val s = checkNotNull(stream)
                s.acceptWaveform(floats, 16000)
                audioSinceReset.add(floats)
                while (r.isReady(s)) r.decode(s)
                val result = r.getResult(s)
                val text = result.text.trim()
                val endpoint = r.isEndpoint(s)
                // The finished segment's audio, captured before reset() drops it.
                val utterance: FloatArray? = if (endpoint) {
                    // reset() clears the recognizer's state. The segment audio kept in
                    // audioSinceReset is taken and cleared at the same point, so each refine gets
                    // exactly one segment.
                    r.reset(s)
                    join(audioSinceReset).also { audioSinceReset.clear() }
                } else {
                    null
                }
                var fresh: String? = null
                var refineIndex = -1
                synchronized(lock) {
                    var due = refix
                    when {
                        // A finished sentence is immutable: later speech becomes
                        // a new chunk instead of editing the previous one.
                        endpoint -> {
                            if (text.isNotEmpty()) {
                                segments.add(text)
                                refineIndex = segments.lastIndex
                            }
                            partial = ""
                            due = true
                        }
                        // An unchanged partial skips the fix pass unless refix asked for one.
                        text == partial -> {}
                        else -> {
                            partial = text
                            due = true
                        }
                    }
                    refix = false
                    if (due) {
                        val tail = if (partial.isBlank()) segments else segments + partial
                        fresh = fixer.fix(tail)
                    }
                }
                if (refineIndex >= 0) {
                    // utterance is non-null here because refineIndex is set only on an endpoint.
                    refine(id, refineIndex, utterance!!, Fusion.heard(result.tokens, result.ysProbs))
                }
                post(id) {
                    levels.add(level); trimLevels()
                    fresh?.let { preview = it }
                }
            }

            rec.stop()
            // A cancelled or replaced session delivers nothing and never posts finish.
            if (cancelled || id != session) return
            // Stop came before the recognizer loaded. The loader is joined and the buffered audio
            // is decoded now, so speech from the start is still transcribed.
            if (recognizer == null) {
                loader.join()
                loadError?.let { throw it }
                val loadedRecognizer = checkNotNull(loaded)
                recognizer = loadedRecognizer
                stream = loadedRecognizer.createStream("").also { s ->
                    for (chunk in pending) {
                        s.acceptWaveform(chunk, 16000)
                        audioSinceReset.add(chunk)
                    }
                }
            }
            val r = recognizer!!
            val s = checkNotNull(stream)
            // Two seconds of trailing silence flush the last words out of the
            // recognizer.
            s.acceptWaveform(FloatArray(32000), 16000)
            s.inputFinished()
            while (r.isReady(s)) r.decode(s)
            val finalResult = r.getResult(s)
            var finalIndex = -1
            synchronized(lock) {
                partial = ""
                val text = finalResult.text.trim()
                if (text.isNotEmpty()) {
                    segments.add(text)
                    finalIndex = segments.lastIndex
                }
            }
            if (SecondOpinion.ready) {
                if (finalIndex >= 0) {
                    refine(
                        id, finalIndex, join(audioSinceReset),
                        Fusion.heard(finalResult.tokens, finalResult.ysProbs)
                    )
                }
                // Queued behind the refinements so the result includes them.
                if (!queue { post(id) { finish(id) } }) {
                    post(id) { finish(id) }
                }
            } else {
                // Refinements queued earlier may still land after finish. Their preview posts are
                // dropped because finish does not change the session.
                post(id) { finish(id) }
            }
        } catch (t: Throwable) {
            Log.e("LocalVoice", "dictation failed", t)
            // Anything already heard is kept; stop commits it.
            post(id) { error = "Voice typing stopped (${t.javaClass.simpleName}). Tap stop to keep what you said." }
        } finally {
            runCatching { rec.release() }
            runCatching { stream?.release() }
        }
    }

    /** Re-hears segment [index] with the second model and fuses both hearings. */
    private fun refine(id: Int, index: Int, audio: FloatArray, heard: List<Fusion.Heard>) {
        // Skip segments shorter than a third of a second or with nothing heard.
        if (audio.size < 5333 || heard.isEmpty()) return
        queue {
            if (id != session || cancelled) return@queue
            try {
                val words = SecondOpinion.words ?: return@queue
                val second = SecondOpinion.hear(audio) ?: return@queue
                val fused = Fusion.fuse(heard, second, words)
                val text: String
                synchronized(lock) {
                    // The segment list may have been cleared by a newer start. A fused text equal
                    // to the current one needs no new preview.
                    if (index >= segments.size || segments[index] == fused) return@queue
                    segments[index] = fused
                    text = fixer.fix(if (partial.isBlank()) segments else segments + partial)
                }
                post(id) { preview = text }
            } catch (t: Throwable) {
                Log.w("LocalVoice", "second opinion failed", t)
            }
        }
    }

    /** Runs [block] on the refine thread; false if the executor refused it. */
    private fun queue(block: () -> Unit): Boolean = runCatching {
        refiner.execute(block)
    }.isSuccess

    private fun join(parts: List<FloatArray>): FloatArray {
        val out = FloatArray(parts.sumOf { it.size })
        var at = 0
        for (part in parts) {
            part.copyInto(out, at)
            at += part.size
        }
        return out
    }

    private fun trimLevels() {
        // Keeps only the newest 120 values.
        if (levels.size > 120) levels.removeRange(0, levels.size - 120)
    }

    private fun loudness(samples: FloatArray): Float {
        var sum = 0.0
        for (s in samples) sum += s * s
        // coerceAtLeast(1) keeps an empty array from dividing by zero.
        val rms = sqrt(sum / samples.size.coerceAtLeast(1))
        val db = 20 * log10(rms.coerceAtLeast(1e-6)) // -120..0
        // Maps -50 dB to 0 and -10 dB to 1. For example, an rms of 0.0316 is -30 dB, which gives
        // (−30 + 50) / 40 = 0.5.
        return ((db + 50) / 40).toFloat().coerceIn(0f, 1f)
    }

    companion object {
        /** Begin loading the recognizer off the main thread if it isn't warm. */
        fun keepWarm(context: Context) = Engine.keepWarm(context)

        /** Let the warm recognizer go. */
        fun letCool() = Engine.letCool()
    }
}
