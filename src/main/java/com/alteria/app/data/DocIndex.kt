package com.alteria.app.data

import kotlin.math.ln

/**
 * BM25 lexical index over a document. Pages are separated by form feeds; when
 * the text has no such separators it is cut into fixed-size sections instead.
 * Supports ranked passage search and reads of page ranges.
 */
class DocIndex(text: String) {

    val pages: List<String>                  // one entry per page or section
    val hasPages: Boolean                    // false when the text was chunked
    val pageCount get() = pages.size
    val unit get() = if (hasPages) "page" else "section"

    private val passages: List<Pair<Int, String>>   // (1-based page, passage)
    private val termFreqs: List<Map<String, Int>>
    private val docFreq = HashMap<String, Int>()
    private val avgLen: Double

    init {
        // Trailing empty pages are dropped but empty pages in between are kept, so page numbers
        // stay in step with the form feeds.
        val split = text.split(PAGE_BREAK).map { it.trim() }.dropLastWhile { it.isEmpty() }
        hasPages = split.size > 1
        // A single trailing form feed leaves one page, so such text is chunked. Chunks come from
        // the untrimmed text, and empty text gives no pages.
        pages = if (hasPages) split else text.chunked(SECTION_CHARS)

        // Long pages are indexed as overlapping passages; search later keeps
        // at most one passage per page.
        passages = pages.flatMapIndexed { i, p ->
            val pageNumber = i + 1
            // Windows start every 800 characters. A 2100-character page gives windows at 0, 800
            // and 1600, and the last one, 500 characters long, is kept.
            if (p.length <= PASSAGE_CHARS) listOf(pageNumber to p)
            else p.windowed(PASSAGE_CHARS, PASSAGE_CHARS - OVERLAP, partialWindows = true)
                // Short trailing windows are dropped.
                .filter { it.length > PASSAGE_CHARS / 5 }.map { pageNumber to it }
        }

        termFreqs = passages.map { (_, p) -> tokenize(p).groupingBy { it }.eachCount() }
        termFreqs.forEach { tf -> tf.keys.forEach { docFreq[it] = (docFreq[it] ?: 0) + 1 } }
        // With no passages the average is NaN, and 1.0 avoids dividing by it.
        avgLen = termFreqs.map { it.values.sum() }.average().takeIf { !it.isNaN() } ?: 1.0
    }

    data class Hit(val page: Int, val text: String, val score: Double)

    /** Top passages for `query`, at most one per page (best first). */
    fun search(query: String, limit: Int = 5): List<Hit> {
        val qTerms = tokenize(query).distinct()
        if (qTerms.isEmpty()) return emptyList()
        // Multi-word queries boost passages that contain the whole query verbatim.
        val phrase = query.trim().lowercase().takeIf { ' ' in it }
        val n = passages.size.toDouble()
        /**
         * Sorting before distinctBy keeps each page's best passage, since distinctBy keeps the
         * first one.
         */
        return passages.indices.map { i ->
            val tf = termFreqs[i]; val docLen = tf.values.sum().toDouble()
            var score = qTerms.sumOf { t ->
                val f = tf[t] ?: return@sumOf 0.0
                // The 1 inside ln keeps idf positive even for terms found in most passages.
                // getValue cannot fail here, because a term with a count was counted in docFreq.
                val idf = ln(1 + (n - docFreq.getValue(t) + 0.5) / (docFreq.getValue(t) + 0.5))
                idf * f * (TERM_SATURATION + 1) / (f + TERM_SATURATION *
                    (1 - LENGTH_NORM + LENGTH_NORM * docLen / avgLen))
            }
            // A passage that scored zero stays zero, so the phrase only boosts passages that
            // already match a term.
            if (phrase != null && phrase in passages[i].second.lowercase()) score *= 1.5
            Hit(passages[i].first, passages[i].second, score)
        }.filter { it.score > 0 }
            .sortedByDescending { it.score }
            .distinctBy { it.page }
            .take(limit)
    }

    /** Text of pages `from..to` (1-based) within about [maxChars], and the last page included. */
    fun read(from: Int, to: Int, maxChars: Int): Pair<String, Int> {
        if (pageCount == 0) return "" to 0
        val start = from.coerceIn(1, pageCount)
        val end = to.coerceIn(start, pageCount)
        val sb = StringBuilder()
        var page = start - 1
        for (p in start..end) {
            page = p
            val chunk = "--- $unit $p ---\n${pages[p - 1]}\n\n"
            // The first page is always included. Only it can be cut, because any later oversized
            // page stops the loop.
            if (sb.length + chunk.length > maxChars && p > start) { page = p - 1; break }
            sb.append(if (chunk.length > maxChars) chunk.take(maxChars) + "\n[… $unit cut short]\n" else chunk)
        }
        return sb.toString().trim() to page
    }

    companion object {
        private const val TERM_SATURATION = 1.2
        private const val LENGTH_NORM = 0.75
        const val PAGE_BREAK = '\u000C'

        // Passage windows on long pages overlap by OVERLAP characters.
        private const val PASSAGE_CHARS = 1000
        private const val OVERLAP = 200
        const val SECTION_CHARS = 3000

        // Common function words ignored when indexing and searching.
        private val STOP = setOf(
            "the", "and", "for", "are", "but", "not", "you", "all", "any", "can", "had", "her",
            "was", "one", "our", "out", "has", "his", "how", "its", "who", "did", "this", "that",
            "with", "from", "they", "what", "when", "where", "which", "there", "their", "about",
            "would", "these", "into", "does", "is", "of", "to", "in", "it", "on", "as", "at",
            "by", "or", "an", "be", "a", "i",
        )

        fun tokenize(s: String): List<String> =
            Regex("[\\p{L}\\p{N}]+").findAll(s.lowercase())
                .map { it.value }
                .filter { it.length > 1 && it !in STOP }
                .map(::stem)
                .toList()

        // Crude suffix stripping so common inflections of a word match;
        // documents and queries both go through it.
        private fun stem(w: String): String = when {
            w.length > 5 && w.endsWith("ing") -> w.dropLast(3)
            // This runs before the "es" and "s" rules, so "studies" becomes "study".
            w.length > 4 && w.endsWith("ies") -> w.dropLast(3) + "y"
            w.length > 4 && w.endsWith("ed") -> w.dropLast(2)
            w.length > 3 && w.endsWith("es") && !w.endsWith("ses") -> w.dropLast(2)
            w.length > 3 && w.endsWith("s") && !w.endsWith("ss") -> w.dropLast(1)
            else -> w
        }
    }
}
