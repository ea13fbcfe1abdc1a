package com.alteria.app.agent

/**
 * Turns interactive-shell output into the text the model reads and the
 * card shows. A PTY does not speak plain text: output lines end
 * carriage-return-newline, progress bars rewrite themselves in place over
 * carriage returns and backspaces, and colours and cursor moves arrive as
 * escape sequences.
 *
 * The cleaning is deliberately modest: strip the escape coding, and keep
 * only what an ordinary display would show of each overwritten line.
 */
object TerminalText {

    /** Strip the terminal escape coding from [s]. */
    fun stripEscapes(s: String): String = s
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .replace("", "")

    /**
     * What one run of a command in a terminal produced: the raw bytes
     * between the echoed command and the last [marker], cleaned.
     */
    fun commandOutput(raw: ByteArray, typed: String, promptStart: String, marker: String): String {
        val text = String(raw)
        val end = text.lastIndexOf(marker).let { if (it < 0) text.length else it }
        // Cut before the last prompt that starts ahead of the marker, if there is one.
        val nextPrompt = text.lastIndexOf(promptStart, end)
        val body = stripEscapes(text.substring(0, if (nextPrompt >= 0) nextPrompt else end))
        val cut = afterEcho(body, typed) ?: body.indexOf('\n').let {
            if (it < 0) body.length else it + 1
        }
        return plain(body.substring(cut))
    }

    /**
     * Where the command's own echo ends - the start of the line after it -
     * or null when the capture does not contain the echo.
     *
     * Line breaks inside the echo are skipped, and a continuation line may
     * start with the shell's `> `.
     */
    fun afterEcho(body: String, typed: String): Int? {
        var at = 0
        for (c in typed) {
            if (c == '\n') {
                // A typed newline: the echo goes on after the next line feed,
                // behind an optional continuation prompt.
                val nl = body.indexOf('\n', at)
                if (nl < 0) return null
                at = nl + 1
                if (body.startsWith("> ", at)) at += 2
                continue
            }
            var i = at
            while (i < body.length && (body[i] == '\r' || body[i] == '\n')) i++
            // A space followed by a carriage return is a redraw artefact,
            // not part of the command, unless the command has a space here.
            if (i + 1 < body.length && body[i] == ' ' &&
                body[i + 1] == '\r' && c != ' ') {
                i += 2
                while (i < body.length && (body[i] == '\r' || body[i] == '\n')) i++
            }
            if (i >= body.length || body[i] != c) return null
            at = i + 1
        }
        val nl = body.indexOf('\n', at)
        return if (nl < 0) body.length else nl + 1
    }

    /** The last [lines] lines of [text], at most [chars] characters of them. */
    fun tail(text: String, lines: Int, chars: Int): String =
            text.trimEnd().lines().takeLast(lines).joinToString("\n").takeLast(chars)

    /** Text longer than [max] is cut in the middle; the head and the tail are kept
     * (errors and counts live at the ends), with a note of how much was left out. */
    fun forModel(text: String, max: Int = 8_000): String {
        if (text.length <= max) return text
        val head = text.take(max / 4)
        val tail = text.takeLast(max - head.length)
        return head + "" + (text.length - head.length - tail.length) + " characters left out] \u2026\n" + tail
    }

    /**
     * Reduce a PTY capture to what a transcript shows: carriage-return
     * progress collapsed to its final state, trailing spaces dropped.
     */
    fun plain(raw: ByteArray): String = plain(String(raw))

    fun plain(s: String): String {
        val stripped = stripEscapes(s)
        val lines = stripped.replace("\r\n", "\n").split(*charArrayOf())
            .map {
                val afterCr = it.substringAfterLast('\r')
                // Backspaces overwrite too, and a terminal draws exactly the final state.
                if ('\b' in afterCr) afterCr.fold(StringBuilder()) { b, c ->
                    if (c == '\b') { if (b.isNotEmpty()) b.setLength(b.length - 1); b }
                    else b.append(c)
                }.toString() else afterCr
            }
            .map { it.trimEnd() }
        return lines.joinToString("\n", postfix = "\n").trimEnd(*charArrayOf())
    }
}
