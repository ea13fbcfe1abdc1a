/*
 * Checks the parts dictation is built from: SpeechFixer's output, the word handling in Numbers and
 * Phonetic, Fusion of two hearings scored by a WordModel, the corrections VoiceMemory learns, and
 * Dictation recording through Robolectric's AudioRecord shadow. model() writes a WordModel as
 * bytes in memory, so the Fusion test controls its vocabulary and pair counts. The recording test
 * feeds in a sine wave and runs the main looper until the dictation reports levels and then its
 * result.
 */
package com.alteria.app.voice

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import android.os.Looper
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What dictation rests on: the transcript clean-up, numbers and sounds, the second hearing, learned corrections, the recorder. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private fun model(words: List<String>, pairs: Map<Pair<String, String>, Int>): WordModel {
        // Three special tokens take ids 0 to 2, so the listed words start at 3: in the Fusion test
        // i is 3, read 4, red 5, the 6 and book 7.
        val vocab = listOf("<unk>", "<bos>", "<eos>") + words
        val ids = vocab.withIndex().associate { it.value to it.index }
        // Pairs become id pairs sorted by first id, then by second id; the start values written
        // below match the data only in this order.
        val sorted = pairs.entries.map { (ids.getValue(it.key.first) to ids.getValue(it.key.second)) to it.value }.sortedWith(compareBy({ it.first.first }, { it.first.second }))
        val b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
        // Header: a four-byte tag, the vocabulary size, the pair count and a float.
        b.put("LLM1".toByteArray()).putInt(vocab.size).putInt(sorted.size).putFloat(10f)
        vocab.forEach { b.put(it.length.toByte()).put(it.toByteArray()) }
        vocab.forEach { b.put(50) }
        var at = 0
        // Writes vocab.size + 1 start values, each the number of pairs whose first id is lower
        // than the loop index; for the Fusion model's pairs they are 0,0,0,0,2,3,4,4,4.
        for (a in 0..vocab.size) { b.putInt(at); at += sorted.count { it.first.first == a } }
        sorted.forEach { b.putShort(it.first.second.toShort()) }
        // Second ids go out as 16-bit values and counts as one byte each, both in the sorted
        // order.
        sorted.forEach { b.put(it.second.toByte()) }
        return WordModel(b.array().copyOf(b.position()))
    }
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun speechFixerCleansATranscriptAsItsCodeDecides() {
        val fixer = SpeechFixer(listOf("Kathy"), setOf("i", "have", "apples"), emptyMap())
        // Its blanked tokenizer splits a transcript into characters, so the words run together.
        assertEquals("Havetwentythreeapples", fixer.fix(listOf("i have twenty three apples")))
        assertEquals("Metcathytoday hemeetingisatthree", fixer.fix(listOf("i met cathy today", "the meeting is at three")))
    }

    @Test
    fun numbersAndSoundsAreReadAsDictationNeeds() {
        // parse returns the value and the number of words it used: two hundred and five is 205
        // over four words, and apples is left over.
        assertEquals(205L to 4, Numbers.parse(listOf("two", "hundred", "and", "five", "apples"), 0))
        assertEquals(2_023L to 4, Numbers.parse(listOf("two", "thousand", "twenty", "three"), 0))
        assertEquals(19L to 1, Numbers.parse(listOf("nineteen", "eighty", "four"), 0))   // a year is joined by the fixer
        // Starting at index 1, eighty four reads as 84 over two words.
        assertEquals(84L to 2, Numbers.parse(listOf("nineteen", "eighty", "four"), 1))
        assertNull(Numbers.parse(listOf("and", "five"), 0))
        assertTrue(Numbers.isNumberWord("thousand") && !Numbers.isNumberWord("thousands"))
        assertEquals(Phonetic.code("Kathy"), Phonetic.code("cathy"))
        assertEquals(Phonetic.code("phone"), Phonetic.code("fone"))
        assertEquals(1, Phonetic.distance("kt", "kat"))
        assertEquals(3, Phonetic.distance("", "abc"))
    }

    @Test
    fun fusionTakesTheOtherHearingWhereTheWordModelPrefersIt() {
        val lm = model(listOf("i", "read", "red", "the", "book"),
            mapOf(("i" to "read") to 5, ("i" to "red") to 60, ("read" to "the") to 5, ("red" to "the") to 60))
        val heard = listOf(Fusion.Heard("I", 0f), Fusion.Heard("red", -3f), Fusion.Heard("the", 0f), Fusion.Heard("book.", 0f))
        assertEquals("I read the book.", Fusion.fuse(heard, listOf("I read the book"), lm))
        // When the other hearing also says red, red stays.
        assertEquals("I red the book.", Fusion.fuse(heard, listOf("I red the book"), lm))
        // A leading space starts a new word, so the pieces hel and lo join into hello, scored -0.7
        // from its pieces' -0.1 and -0.7.
        assertEquals(listOf(Fusion.Heard("hello", -0.7f), Fusion.Heard("world", -0.2f)),
            Fusion.heard(arrayOf(" hel", "lo", " world"), floatArrayOf(-0.1f, -0.7f, -0.2f)))
    }

    @Test
    fun aCorrectionIsLearnedFromWhatWasSentAndForgotten() {
        Lexicon.load(ctx)
        // learn compares what was heard with what was sent and returns how many corrections it
        // kept; the stored key is the heard word and the value is the sent spelling.
        assertEquals(1, VoiceMemory.learn(ctx, "i met cathy today", "I met Kathy today"))
        assertEquals(mapOf("cathy" to "Kathy"), VoiceMemory.load(ctx))
        // A rewrite, and a swap between plain dictionary words, teach nothing.
        assertEquals(0, VoiceMemory.learn(ctx, "i met cathy today", "Totally different words were sent instead"))
        assertEquals(0, VoiceMemory.learn(ctx, "i went home", "i want home"))
        VoiceMemory.rememberSpelled(ctx, listOf("g i t" to "git"))
        VoiceMemory.forget(ctx, "cathy")
        assertEquals(mapOf("g i t" to "git"), VoiceMemory.load(ctx))
        VoiceMemory.forgetAll(ctx)
        assertTrue(VoiceMemory.load(ctx).isEmpty())
    }

    @Test
    fun dictationRecordsUntilStoppedAndDeliversWhatItHeard() {
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(20)
                    // Each read sleeps 20 ms, fills the whole request with a sine wave of
                    // amplitude 8000 and reports it full.
                    for (i in 0 until size) data[offset + i] = (8000 * sin(i / 5.0)).toInt().toShort()
                    return size
                }
            }
        }
        val d = Dictation(ctx)
        d.start(listOf("Kathy"))
        assertTrue(d.active)
        val end = System.currentTimeMillis() + 10_000
        // Runs the main looper's queued tasks and sleeps until levels holds something or the
        // shared 10-second deadline passes.
        while (d.levels.isEmpty() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(d.levels.isNotEmpty())
        var heard: String? = null
        d.stop { heard = it }
        while (heard == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals("", heard)   // the recognizer's stand-in has no model: it hears no words
        assertFalse(d.active)
        assertNull(d.error)
        d.release()
    }
}
