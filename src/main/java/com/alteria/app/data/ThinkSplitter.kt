package com.alteria.app.data

/** Splits a reply into the reasoning inside <think>…</think> and the answer outside it. */
object ThinkSplitter {
    data class Split(val thinking: String, val answer: String)

    private const val OPEN = "<think>"
    private const val CLOSE = "</think>"

    /** An unclosed <think> is still thinking: all after it is reasoning, and the answer so far is what came before. */
    fun split(s: String): Split {
        val thinking = StringBuilder()
        val answer = StringBuilder()
        var rest = s
        while (true) {
            val open = rest.indexOf(OPEN)
            if (open < 0) { answer.append(rest); break }
            answer.append(rest, 0, open)
            val close = rest.indexOf(CLOSE, open)
            if (close < 0) { thinking.append(rest.substring(open + OPEN.length)); break }
            thinking.append(rest, open + OPEN.length, close)
            rest = rest.substring(close + CLOSE.length)
        }
        return Split(thinking.toString().trim(), answer.toString().trim())
    }
}
