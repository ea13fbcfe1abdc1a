package com.alteria.app.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A word-level model of English, read from one small "LLM1" file: a unigram
 * score for every word, and for each word the sorted list of words seen after
 * it with their pair scores.
 *
 * It does ONLY that. It does not gate, it does not filter, it does not decide
 * which of two spellings is right. See [score].
 */
class WordModel(bytes: ByteArray) {

    companion object {
        const val UNKNOWN = 0   // <unk>
        const val START = 1     // <bos>
        const val END = 2       // <eos>

        /** The unigram score given to a word the model doesn't know. */
        private const val UNKNOWN_LOG = -7.0f

        /** Added to a score read through the back-off path (log₁₀ 0.4). */
        private val BACK_OFF = Math.log10(0.4f.toDouble()).toFloat()
    }

    private val ids: HashMap<String, Int>
    private val step: Float
    private val unigram: ByteArray
    private val offsets: IntArray
    private val second: ShortArray
    private val pairLog: ByteArray

    init {
        // Layout, little-endian: magic, vocab count, pair count, step, words, unigram bytes,
        // offsets, followers, pair bytes. Short input throws on read.
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(4); b.get(magic)
        require(String(magic) == "LLM1") { "not a word model" }
        val vocab = b.int
        val pairCount = b.int
        step = b.float

        ids = HashMap()
        for (i in 0 until vocab) {
            // Each word has a one-byte unsigned length prefix, so a word is at most 255 bytes. A
            // repeated word takes the later id.
            val w = ByteArray(b.get().toInt() and 0xFF); b.get(w)
            ids[String(w)] = i
        }
        unigram = ByteArray(vocab).also { b.get(it) }
        // vocab + 1 entries so offsets[a + 1] ends the last word's range too.
        offsets = IntArray(vocab + 1) { b.int }
        // Follower ids are unsigned 16-bit, so ids above 65535 never match here.
        second = ShortArray(pairCount) { b.short }
        pairLog = ByteArray(pairCount).also { b.get(it) }
    }

    /** Where a word stands in the model's vocabulary; [UNKNOWN] when it isn't one. */
    fun id(word: String): Int = ids[word] ?: UNKNOWN

    /**
     * How likely [b] follows [a] — a log₁₀ probability, so HIGHER is BETTER.
     * Backs off to the unigram score of [b] when the pair has never been seen
     * or either word is unknown.
     */
    fun score(a: Int, b: Int): Float {
        if (a != UNKNOWN && b != UNKNOWN) {
            // The words seen after [a] sit sorted in second[offsets[a] until offsets[a + 1]].
            var lo = offsets[a]
            var hi = offsets[a + 1] - 1
            while (lo <= hi) {
                // ushr keeps the midpoint correct even if lo + hi overflows.
                val mid = (lo + hi) ushr 1
                val m = second[mid].toInt() and 0xFFFF
                when {
                    m < b -> lo = mid + 1
                    m > b -> hi = mid - 1
                    else -> return -(pairLog[mid].toInt() and 0xFF) / step
                }
            }
        }
        // A stored byte q scores -q / step. With q = 40 and step = 10 that is -4.0, plus BACK_OFF
        // (about -0.398) gives -4.398. An unknown word gives about -7.398.
        return BACK_OFF + if (b == UNKNOWN) UNKNOWN_LOG else -(unigram[b].toInt() and 0xFF) / step
    }
}
