/*
 * STAND-IN for the sherpa-onnx speech recognizer (no registry serves it, nor its model files):
 * only the classes and members this app calls. It has NO model, so it hears no words: every result
 * comes back empty. It does keep the stream's bookkeeping: audio is counted as it is fed and
 * decoded, and the endpoint rules that need no speech (trailing silence, utterance length) fire
 * on the amount of audio heard since the last reset.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
)

data class EndpointRule(val mustContainNonSilence: Boolean, val minTrailingSilence: Float, val minUtteranceLength: Float)

data class EndpointConfig(
    val rule1: EndpointRule = EndpointRule(false, 2.4f, 0.0f),
    val rule2: EndpointRule = EndpointRule(true, 1.4f, 0.0f),
    val rule3: EndpointRule = EndpointRule(false, 0.0f, 20.0f),
)

data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val decodingMethod: String = "greedy_search",
    val enableEndpoint: Boolean = true,
    val endpointConfig: EndpointConfig = EndpointConfig(),
)

/** What was heard: the text, its tokens and each token's log-probability. */
class OnlineRecognizerResult(val text: String, val tokens: Array<String>, val ysProbs: FloatArray)

class OnlineStream {
    internal var queued = 0         // samples fed, not yet decoded
    internal var sinceReset = 0     // samples decoded since the last reset
    internal var rate = 16000
    internal var finished = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        if (finished) return
        queued += samples.size; rate = sampleRate
    }

    fun inputFinished() { finished = true }

    fun release() {}
}

class OnlineRecognizer(assetManager: AssetManager? = null, val config: OnlineRecognizerConfig) {
    fun createStream(hotwords: String = ""): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.queued > 0

    fun decode(stream: OnlineStream) {
        stream.sinceReset += stream.queued; stream.queued = 0
    }

    fun getResult(stream: OnlineStream) = OnlineRecognizerResult("", emptyArray(), FloatArray(0))

    /** Only silence is ever heard, so only rules that need no speech can end an utterance. */
    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val seconds = stream.sinceReset.toFloat() / stream.rate
        return listOf(config.endpointConfig.rule1, config.endpointConfig.rule2, config.endpointConfig.rule3).any { r ->
            !r.mustContainNonSilence && seconds >= maxOf(r.minTrailingSilence, r.minUtteranceLength) &&
                (r.minTrailingSilence > 0f || r.minUtteranceLength > 0f)
        }
    }

    fun reset(stream: OnlineStream) { stream.sinceReset = 0 }

    fun release() {}
}
