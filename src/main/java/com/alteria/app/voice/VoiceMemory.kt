package com.alteria.app.voice

import android.content.Context
import kotlin.collections.LinkedHashMap
import org.json.JSONArray

/**
 * What you've repaired, remembered. These are saved fixes, heard word to meant
 * word — nothing here is a live guess about English.
 */
object VoiceMemory {

    private const val PREFS = "voice"
    private const val KEY = "learned"
    private const val MAX = 300

    fun load(context: Context): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()  // insertion-ordered: oldest first
        // No saved key yet gives an empty map.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return map
        // Malformed JSON is swallowed, keeping whatever pairs were read before the failure.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val pair = arr.getJSONArray(i)
                // A repeated heard word keeps its first position but takes the later meaning.
                map[pair.getString(0)] = pair.getString(1)
            }
        }
        return map
    }

    private fun save(context: Context, map: Map<String, String>) {
        val arr = JSONArray()
        // Only the newest MAX entries survive; with 305 entries, the oldest 5 are dropped.
        for ((said, meant) in map.entries.toList().takeLast(MAX)) {
            arr.put(JSONArray().put(said).put(meant))
        }
        // apply() writes asynchronously; a later load in this process sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Learn from a send: diff what came out of the mic against what was sent,
     * and remember every swap found against the lexicon.
     * Returns how many were learned.
     */
    fun learn(context: Context, dictated: String, sent: String): Int {
        val pairs = Corrections.find(dictated, sent, Lexicon.words ?: emptySet())
        if (pairs.isEmpty()) return 0
        val map = load(context)
        for ((said, meant) in pairs) {
            // Removing first moves the entry to the newest end. A plain put keeps its old slot, so
            // it would be trimmed early.
            map.remove(said)
            map[said] = meant
        }
        save(context, map)
        // Counts every pair found, including repeats of one heard word.
        return pairs.size
    }

    /**
     * Remember words whose meaning is already known, heard to meant, with
     * nothing to diff. Re-adding an entry moves it to the newest end.
     */
    fun rememberSpelled(context: Context, words: List<Pair<String, String>>) {
        if (words.isEmpty()) return
        val map = load(context)
        for ((heard, meant) in words) {
            map.remove(heard)
            map[heard] = meant
        }
        save(context, map)
    }

    fun forget(context: Context, said: String) {
        val map = load(context); map.remove(said); save(context, map)
    }

    /**
     * Writes an empty array rather than deleting the key.
     */
    fun forgetAll(context: Context) = save(context, emptyMap())
}
