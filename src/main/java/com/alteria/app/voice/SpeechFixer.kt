/*
 * Turns a list of dictated speech segments into finished text. Construction scans the vocab
 * samples once to learn the user's casing of words and their multi-word names, and keeps these as
 * read-only tables. Each fix call tokenizes the segments into Tok lists with SEG markers between
 * them. The list then passes through a fixed chain of stages, each taking and returning a token
 * list: relearn, commands, cleanup, spelled, soundAlike, confusables, numbers, quotes, recase and
 * render. The only state a call writes is spelledWords, which it replaces on every call.
 */
package com.alteria.app.voice

import kotlin.math.abs

/**
 * vocab holds sample texts scanned only during construction. dictionary holds lowercase words
 * treated as real words. learned maps a lowercase phrase of one to three bare words, joined by
 * single spaces, to the text that replaces it.
 */
class SpeechFixer(
    vocab: Collection<String> = emptyList(),
    private val dictionary: Set<String> = emptySet(),
    private val learned: Map<String, String> = emptyMap(),
) {

    /**
     * For WORD tokens, text is the raw word with any punctuation still attached. For PUNCT it is
     * the mark itself. The structural kinds leave it empty.
     */
    private data class Tok(val kind: Kind, val text: String = "") {
        /**
         * Strips leading and trailing characters that are not letters, digits or apostrophes,
         * straight or curly, then lowercases; "Hello," gives "hello". Every stage compares words
         * by this key.
         */
        val bare: String get() = text.trim { !it.isLetterOrDigit() && it != '\'' && it != '’' }.lowercase()
        /**
         * The run of characters from the given set at the end of text. Stages carry it over onto
         * replacement words, and treat a non-empty value as the word closing its clause.
         */
        val trailing: String
            get() = text.takeLastWhile { it in "" }
    }

    /**
     * SEG marks the boundary between two input segments. "scratch that" in commands and the period
     * logic in render rely on it.
     */
    private enum class Kind { WORD, PUNCT, OPEN_Q, CLOSE_Q, NEWLINE, PARA, SEG }

    /** The casing the user chose for each word, keyed by its lowercase form. */
    private val casing: Map<String, String>
    /** Phrases the user uses, with phonetic codes precomputed. */
    private val terms: List<Term>

    /**
     * Words spelled out letter by letter during the last [fix], as pairs of the letters
     * (separated by spaces) and the word they were turned into.
     */
    @Volatile
    var spelledWords: List<Pair<String, String>> = emptyList()
        private set

    /**
     * words keeps the user's casing and is what a match writes out. lower is for exact comparison,
     * and codes holds one Phonetic.code per word, aligned by index.
     */
    private class Term(val words: List<String>) {
        val lower = words.map { it.lowercase() }
        val codes = words.map(Phonetic::code)
    }

    /**
     * Each vocab string is walked match by match with WORD. The loop counts every spelling seen
     * for each token and collects runs of capitalised words; the derived casing and terms tables
     * come from those counts and runs.
     */
    init {
        // Lowercase token to a count of each exact spelling seen for it.
        val best = HashMap<String, MutableMap<String, Int>>()
        // Insertion-ordered, so runs enter terms in the order first seen, which matters because
        // terms is cut to 600 entries.
        val runs = LinkedHashMap<String, List<String>>()
        // Capitalised tokens seen away from a sentence start that are not dictionary words.
        val initials = HashSet<String>()
        for (word in vocab) {
            val run = ArrayList<String>()
            // End index, exclusive, of the previous match. It is only read when run is non-empty,
            // so a value has already been set by then.
            var at = -1
            for (match in WORD.findAll(word)) {
                val tok = match.value.trim(*charArrayOf())
                // Tokens shorter than two characters, or without a letter, are not counted and
                // break any run in progress.
                if (tok.length < 2 || tok.none { it.isLetter() }) {
                    closeRun(run, runs); continue
                }
                // True when only spaces, quotes, parentheses, asterisks or hashes lie between the
                // token and the string start or a sentence end.
                val initial = sentenceStart(word, match.range.first)
                val counts = best.getOrPut(tok.lowercase()) { HashMap() }
                // A capital at a sentence start only counts when the rest of the word has capitals too.
                if (!initial || tok.drop(1).any { it.isUpperCase() }) counts.merge(tok, 1, Int::plus)
                // A leading digit counts as a capital here.
                val capital = tok[0].isUpperCase() || tok[0].isDigit()
                if (capital && !initial && !dictionary.contains(tok.lowercase())) initials.add(tok)
                // A capitalised word joins a run unless it is a plain dictionary word that is
                // capitalised only because it starts a sentence.
                val spoken = capital &&
                    !(initial && dictionary.contains(tok.lowercase()) && tok.drop(1).none { it.isUpperCase() })
                // Capitalised words separated by a single space form one run.
                if (spoken && run.isNotEmpty() && word.substring(at, match.range.first) == " ") run.add(tok)
                else { closeRun(run, runs); if (spoken) run.add(tok) }
                at = match.range.last + 1
            }
            // Closes the last run so runs never span two vocab strings.
            closeRun(run, runs)
        }
        // Keeps the most frequent spelling per word when it has an inner capital, was seen twice,
        // or was seen capitalised mid-sentence. It is skipped if the all-lowercase spelling ever
        // appeared or the word is in STOP. "Monday" seen only at sentence starts gets an empty
        // count map and is dropped.
        casing = best.mapNotNull { (lower, counts) ->
            if (counts.isEmpty() || counts.containsKey(lower) || lower in STOP) return@mapNotNull null
            // Equal counts resolve by HashMap iteration order.
            val (form, n) = counts.maxBy { it.value }
            if (form.drop(1).any { it.isUpperCase() } || n >= 2 || form in initials) lower to form else null
        }.toMap()
        // Learned replacements of one to three words come first, then runs, then single casing
        // forms of two or more characters. distinctBy keeps the first entry per lowercase phrase,
        // so a learned form beats a run or casing form with the same words.
        terms = (learned.values.map { it.split(*charArrayOf()).filter(String::isNotBlank) }.filter { it.size in 1..3 } +
            runs.values +
            casing.values.filter { it.length >= 2 }.map { listOf(it) })
            .distinctBy { it.joinToString(" ").lowercase() }
            .take(600)
            .map(::Term)
    }

    /** Cleans up the dictated [segments] and returns the finished text. */
    fun fix(segments: List<String>): String {
        // Blank segments are removed before indexing, so they add no SEG marker. A marker goes
        // between kept segments, never before the first.
        val toks = ArrayList<Tok>()
        for ((i, s) in segments.filter(String::isNotBlank).withIndex()) {
            if (i > 0) toks.add(Tok(Kind.SEG))
            tokenize(s, toks)
        }
        val spelt = ArrayList<Pair<String, String>>()
        // relearn runs before commands, so taught phrases are replaced before command words are
        // read. cleanup keeps repeated single characters, so spelled letters such as "l l" reach
        // spelled intact.
        val spelled = spelled(cleanup(commands(relearn(toks))), spelt)
        spelledWords = spelt
        // Words spelled out in this dictation are offered before the other terms.
        val spokenNames = spelt.map { Term(listOf(it.second)) }
            .filter { name -> terms.none { it.lower == name.lower } }
        // recase is applied token by token after quotes; render then joins everything into the
        // string.
        return render(quotes(numbers(confusables(soundAlike(spelled,
            if (spokenNames.isEmpty()) terms else spokenNames + terms)))).map(::recase))
    }

    private fun word(t: Tok?): Boolean = t != null && t.kind == Kind.WORD

    /**
     * Splits the trimmed text with a regex and skips empty pieces. A piece matching DASHED becomes
     * several WORD tokens.
     */
    private fun tokenize(s: String, out: MutableList<Tok>) {
        for (tok in s.trim().split(Regex(""))) {
            if (tok.isEmpty()) continue
            if (DASHED.matches(tok)) {
                // Split a joined word into its parts; the last part keeps the trailing punctuation.
                val trailing = tok.takeLastWhile { it in "" }
                val pieces = tok.dropLast(trailing.length).split(*charArrayOf())
                for ((j, p) in pieces.withIndex())
                    out.add(Tok(Kind.WORD, if (j == pieces.lastIndex) p + trailing else p))
                continue
            }
            out.add(Tok(Kind.WORD, tok))
        }
    }

    /** Consume spoken formatting commands. "new line" -> newline, "question mark" -> ?, "quote"/"end quote" -> ". */
    private fun commands(input: List<Tok>): List<Tok> {
        // Bare text of the token at i only when it is a WORD; out of range or non-word gives null.
        fun at(toks: List<Tok>, i: Int): String? = toks.getOrNull(i)?.takeIf { it.kind == Kind.WORD }?.bare

        // True past the end of the list or at any non-word token.
        fun endish(toks: List<Tok>, i: Int): Boolean = toks.getOrNull(i)?.let { it.kind != Kind.WORD } ?: true

        // Looks ahead for "unquote", "end quote" or "close quote", stopping at the next SEG. This
        // keeps a stray "quote" from opening a quotation that never closes.
        fun closesLater(toks: List<Tok>, from: Int): Boolean {
            for (x in from until toks.size) {
                if (toks[x].kind == Kind.SEG) return false
                val b = at(toks, x)
                if (b == "unquote" || b in setOf("end", "close") && at(toks, x + 1) == "quote") return true
            }
            return false
        }

        val out = ArrayList<Tok>()
        var i = 0
        while (i < input.size) {
            val t = input[i]
            if (t.kind != Kind.WORD) { out.add(t); i++; continue }
            val b = t.bare
            val n = at(input, i + 1)
            when {
                // "new line" consumes two tokens, "newline" one.
                b == "new" && n == "line" || b == "newline" -> { out.add(Tok(Kind.NEWLINE)); i += if (b == "new") 2 else 1 }
                b == "new" && n == "paragraph" -> { out.add(Tok(Kind.PARA)); i += 2 }
                b == "comma" -> { out.add(Tok(Kind.PUNCT, ",")); i++ }
                b == "question" && n == "mark" -> { out.add(Tok(Kind.PUNCT, "?")); i += 2 }
                b == "exclamation" && (n == "mark" || n == "point") -> { out.add(Tok(Kind.PUNCT, "!")); i += 2 }
                b == "full" && n == "stop" -> { out.add(Tok(Kind.PUNCT, ".")); i += 2 }
                // "period" only ends a sentence when no word follows it.
                b == "period" && endish(input, i + 1) && out.isNotEmpty() -> {
                    out.add(Tok(Kind.PUNCT, ".")); i++
                }
                (b == "open" || b == "begin") && n == "quote" -> { out.add(Tok(Kind.OPEN_Q)); i += 2 }
                (b == "close" || b == "end") && n == "quote" -> { out.add(Tok(Kind.CLOSE_Q)); i += 2 }
                b == "unquote" -> { out.add(Tok(Kind.CLOSE_Q)); i++ }
                // A lone "quote" opens a quotation only if it is closed later in the same segment.
                b == "quote" && closesLater(input, i + 1) -> { out.add(Tok(Kind.OPEN_Q)); i++ }
                // The first loop removes SEG markers at the end of out, and the second removes
                // everything back to the previous SEG, leaving that marker. For segments "hello
                // there" and "scratch that", out is hello there SEG. The SEG is stripped first,
                // then "hello there" is erased.
                b == "scratch" && n == "that" -> {
                    // Drop everything back to the last segment boundary.
                    while (out.isNotEmpty() && out.last().kind == Kind.SEG) out.removeAt(out.lastIndex)
                    while (out.isNotEmpty() && out.last().kind != Kind.SEG) out.removeAt(out.lastIndex)
                    i += 2
                }
                else -> { out.add(t); i++ }
            }
        }
        return out
    }

    /** Replace runs of up to three words with the form the user taught for them. */
    private fun relearn(toks: List<Tok>): List<Tok> {
        // Longest spans are tried first, so a three-word lesson wins over a one-word lesson
        // starting at the same token.
        if (learned.isEmpty()) return toks
        val out = ArrayList<Tok>()
        var i = 0
        while (i < toks.size) {
            var done = false
            for (n in 3 downTo 1) {
                if (i + n > toks.size) continue
                val span = toks.subList(i, i + n)
                // Punctuation inside the span means the words do not belong together.
                if (!span.all { word(it) } || span.dropLast(1).any { it.trailing.isNotEmpty() }) continue
                // The key is the bare forms joined by single spaces, so learned keys must be
                // lowercase and free of punctuation to be found.
                val fix = learned[span.joinToString(" ") { it.bare }] ?: continue
                val words = fix.split(*charArrayOf()).filter(String::isNotBlank)
                words.forEachIndexed { x, w ->
                    out.add(Tok(Kind.WORD, if (x == words.lastIndex) w + span.last().trailing else w))
                }
                i += n; done = true; break
            }
            // No lesson starts here, so the token is copied and the scan moves one position on.
            if (!done) { out.add(toks[i]); i++ }
        }
        return out
    }

    /**
     * Handles three things in one left-to-right pass: filler words, spoken self-corrections, and
     * immediate repeats.
     */
    private fun cleanup(input: List<Tok>): List<Tok> {
        val out = ArrayList<Tok>()
        var i = 0
        while (i < input.size) {
            val t = input[i]
            if (!word(t)) { out.add(t); i++; continue }
            if (t.bare in FILLERS) {
                // Drop the filler, but keep a sentence ending it was carrying.
                if (t.trailing.any { it in ".?!" }) {
                    // The sentence-ending marks move to the previous word only if that word has no
                    // punctuation of its own.
                    if (word(out.lastOrNull()) && out.last().trailing.isEmpty())
                        out[out.lastIndex] = Tok(Kind.WORD, out.last().text + t.trailing.filter { it in ".?!" })
                }
                i++
                continue
            }
            // The first marker in list order whose words match consecutive WORD tokens from i
            // wins.
            val marker = CORRECTION_MARKERS.firstOrNull { m ->
                m.indices.all { x -> input.getOrNull(i + x)?.let { word(it) && it.bare == m[x] } == true }
            }
            if (marker != null) {
                // The correction: up to six words after the marker, ending at a sentence end.
                val start = i + marker.size
                // Counts the WORD tokens after the marker, at most six, including the first one
                // that ends a sentence.
                var end = start
                while (end < input.size && end - start < 6 && word(input[end])) {
                    val ends = input[end].trailing.any { it in ".?!" }; end++; if (ends) break
                }
                val len = end - start
                // Number of WORD tokens at the end of out since the last non-word token, so a
                // correction never reaches back past a segment, punctuation or quote.
                val out2 = out.size - (out.indexOfLast { !word(it) } + 1)
                // If there are no correction words or nothing to correct, the marker's first word
                // falls through and is kept as an ordinary word.
                if (len >= 1 && out2 >= 1) {
                    // Drop as many of the preceding words as the correction replaces, stopping at
                    // function words, but always at least one.
                    var back = 0
                    // For "meet on tuesday" plus a marker plus "wednesday", len is 1 and back is
                    // 1, so "tuesday" is removed. If the last word is a function word, back stays
                    // 0 but one word is still removed.
                    while (back < len && back < out2 && out[out.size - 1 - back].bare !in FUNCTION_WORDS) back++
                    repeat(back.coerceAtLeast(1)) { out.removeAt(out.lastIndex) }
                    // Removes a comma left dangling on the word before the dropped ones.
                    if (word(out.lastOrNull()) && out.last().trailing == ",")
                        out[out.lastIndex] = Tok(Kind.WORD, out.last().text.dropLast(1))
                    // Resumes at the correction words, so the marker words are dropped and the
                    // corrections still pass the repeat check.
                    i = start
                    continue
                }
            }
            // A word spoken twice in a row is a stutter: keep only the first.
            val prev = out.lastOrNull()
            if (word(prev)) {
                // A repeat is kept when the previous word ends in punctuation or differs. It is
                // also kept when the word is in REPEATABLE, is one character long, or is a number
                // word according to Numbers.isNumberWord.
                if (prev!!.trailing.isNotEmpty() || prev.bare != t.bare || t.bare in REPEATABLE ||
                    t.bare.length <= 1 || Numbers.isNumberWord(t.bare)) out.add(t)
            } else {
                out.add(t)
            }
            i++
        }
        return out
    }

    /** Rewrite misheard words onto known terms that sound alike. */
    private fun soundAlike(input: List<Tok>, terms: List<Term>): List<Tok> {
        // Longest windows are tried first. A window must be all WORD tokens with punctuation only
        // on its last word.
        if (terms.isEmpty()) return input
        val out = ArrayList<Tok>()
        var i = 0
        while (i < input.size) {
            var done = false
            for (n in 3 downTo 1) {
                if (i + n > input.size) continue
                val span = input.subList(i, i + n)
                if (!span.all { word(it) }) continue
                // Punctuation inside the span means the words do not belong together.
                if (span.dropLast(1).any { it.trailing.isNotEmpty() }) continue
                val t = matchTerm(span, terms) ?: continue
                val trailing = span.last().trailing
                // Writes the term's own words, in the user's casing, with the window's final
                // punctuation moved onto the last one.
                t.words.forEachIndexed { x, w -> out.add(Tok(Kind.WORD, if (x == t.words.lastIndex) w + trailing else w)) }
                i += n; done = true; break
            }
            if (!done) { out.add(input[i]); i++ }
        }
        return out
    }

    private fun matchTerm(win: List<Tok>, terms: List<Term>): Term? {
        val bs = win.map { it.bare }
        // Phonetic codes are taken from text trimmed of every non-alphanumeric character,
        // apostrophes included, unlike bare.
        val cs = win.map { Phonetic.code(it.text.trim { c -> !c.isLetterOrDigit() }) }
        var best: Term? = null; var bestCost = Int.MAX_VALUE; var tie = false
        candidates@ for (t in terms) {
            // Only terms with the same word count apply. A term that already matches exactly is
            // skipped, since nothing would change.
            if (t.words.size != win.size || t.lower == bs) continue
            // Exact words add nothing to cost and are counted in yours. Any other word needs both
            // codes non-empty and at least two letters. Equal codes give distance 0; codes of four
            // or more characters use Phonetic.distance; anything else gets 9 and is rejected.
            var cost = 0; var yours = 0
            for (i in bs.indices) {
                if (bs[i] == t.lower[i]) { yours++; continue }
                if (cs[i].isEmpty() || t.codes[i].isEmpty()) continue@candidates
                if (bs[i].length < 2) continue@candidates
                val d = when {
                    cs[i] == t.codes[i] -> 0
                    minOf(cs[i].length, t.codes[i].length) >= 4 -> Phonetic.distance(cs[i], t.codes[i])
                    else -> 9
                }
                if (d > 1) continue@candidates
                // A distance above 1 rejects the term. Otherwise each word adds distance times 100
                // plus its length difference. Equal codes with bare lengths 5 and 4 cost 1; a
                // distance of 1 with equal lengths costs 100.
                cost += d * 100 + abs(bs[i].length - t.lower[i].length)
            }
            // Real words that would be replaced need an exact neighbour to vouch for the match.
            val alsoYours = bs.indices.count { bs[it] != t.lower[it] && (bs[it] in dictionary || bs[it] in INFORMAL) }
            // If a dictionary or INFORMAL word would be replaced, a single-word window is never
            // matched. A longer window needs at least one word matched exactly.
            if (alsoYours > 0 && (yours == 0 || win.size == 1)) continue
            // Single words shorter than three characters are never replaced.
            if (win.size == 1 && bs[0].length < 3) continue
            // The cheapest term wins. A later term with the same cost but different words marks a
            // tie, so no replacement is made. A cheaper term found afterwards clears the tie.
            if (cost < bestCost) { bestCost = cost; best = t; tie = false }
            else if (cost == bestCost && best != null && best.lower != t.lower) tie = true
        }
        return if (tie) null else best
    }

    /**
     * Works on a copy in place from left to right, so a swap is visible when the next word reads
     * its previous word. The first rule that matches wins, and each word is swapped at most once.
     */
    private fun confusables(input: List<Tok>): List<Tok> {
        val out = input.toMutableList()

        fun bareAt(x: Int): String? = out.getOrNull(x)?.takeIf { word(it) }?.bare

        // Replace the word at x, keeping its surrounding punctuation and initial capital.
        fun swap(x: Int, to: String) {
            val t = out[x]
            val at = t.text.lowercase().indexOf(t.bare)
            // Only an initial capital is carried over; the rest of the replacement keeps its own
            // case.
            val w = if (t.text.getOrNull(at)?.isUpperCase() == true) to.replaceFirstChar { it.uppercaseChar() } else to
            out[x] = Tok(Kind.WORD, t.text.substring(0, at) + w + t.text.substring(at + t.bare.length))
        }

        for (i in 0 until out.size) {
            val t = out[i]
            if (!word(t)) continue
            val b = t.bare
            // A word carrying punctuation never looks at the word after it.
            val ends = t.trailing.isNotEmpty()
            val next = if (ends) null else bareAt(i + 1)
            val before = bareAt(i - 1)
            // The previous word counts only if it has no punctuation of its own.
            val prev = if (before != null && out[i - 1].trailing.isEmpty()) before else null
            when {
                b == "" && prev in MODALS -> swap(i, "have")
                b == "alot" -> swap(i, "")
                // "better then" becomes "better than".
                b == "then" && prev in COMPARATIVES -> swap(i, "than")
                // "your welcome" becomes "you're welcome".
                b == "your" && next in YOURE_NEXT -> swap(i, "you're")
                b == "its" && next in ITS_NEXT -> swap(i, "")
                (b == "their" || b == "there") && next in THEYRE_NEXT && prev !in THERE_ASKS -> swap(i, "they're")
                // "their are" becomes "there are".
                b == "their" && next in THERE_NEXT -> swap(i, "there")
                b == "" && next in TOO_NEXT -> swap(i, "too")
                b == "" && (ends || bareAt(i + 1) == null) && prev in TOO_AFTER -> swap(i, "too")
            }
        }
        return out
    }

    /**
     * Rewrites number words as digits, using Numbers.parse. The parse returns a value and how many
     * words it used from the given offset, or null.
     */
    private fun numbers(input: List<Tok>): List<Tok> {
        val out = ArrayList<Tok>()
        var i = 0
        while (i < input.size) {
            val t = input[i]
            if (word(t) && Numbers.isNumberWord(t.bare)) {
                // Collect up to twelve words, stopping after one with trailing punctuation.
                var end = i
                // The window holds at most twelve WORD tokens and ends with the first one that
                // carries punctuation.
                while (end < input.size && word(input[end]) && end - i < 12) {
                    val ends = input[end].trailing.isNotEmpty(); end++; if (ends) break
                }
                val words = input.subList(i, end).map { it.bare }
                val parsed = Numbers.parse(words, 0)
                // If nothing parses, the token is copied and the scan moves one position on.
                if (parsed == null) { out.add(t); i++; continue }
                var (value, used) = parsed
                // Two numbers read as one, like a year.
                var joined = false
                // A leading 10 to 30 followed by a second number of 10 to 99 becomes one value:
                // "nineteen eighty" gives 19 * 100 + 80 = 1980. A following "and" blocks the join.
                if (value in 10L..30L && used < words.size && words[used] != "and") {
                    val more = Numbers.parse(words, used)
                    if (more != null) {
                        val (v2, n2) = more
                        if (v2 in 10L..99L || words[used] == "" && v2 < 10L) {
                            value = value * 100 + v2
                            used += n2
                            joined = true
                        }
                    }
                }
                val after = i + used
                // The punctuation of the last consumed word is carried onto the output.
                val trailing = input[after - 1].trailing
                val nextTok = if (trailing.isEmpty()) input.getOrNull(after)?.takeIf { word(it) } else null
                val prevBare = out.lastOrNull()?.takeIf { word(it) && it.trailing.isEmpty() }?.bare
                // Times of day.
                if (!joined && value in 1L..12L && trailing.isEmpty()) {
                    val minutes = Numbers.parse(words, used)?.takeIf { it.first in 10L..59L }
                    val oh = if (words.getOrNull(used) == "") Numbers.parse(words, used + 1)?.takeIf { it.first in 1L..9L } else null
                    val skip = if (minutes != null) minutes.second else if (oh != null) oh.second + 1 else 0
                    val mins: Long? = minutes?.first ?: oh?.first
                    val at = after + skip
                    val suffixTok = input.getOrNull(at)?.takeIf { word(it) && input[at - 1].trailing.isEmpty() }
                    val meridiem = suffixTok?.bare?.replace(".", "")?.takeIf { it == "" || it == "" }
                    if (meridiem != null || mins != null && prevBare == "") {
                        val minText = mins?.let { "".format(it) } ?: ""
                        val last = if (meridiem == null) input[at - 1] else suffixTok!!
                        val suffix = meridiem?.let { " " + it.uppercase() } ?: ""
                        out.add(Tok(Kind.WORD, "$value$minText$suffix${last.trailing}"))
                        // Skips the suffix token too when one was used.
                        i = at + (if (meridiem != null) 1 else 0)
                        continue
                    }
                }
                val nextBare = nextTok?.bare
                // Values under 10 stay as words unless a UNITS word follows, a NUMBER_BEFORE word
                // precedes, or a join happened. "three apples" stays, while "page three" becomes
                // "page 3" and "twelve" becomes "12".
                if (!joined && value < 10L && nextBare !in UNITS && prevBare !in NUMBER_BEFORE) {
                    for (x in 0 until used) out.add(input[i + x])
                } else {
                    when (nextBare) {
                        "dollar", "bucks", "dollars" -> {
                            out.add(Tok(Kind.WORD, "$" + value + nextTok!!.trailing))
                            i += used + 1
                            continue
                        }
                        "percent" -> {
                            // "fifty percent" becomes "50%".
                            out.add(Tok(Kind.WORD, "$value%${nextTok!!.trailing}"))
                            i += used + 1
                            continue
                        }
                        else -> out.add(Tok(Kind.WORD, "$value$trailing"))
                    }
                }
                i = after
                continue
            }
            out.add(t)
            i++
        }
        return out
    }

    /**
     * A single letter or digit stands for itself, and a NATO alphabet word stands for its letter.
     * Other tokens give null.
     */
    private fun letterOf(t: Tok): Char? = when {
        t.kind != Kind.WORD -> null
        t.bare.length == 1 && t.bare[0].isLetterOrDigit() -> t.bare[0]
        else -> NATO[t.bare]
    }

    /** Join runs of spoken letters into words: "k a t e" -> "kate". */
    private fun spelled(input: List<Tok>, spelt: MutableList<Pair<String, String>>): List<Tok> {
        val out = ArrayList<Tok>()
        var i = 0
        while (i < input.size) {
            val letters = StringBuilder()
            val upper = ArrayList<Boolean>()
            var spoken = 0
            var capitals = false
            var end = i
            var j = i
            // Extends the run while tokens are letters, "capital" plus a letter, or a joiner
            // between letters. j ends at the first token not used.
            while (j < input.size) {
                val t = input[j]
                // "capital" before a letter upper-cases that letter.
                if (t.kind == Kind.WORD && t.bare == "capital") {
                    if (input.getOrNull(j + 1)?.let { letterOf(it) } != null) {
                        letters.append(letterOf(input[j + 1])!!); upper.add(true)
                        end = j + 1; j += 2; capitals = true; continue
                    }
                }
                val item = letterOf(t)
                if (item == 'i' && t.text == "" && letters.length >= 2 && input.getOrNull(j + 1)?.bare in I_NEXT) break
                if (item != null) {
                    // spoken counts letters given as NATO alphabet words.
                    if (NATO.containsKey(t.bare)) spoken++
                    letters.append(item); upper.add(false); end = j; j++
                    continue
                }
                val join = JOINERS[t.bare]
                // A joiner counts only with letters before it and a letter, or "capital", right
                // after it.
                if (t.kind == Kind.WORD && join != null && letters.isNotEmpty()) {
                    val nx = input.getOrNull(j + 1)
                    if (nx != null && (letterOf(nx) != null || nx.bare == "capital")) {
                        letters.append(join); upper.add(false); j++; continue
                    }
                }
                break
            }
            val len = letters.count { it.isLetter() }
            val ambiguousPair = letters.length == 2 && letters.any { it.lowercaseChar() in "" }
            // A run needs two or more characters and at least one letter. A single NATO word with
            // only digits fails: "alpha 5" gives "a5" with len 1 and spoken 1, so it is not
            // joined.
            if (letters.length >= 2 && len >= 1 && !ambiguousPair && (spoken == 0 || spoken >= 2 || len - spoken >= 1)) {
                // "k. a. t. e. went" keeps no period after the joined word, since a word follows.
                val allDots = (i..end).all { input[it].trailing == "." || input[it].bare == "capital" }
                var trailing = input[end].trailing
                // Periods after every letter are part of the spelling, not a sentence end.
                if (trailing == "." && allDots) {
                    val after = end + 1
                    if (after < input.size && input[after].kind == Kind.WORD) trailing = ""
                }
                // "<word> spelled <letters>" replaces the word with its spelling.
                val last = out.lastOrNull()?.takeIf { word(it) && it.bare in SPELLED }
                val target = if (last == null) null
                    else out.getOrNull(out.size - 2)?.takeIf { word(it) && it.bare !in NOT_SPELLED_TARGET }
                // "capital" letters set their own case. Without a target, a run with a joiner is
                // lowercase and a dictionary word of three or more letters is lowercase. Four
                // letters or fewer are uppercase, so "n a s a" gives "NASA". Longer runs get an
                // initial capital.
                val fix = when {
                    capitals -> letters.mapIndexed { x, c -> if (upper[x]) c.uppercaseChar() else c.lowercaseChar() }.joinToString("")
                    target == null -> when {
                        letters.any { it in JOINERS.values } -> letters.toString().lowercase()
                        len >= 3 && letters.all { it.isLetter() } && letters.toString().lowercase() in dictionary ->
                            letters.toString().lowercase()
                        len <= 4 -> letters.toString().uppercase()
                        else -> letters.toString().lowercase().replaceFirstChar { it.uppercaseChar() }
                    }
                    // A spelled replacement follows the target's initial capital.
                    target.text.firstOrNull()?.isUpperCase() == true ->
                        letters.toString().lowercase().replaceFirstChar { it.uppercaseChar() }
                    else -> letters.toString().lowercase()
                }
                // Removes both the target word and the SPELLED word.
                if (target != null) { out.removeAt(out.lastIndex); out.removeAt(out.lastIndex) }
                out.add(Tok(Kind.WORD, fix + trailing))
                if (len >= 3 && letters.all { it.isLetter() })
                    // Only all-letter spellings of three or more letters are recorded, as
                    // lowercase letters joined by spaces, paired with the written form.
                    spelt.add(letters.toString().lowercase().toList().joinToString(" ") to fix)
                // Continues after the last token used by the run.
                i = j
            } else {
                // No spelling starts here, so the token is copied and the next position is tried.
                out.add(input[i])
                i++
            }
        }
        return out
    }

    /** Put quotes around the name that follows words like "called" or "named". */
    private fun quotes(input: List<Tok>): List<Tok> {
        val out = ArrayList<Tok>()
        var i = 0
        while (i < input.size) {
            val t = input[i]; out.add(t); i++
            if (!word(t) || t.trailing.isNotEmpty()) continue
            val begin = t.bare in FRAMES ||
                (t.bare in FRAME_NOUNS && out.getOrNull(out.size - 2)?.bare == "the") ||
                (t.bare == "says" && out.getOrNull(out.size - 2)?.bare == "that")
            if (!begin) continue
            // "called" or "named" after a SUBJECTS word reads as a verb, as in "they called me",
            // so nothing is quoted.
            if (t.bare in VERB_FRAMES && out.getOrNull(out.size - 2)?.bare in SUBJECTS) continue
            val next = input.getOrNull(i)
            if (!word(next)) continue
            if (next!!.bare in NOT_A_NAME) continue
            // The name runs for up to six words, ending at punctuation or a stop word.
            var n = i
            // The name stops before a non-word or a SPAN_STOP word (except as its first word),
            // after a word with punctuation, or at six words.
            while (n < input.size && n - i < 6) {
                val w = input[n]
                if (!word(w) || n > i && w.bare in SPAN_STOP) break
                n++
                if (w.trailing.isNotEmpty()) break
            }
            // A span that reached six words with more words after it is left unquoted.
            if (n - i < 6 || n >= input.size || !word(input[n])) {
                val span = input.subList(i, n)
                val trailing = span.last().trailing
                out.add(Tok(Kind.OPEN_Q))
                span.forEachIndexed { x, w ->
                    var text = if (x == span.lastIndex) w.text.dropLast(trailing.length) else w.text
                    // The first word of the name gets a capital. Later words found in NUMBERS
                    // become digits, so "called notes two" gives "Notes 2".
                    if (x == 0) {
                        text = text.replaceFirstChar { it.uppercaseChar() }
                    } else {
                        val number = NUMBERS[w.bare]
                        if (number != null) text = number.toString()
                    }
                    out.add(Tok(Kind.WORD, text))
                }
                out.add(Tok(Kind.CLOSE_Q))
                // The name's punctuation is moved outside the closing quote as its own token.
                if (trailing.isNotEmpty()) out.add(Tok(Kind.PUNCT, trailing))
                // Continues after the name, so its words are not checked again as frame words.
                i = n
            }
        }
        return out
    }

    private fun recase(t: Tok): Tok {
        if (t.kind != Kind.WORD) return t
        val b = t.bare
        val forced = if (b == "") ""
            else if (b.startsWith("") || b.startsWith("")) "" + b.drop(1) else casing[b]
        if (forced != null) {
            // The forced form replaces the bare part inside text, keeping the surrounding
            // punctuation. If the bare form is not found, the token is unchanged.
            val i = t.text.lowercase().indexOf(b)
            if (i >= 0) return Tok(Kind.WORD, t.text.substring(0, i) + forced + t.text.substring(i + b.length))
        }
        return t
    }

    private fun render(toks: List<Tok>): String {
        // start suppresses the space before the next word at the beginning, after a line break,
        // and after an opening quote.
        val out = StringBuilder(); var start = true
        for ((idx, t) in toks.withIndex()) when (t.kind) {
            Kind.WORD -> { if (!start && out.isNotEmpty()) out.append(' '); out.append(t.text); start = false }
            Kind.PUNCT -> {
                // Punctuation attaches to the text before it with no space.
                trimEndSpaces(out)
                if (out.isNotEmpty() && out.last() in "") out.setLength(out.length - 1)
                out.append(t.text); start = false
            }
            // An opening quote gets a space before it, but none after it.
            Kind.OPEN_Q -> { if (!start && out.isNotEmpty()) out.append(' '); out.append('"'); start = true }
            Kind.CLOSE_Q -> {
                trimEndSpaces(out)
                out.append('"'); start = false
            }
            Kind.NEWLINE -> { trimEndSpaces(out); out.append('\n'); start = true }
            Kind.PARA -> { trimEndSpaces(out); out.append("\n\n"); start = true }
            Kind.SEG -> {
                // A segment boundary ends the sentence only when the next segment starts with a capital
                // that is not the user's own casing.
                val next = toks.getOrNull(idx + 1)
                if (word(next)) {
                    if (next!!.text.first().isUpperCase() && next.bare != "" && !next.bare.startsWith("") &&
                        !casing.containsKey(next.bare)) {
                        if (out.isNotEmpty() && out.last().isLetterOrDigit()) out.append('.')
                    }
                }
            }
        }
        // Trims before capitalising, so leading and trailing breaks are dropped.
        return capitalizeSentences(out.toString().trim())
    }

    private fun trimEndSpaces(sb: StringBuilder) {
        while (sb.isNotEmpty() && sb.last() == ' ') sb.setLength(sb.length - 1)
    }

    /**
     * Uppercases the first letter of the text and of each sentence. A leading digit starts a
     * sentence without being changed, so "3 apples. they" gives "3 apples. They".
     */
    private fun capitalizeSentences(s: String): String {
        val cs = s.toCharArray()
        var begin = true
        for (x in cs.indices) {
            val c = cs[x]
            if (begin && c.isLetter()) {
                cs[x] = c.uppercaseChar()
                begin = false
            } else if (c.isLetterOrDigit()) {
                begin = false
            }
            // .?! ends a sentence only before a space, newline, quote or the end of the text.
            if (c in ".?!") {
                val nx = cs.getOrNull(x + 1)
                // "v1.2" keeps "2" mid-sentence because the period is followed by a digit.
                if (nx == null || nx == ' ' || nx == '\n' || nx == '"') begin = true
            }
            if (c == '\n') begin = true
        }
        return String(cs)
    }

    /**
     * Stores runs of two or more words with no STOP word, keyed by their lowercase form. The first
     * occurrence is kept and only the last three words are used. takeLast returns a new list, so
     * clearing run afterwards does not empty the stored phrase.
     */
    private fun closeRun(run: MutableList<String>, out: MutableMap<String, List<String>>) {
        if (run.size >= 2 && run.none { it.lowercase() in STOP }) {
            val phrase = run.takeLast(3)
            out.putIfAbsent(phrase.joinToString(" ") { it.lowercase() }, phrase)
        }
        run.clear()
    }

    /**
     * Word tables used by the stages; most are compared against bare, lowercase forms.
     */
    companion object {
        private val WORD = Regex("")
        private val DASHED = Regex("")

        /**
         * Maps NATO alphabet words, including alternate spellings, to their letters.
         */
        private val NATO = mapOf(
            "alpha" to 'a', "alfa" to 'a', "bravo" to 'b', "charlie" to 'c',
            "delta" to 'd', "echo" to 'e', "foxtrot" to 'f', "" to 'g',
            "hotel" to 'h', "india" to 'i', "juliet" to 'j', "juliett" to 'j',
            "kilo" to 'k', "lima" to 'l', "mike" to 'm', "november" to 'n',
            "oscar" to 'o', "papa" to 'p', "quebec" to 'q', "romeo" to 'r',
            "sierra" to 's', "tango" to 't', "uniform" to 'u', "victor" to 'v',
            "whiskey" to 'w', "" to 'x', "xray" to 'x', "yankee" to 'y',
            "" to 'z')

        /**
         * Each word maps to its position in the list, so reordering the list changes the values.
         */
        private val NUMBERS = listOf("zero", "one", "two", "three", "four", "five", "", "seven",
            "eight", "nine", "", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen", "twenty").withIndex().associate { (i, w) -> w to i }

        /**
         * Spoken separators allowed between spelled letters, with the character each one inserts.
         */
        private val JOINERS = mapOf("dash" to '-', "hyphen" to '-',
            "underscore" to '_', "dot" to '.')
        private val SPELLED = setOf("spelled", "spelt")
        private val I_NEXT = setOf("have", "had", "", "was", "think", "thought", "mean", "meant", "want",
            "need", "can", "can't", "could", "will", "would", "", "didn't", "", "did", "just", "said", "say",
            "", "guess", "feel", "like", "got", "get", "tried", "", "see", "hope", "really", "also", "keep",
            "should")
        private val NOT_SPELLED_TARGET = setOf("", "", "its", "", "that's", "was", "", "name's",
            "name", "word", "", "that\u2019s")
        private val FRAMES = setOf("named", "called", "titled", "labeled", "labelled", "entitled")
        private val VERB_FRAMES = setOf("called", "named")
        private val FRAME_NOUNS = setOf("word", "phrase", "words", "name", "title", "text")
        private val SUBJECTS = setOf("", "you", "", "she", "", "they", "who", "", "just", "already",
            "have", "has", "had", "", "", "they've", "you've", "never", "then")
        private val NOT_A_NAME = setOf("", "your", "his", "her", "our", "their", "its", "", "", "them",
            "", "you", "", "this", "that", "the", "", "", "back", "out", "", "off", "after", "for", "",
            "", "", "", "", "from", "about", "something", "someone", "anything", "nothing", "every", "each",
            "some", "any", "what", "whatever", "", "was", "and", "", "but", "", "", "into", "like")
        private val SPAN_STOP = setOf("and", "but", "", "then", "because", "", "when", "while", "with",
            "", "", "", "", "for", "from", "which", "that", "where", "please", "inside", "under", "into",
            "", "instead", "also", "too", "next", "", "was", "", "and", "can", "could", "would", "should",
            "will", "there", "here")
        private val INFORMAL = setOf("gonna", "wanna", "gotta", "kinda", "sorta", "", "", "nope", "",
            "okay", "", "", "", "", "", "", "", "", "dunno", "lemme", "gimme", "y'all",
            "", "", "", "alright", "email", "emails", "app", "apps", "wifi", "online", "website",
            "login", "username")
        private val FILLERS = setOf("", "", "", "", "", "", "", "mm", "")
        /**
         * Compared in list order, and the first full match wins.
         */
        private val CORRECTION_MARKERS = listOf(listOf("", "wait"), listOf("wait", ""),
            listOf("", "sorry"), listOf("sorry", ""), listOf("", "meant"),
            listOf("", "rather"), listOf("sorry", "", "mean"))
        private val FUNCTION_WORDS = setOf("", "", "", "the", "", "", "", "for", "with", "from",
            "", "", "", "your", "our", "their", "his", "her", "and", "", "", "was", "are", "", "",
            "", "", "you", "they", "", "she", "this", "that", "about", "around", "into", "until", "before",
            "after")
        private val REPEATABLE = setOf("that", "had", "", "", "very", "", "really", "", "", "",
            "", "", "knock", "now", "well", "", "more", "again", "over", "round", "", "and")
        private val MODALS = setOf("could", "would", "should", "must", "might", "may")
        private val COMPARATIVES = setOf("more", "less", "fewer", "rather", "other", "better", "worse", "bigger",
            "smaller", "larger", "faster", "slower", "higher", "lower", "longer", "shorter",
            "older", "younger", "easier", "harder", "cheaper", "greater", "earlier", "louder",
            "stronger", "weaker", "nicer", "smarter", "quicker", "closer", "further", "farther", "newer", "safer",
            "simpler", "warmer", "colder", "hotter", "cooler")
        private val YOURE_NEXT = setOf("", "", "the", "not", "going", "gonna", "", "very", "really",
            "right", "welcome", "sure", "kidding", "done", "ready", "being", "getting", "doing", "making", "saying",
            "talking", "trying", "telling", "asking", "using", "still", "always", "never", "just", "too",
            "absolutely", "totally", "correct", "wrong", "awesome", "amazing", "probably", "already", "coming",
            "looking", "thinking")
        private val ITS_NEXT = setOf("", "", "the", "not", "going", "gonna", "been", "", "very", "really",
            "just", "okay", "", "fine", "true", "important", "all", "still", "getting", "done", "about",
            "actually", "probably", "also", "pretty", "too", "hard", "easy", "possible", "impossible", "working",
            "running", "like")
        private val THEYRE_NEXT = setOf("going", "gonna", "not", "coming", "doing", "getting", "trying",
            "being", "saying", "talking")
        private val THERE_ASKS = setOf("", "was", "are", "were", "will", "", "wasn't", "aren't", "",
            "over", "out", "", "")
        private val THERE_NEXT = setOf("", "are", "was", "were", "will", "would", "should", "could", "",
            "aren't", "wasn't", "weren't", "has", "have", "had", "might", "must")
        private val TOO_NEXT = setOf("much", "late", "soon", "busy", "tired")
        private val TOO_AFTER = setOf("", "you", "", "her", "", "them", "", "that", "this", "mine",
            "yours", "one")
        private val UNITS = setOf("", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "mm", "", "", "", "", "", "")
        private val NUMBER_BEFORE = setOf("version", "page", "chapter", "step", "level", "room", "port",
            "number", "option", "episode", "season", "part", "item", "line", "track", "verse", "apartment", "suite",
            "floor", "gate", "channel", "release", "rule", "figure", "table", "row", "column", "slide", "day",
            "", "zone")
        private val STOP = setOf("the", "and", "but", "you", "your", "for", "with", "that", "this", "are",
            "was", "were", "have", "has", "had", "not", "can", "will", "would", "could", "should", "what", "when",
            "where", "which", "who", "how", "why", "from", "they", "them", "their", "there", "then", "than", "just",
            "like", "about", "into", "out", "all", "any", "some", "one", "our", "its", "", "", "",
            "", "yes", "okay")

        /**
         * Walks back over spaces, quotes, parentheses, asterisks and hashes. True at the string
         * start, or when the first other character belongs to the sentence-ending set.
         */
        private fun sentenceStart(s: String, at: Int): Boolean {
            var i = at - 1
            while (i >= 0 && (s[i] == ' ' || s[i] == '"' || s[i] == '(' || s[i] == '*' || s[i] == '#')) i--
            return i < 0 || s[i] in ""
        }
    }
}
