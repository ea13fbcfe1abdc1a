package com.alteria.app.voice

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

/**
 * The optional second hearing: a second recognizer (its model under asr2/ in the assets) hears each
 * finished segment again, and [Fusion] merges both hearings with the word model (words.lm, in
 * [WordModel]'s format). Without the second model nothing is re-heard.
 */
object SecondOpinion {
    private const val DIR = "asr2"
    private var recognizer: OnlineRecognizer? = null
    private var users = 0

    /** The word model Fusion scores with; null until [loadWords] found it. */
    @Volatile var words: WordModel? = null
        private set

    val ready: Boolean get() = synchronized(this) { recognizer != null }

    fun hold() = synchronized(this) { users++ }

    /** The last release lets the second model go. */
    fun release() = synchronized(this) {
        users = (users - 1).coerceAtLeast(0)
        if (users == 0) { recognizer?.release(); recognizer = null }
    }

    fun loadWords(context: Context) {
        if (words != null) return
        words = runCatching { WordModel(context.assets.open("words.lm").use { it.readBytes() }) }
            .onFailure { Log.w("LocalVoice", "no word model", it) }.getOrNull()
    }

    /** Loads the second model while a session holds it, when the app ships one. */
    fun load(context: Context) {
        loadWords(context)
        synchronized(this) {
            if (recognizer != null || users == 0) return
            val files = runCatching { context.assets.list(DIR)?.toSet() }.getOrNull().orEmpty()
            if (!files.containsAll(listOf("encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt"))) return
            recognizer = runCatching {
                OnlineRecognizer(context.assets, OnlineRecognizerConfig(
                    featConfig = FeatureConfig(sampleRate = Engine.RATE, featureDim = 80),
                    modelConfig = OnlineModelConfig(
                        transducer = OnlineTransducerModelConfig("$DIR/encoder.onnx", "$DIR/decoder.onnx", "$DIR/joiner.onnx"),
                        tokens = "$DIR/tokens.txt", numThreads = 1,
                    ),
                    decodingMethod = "greedy_search", enableEndpoint = false, endpointConfig = EndpointConfig(),
                ))
            }.onFailure { Log.w("LocalVoice", "second model failed to load", it) }.getOrNull()
        }
    }

    /** What the second model hears in [audio]; null when it isn't loaded. */
    fun hear(audio: FloatArray): List<String>? {
        val r = synchronized(this) { recognizer } ?: return null
        val s = r.createStream("")
        try {
            s.acceptWaveform(audio, Engine.RATE)
            s.inputFinished()
            while (r.isReady(s)) r.decode(s)
            return listOf(r.getResult(s).text.trim()).filter { it.isNotEmpty() }
        } finally {
            s.release()
        }
    }
}
