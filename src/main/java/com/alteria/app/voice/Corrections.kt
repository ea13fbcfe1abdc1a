package com.alteria.app.voice

/**
 * Sent-word learning by LCS align: given what was DICTATED and what you actually SENT, find
 * short mishears (1-3 words, spacing-tolerant) that sound alike and aren't all plain dictionary words
 * (keeps grammar, skips content rewrites).
 */
object Corrections {
    /**
     * Strips punctuation only at word edges, so "don't," becomes "don't".
     */
    private val EDGE = Regex("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$")

    private fun words(s: String): List<String> =
        s.split(Regex("\\s+")).map { it.replace(EDGE, "") }.filter { it.isNotEmpty() }

    /** Align dictation→sent; return "heard" (lowercased, as dictated) → "typed" (as you meant) pairs. */
    fun find(dictated: String, sent: String, dictionary: Set<String>): List<Pair<String, String>> {
        val d = words(dictated).take(400)      // cap input
        val s = words(sent).take(400)
        if (d.isEmpty() || s.isEmpty()) return emptyList()   // guard: nothing to align
        val n = d.size
        val m = s.size
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
            // dp[i][j] is the LCS length of d from i and s from j, filled from the end.
            dp[i][j] = if (d[i] == s[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
        }
        // At least half the dictated words must survive, so 10 dictated words need an LCS of 5.
        if (dp[0][0] * 2 < n) return emptyList()   // sent is mostly different → a real edit, not local fixes
        val out = mutableListOf<Pair<String, String>>()
        val dSpan = ArrayList<String>()
        val sSpan = ArrayList<String>()
        var i = 0
        var j = 0
        fun flush() {
            // Runs over three words on either side are dropped as rewrites.
            if (dSpan.size in 1..3 && sSpan.size in 1..3) consider(dSpan.toList(), sSpan.toList(), dictionary)?.let { out += it }
            dSpan.clear(); sSpan.clear()
        }
        while (i < n || j < s.size) {
            if (i < n && j < s.size && d[i] == s[j]) { flush(); i++; j++ }
            else if (j < s.size && (i == n || dp[i][j + 1] >= dp[i + 1][j])) { sSpan += s[j]; j++ }
            else { dSpan += d[i]; i++ }
        }
        // Catches a mismatched run left at the end of both texts.
        flush()
        return out
    }

    // A mishear is a phonetic neighbor of what you meant. "So so" vs "sew sew" differ by SPACING only,
    // so compare space-collapsed code; require a non-dictionary word on either side so legit edits don't teach.
    private fun plain(dictionary: Set<String>, w: String) = dictionary.contains(w.lowercase())

    private fun consider(said: List<String>, meant: List<String>, dictionary: Set<String>): Pair<String, String>? {
        if (said.all { plain(dictionary, it) } && meant.all { plain(dictionary, it) }) return null
        val a = said.joinToString("") { Phonetic.code(it) }
        val b = meant.joinToString("") { Phonetic.code(it) }
        if (a.isEmpty() || b.isEmpty()) return null
        // Tolerance grows with the shorter code: lengths 8 and 10 allow distance 2, short codes
        // allow 1.
        if (a != b && Phonetic.distance(a, b) > maxOf(1, minOf(a.length, b.length) / 4)) return null
        return said.joinToString(" ") { it.lowercase() } to meant.joinToString(" ")
    }
}
