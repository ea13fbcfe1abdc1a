/*
 * Merges a token-level primary transcript with alternate transcripts of the same audio. heard
 * turns tokens into words that carry their weakest log-prob. fuse normalizes those words, maps
 * each alternate onto them with align, and scores one column of candidates per word from votes. It
 * then picks a path through the columns with the WordModel bigram score and rewrites only the
 * changed positions, keeping surrounding punctuation and adjusting case. norm and EDGE decide when
 * two words count as the same.
 */
package com.alteria.app.voice

// Second-opinion fusion: the primary (kroko) transcript is aligned against
// the other transcripts, each aligned word votes for a candidate at its
// position, and a word-model-weighted Viterbi pass picks the best sequence.
// Changed words are spliced back into the primary text.
object Fusion {

    /**
     * A word of the primary transcript and its lowest token log-prob.
     */
    data class Heard(val text: String, val logProb: Float)

    /**
     * core is the word with edge punctuation removed; norm is its comparison key.
     */
    private class Word(val core: String, val norm: String)

    // Group sherpa-onnx tokens (a leading space marks a word start) into
    // words; the word's confidence is its weakest piece's log-prob.
    fun heard(tokens: Array<String>, logProbs: FloatArray): List<Heard> {
        val out = mutableListOf<Heard>()
        val buf = StringBuilder()
        var lp = 0f
        fun close() {
            // Whitespace-only buffers are dropped, and the emitted text is trimmed.
            if (buf.isNotBlank()) out += Heard(buf.toString().trim(), lp)
            buf.setLength(0)
        }
        tokens.forEachIndexed { i, t ->
            if (t.startsWith(" ")) close()
            // A new word takes its first token's log-prob, and a missing log-prob counts as 0. For
            // example, tokens " hel", "lo", " world" with -0.1, -0.7, -0.2 give ("hello", -0.7)
            // and ("world", -0.2).
            lp = if (buf.isEmpty()) logProbs.getOrElse(i) { 0f }
                 else minOf(lp, logProbs.getOrElse(i) { 0f })
            buf.append(t)
        }
        close()
        return out
    }

    /**
     * Lowercases the word, turns a curly apostrophe into a straight one, and drops everything
     * except ASCII letters, digits and apostrophes, so "Don’t!" becomes "don't" and "café" becomes
     * "caf".
     */
    fun norm(w: String): String = w.lowercase()
        .replace('\u2019', '\'')
        .filter { it in 'a'..'z' || it in '0'..'9' || it == '\'' }

    private fun words(text: String): List<Word> = text.split(Regex("\\s+"))
        .mapNotNull {
            // "(hello," becomes the core "hello". Words with an empty norm are dropped, so align
            // indices refer to this filtered list.
            val core = EDGE.replace(it, "")
            val n = norm(core)
            if (n.isEmpty()) null else Word(core, n)
        }

    // Weight of the primary word's own confidence.
    private const val CONFIDENCE = 1.0f
    private const val CONTEXT = 0.3f   // weight of the word-model score
    private const val KROKO = 1.0f     // base vote of the primary word
    private const val OTHER = 1.0f     // vote of each aligned alternative

    /**
     * An index outside the list counts as no letter, so both ends are handled.
     */
    private fun isLetterAt(k: List<String>, p: Int): Boolean = k.getOrNull(p)?.let {
        it.length == 1 && it[0].isLetter()
    } == true

    // p is locked when its kroko form is one letter inside a letter run:
    // spelled-out letters are never rewritten by the other transcripts.
    private fun locked(k: List<String>, p: Int): Boolean =
        isLetterAt(k, p) && (isLetterAt(k, p - 1) || isLetterAt(k, p + 1))

    fun fuse(kroko: List<Heard>, others: List<String>, lm: WordModel): String {
        // idx holds positions in kroko whose norm is non-empty. Below, n indexes idx and k, while
        // pos indexes kroko.
        val idx = kroko.indices.filter { norm(kroko[it].text).isNotEmpty() }
        // With no usable words, the original text comes back joined by spaces.
        if (idx.isEmpty()) return kroko.joinToString(" ") { it.text }
        val k = idx.map { norm(kroko[it].text) }
        val alts = others.map { words(it) }
        // Each alternate is paired with an array that maps every index of k to the alternate word
        // at that position, or -1.
        val aligned = alts.map { Pair(it, align(k, it.map { w -> w.norm })) }

        class Cand(val word: String, var votes: Float, var form: String?, val id: Int)

        // One column of candidates per kept kroko word: the kroko word
        // itself, then every aligned alternative with its votes.
        val columns = mutableListOf<MutableList<Cand>>()
        for ((n, pos) in idx.withIndex()) {
            val cands = mutableListOf(
                Cand(k[n], KROKO + CONFIDENCE * (1f + kroko[pos].logProb), null, lm.id(k[n])))
            if (!locked(k, n)) {
                for ((awords, gmap) in aligned) {
                    val g = gmap[n]
                    if (g < 0) continue
                    val a = awords[g]
                    // Alternatives containing digits never vote.
                    if (a.norm.any { it.isDigit() }) continue
                    // Repeats add votes to the existing candidate, including the primary word
                    // itself. Only a non-primary candidate records a surface form.
                    val hit = cands.firstOrNull { it.word == a.norm }
                    if (hit != null) {
                        hit.votes += OTHER
                        if (hit.form == null && hit.word != k[n]) hit.form = a.core
                    } else cands += Cand(a.norm, OTHER, a.core, lm.id(a.norm))
                }
            }
            columns += cands
        }

        // Viterbi over the columns: each candidate scores its votes plus the
        // word model's bigram fit with the previous column (id 1 is the
        // sentence start, id 2 the sentence end).
        val n = columns.size
        // psi is the best path score ending at each candidate, and bp is the index of its
        // predecessor in the previous column.
        val psi = Array(n) { i -> FloatArray(columns[i].size) }
        val bp = Array(n) { i -> IntArray(columns[i].size) }
        for (i in 0 until n) for ((j, cur) in columns[i].withIndex()) {
            var s = Float.NEGATIVE_INFINITY
            var from = 0
            if (i == 0) s = lm.score(1, cur.id) * CONTEXT
            else for ((jp, prev) in columns[i - 1].withIndex()) {
                val t = psi[i - 1][jp] + lm.score(prev.id, cur.id) * CONTEXT
                if (t > s) { s = t; from = jp }
            }
            psi[i][j] = s + cur.votes
            bp[i][j] = from
        }
        val last = n - 1
        // Every column holds at least the primary candidate, so maxBy always has an element; the
        // transition into the end id is added here.
        var j = columns[last].indices.maxBy {
            psi[last][it] + lm.score(columns[last][it].id, 2) * CONTEXT
        }
        val best2 = arrayOfNulls<Cand>(n)
        // Walks the back pointers from the last column to recover the chosen candidate for every
        // column.
        for (i in last downTo 0) { best2[i] = columns[i][j]; j = bp[i][j] }

        // Splice each change back at its word's position only —
        // surrounding text is the encoder's, untouched.
        val out = kroko.map { it.text }.toMutableList()
        for ((i, pos) in idx.withIndex()) {
            val cand = best2[i]!!
            // Positions where the primary word survived keep their original token untouched.
            if (cand.word == k[i]) continue
            val tok = kroko[pos].text
            val stripped = EDGE.replace(tok, "")
            // For "(hello,", s is 1, so the "(" before and the "," after are kept around the new
            // word.
            val s = tok.indexOf(stripped)
            var w = cand.form ?: cand.word
            if (stripped.firstOrNull()?.isUpperCase() == true &&
                    w.firstOrNull()?.isLowerCase() == true)
                // A capitalized primary word passes its capital on: "Their" replaced by "there"
                // gives "There".
                w = w.replaceFirstChar { it.uppercaseChar() }
            // The replacement is lowercased to match a lowercase primary word, unless it has
            // capitals after its first letter, so "OK" stays "OK".
            if (stripped.firstOrNull()?.isLowerCase() == true && w.length > 1 &&
                    w.drop(1).none { it.isUpperCase() }) w = w.lowercase()
            out[pos] = tok.substring(0, s) + w + tok.substring(s + stripped.length)
        }
        // Words with an empty norm stay at their original positions, and all words are joined with
        // single spaces.
        return out.joinToString(" ")
    }

    // Edit-distance alignment: for each word of a, the index of its
    // matched or substituted word in b, or -1.
    fun align(a: List<String>, b: List<String>): IntArray {
        val n = a.size
        val m = b.size
        // d[i][j] is the fewest inserts, deletes or substitutions needed to turn the first i words
        // of a into the first j words of b.
        val d = Array(n + 1) { IntArray(m + 1) }
        for (i in 0..n) d[i][0] = i
        for (j in 0..m) d[0][j] = j
        for (i in 1..n) for (j in 1..m) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
        }
        val out = IntArray(n) { -1 }
        var i = n; var j = m
        // The traceback prefers a match or substitution, then a word of a left unmatched. For
        // example, a = [a, b, c] and b = [a, c] give [0, -1, 1].
        while (i > 0 && j > 0) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            if (d[i][j] == d[i - 1][j - 1] + cost) { out[i - 1] = j - 1; i--; j-- }
            else if (d[i][j] == d[i - 1][j] + 1) i--
            else j--
        }
        return out
    }

    /**
     * Matches one run of characters that are not letters, digits or apostrophes, at the start or
     * at the end of a word.
     */
    private val EDGE = Regex("^[^\\p{L}\\p{N}']+|[^\\p{L}\\p{N}']+$")
}
