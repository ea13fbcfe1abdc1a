package com.alteria.app.data

import com.alteria.app.net.ApiMessage

object ContextPlanner {

    // Share of the window at which the history needs compressing.
    const val COMPRESS_AT = 0.85
    const val IMAGE_TOKENS = 1100
    // Smallest share of the window a fold has to save.
    const val MIN_GAIN = 0.08
    // Share of the window kept verbatim after compression.
    const val TARGET = 0.4

    @Volatile var charsPerToken = 3.5
        private set

    fun calibrate(sentChars: Int, promptTokens: Int) {
        // Prompts under 300 tokens leave the estimate unchanged.
        if (promptTokens < 300 || sentChars <= 0) return
        val observed = (sentChars.toDouble() / promptTokens.toDouble()).coerceIn(2.5, 5.0)
        // Moving average weighted 0.6 old and 0.4 new: at 3.5 with 4.0 observed, the estimate
        // becomes 3.7.
        charsPerToken = (charsPerToken * 0.6 + observed * 0.4).coerceIn(2.5, 5.0)
    }

    internal fun resetCalibration(chars: Double = 3.5) { charsPerToken = chars }

    /**
     * Adds 4 per text: 35 chars at 3.5 chars per token gives 10 + 4 = 14.
     */
    fun tokens(text: String): Int = (text.length / charsPerToken).toInt() + 4
    fun tokensForChars(chars: Int): Int = (chars / charsPerToken).toInt()
    fun charsFor(tokens: Int) = (tokens * charsPerToken).toInt()

    // Tokens to keep free for the model's reply. Scales with the window, capped at 6144.
    fun replyReserve(limit: Int) = (limit * 0.15).toInt().coerceAtMost(6144)

    /** Largest character count a doc may occupy and still be sent inline whole — a
     *  quarter of the window. */
    fun inlineDocChars(limit: Int) = charsFor((limit * 0.25).toInt())

    /** Character budget for a doc preview: 5% of the window, at most 8000 chars. */
    fun previewChars(limit: Int) = charsFor((limit * 0.05).toInt()).coerceAtMost(8000)

    /** Character budget for a single doc read: 12% of the window. */
    fun readChars(limit: Int) = charsFor((limit * 0.12).toInt())

    // Cap on extracted doc text: 45% of the window.
    fun docCharBudget(limit: Int) = charsFor((limit * 0.45).toInt())

    /**
     * With limit 8000 the reserve is 1200, so compression starts above 5600 prompt tokens.
     */
    fun needsCompression(promptTokens: Int, limit: Int) =
        promptTokens + replyReserve(limit) > limit * 0.85

    // Index from which messages are kept verbatim: walks back from the newest until the
    // budget is used up, then snaps to a user message.
    fun keepFrom(messages: List<Message>, msgTokens: List<Int>,
                 from: Int, fixedTokens: Int, limit: Int): Int {
        val budget = (limit * 0.4).toInt() - fixedTokens
        var keepFrom = messages.lastIndex
        var acc = 0
        for (i in messages.lastIndex downTo from) {
            acc += msgTokens[i]
            // The newest message is always kept, even when it alone exceeds the budget. A negative
            // budget keeps just that one.
            if (acc > budget && i < messages.lastIndex) break
            keepFrom = i
        }
        var cut = keepFrom
        // Snap forward to a user message first. If there is none after, fall back to the nearest
        // one before. Expects a non-empty list.
        while (cut < messages.lastIndex && messages[cut].role != Role.USER) cut++
        if (messages[cut].role != Role.USER) {
            cut = keepFrom
            while (cut > from && messages[cut].role != Role.USER) cut--
        }
        return cut.coerceIn(from, messages.lastIndex)
    }

    // Folding is only worth it when it saves at least 8% of the window.
    fun worthFolding(msgTokens: List<Int>, from: Int, keep: Int, limit: Int) =
        keep > from && msgTokens.subList(from, keep).sum() >= (limit * 0.08)

    /** Packs messages [from, until) into contiguous chunks of at most ~45% of the window
     *  each; a single oversized message is counted at that cap. */
    fun chunks(msgTokens: List<Int>, from: Int, until: Int, limit: Int): List<IntRange> {
        val budget = (limit * 0.45).toInt()
        val out = mutableListOf<IntRange>()
        var start = from; var acc = 0
        for (i in from until until) {
            val t = msgTokens[i].coerceAtMost(budget)
            // The i > start check keeps every chunk non-empty. A message capped at the budget
            // fills a whole chunk by itself.
            if (acc + t > budget && i > start) {
                out += start until i; start = i; acc = 0
            }
            acc += t
        }
        if (start < until) out += start until until
        return out
    }

    /** When the message list is over budget, shortens the oldest long tool results,
     *  front to back, until it fits. Returns how many were trimmed. */
    fun trimToolResults(msgs: MutableList<ApiMessage>, limit: Int): Int {
        val budget = (limit * 0.85).toInt() - replyReserve(limit)
        var trimmed = 0
        for (i in msgs.indices) {
            // The total is estimated again after every trim, so trimming stops as soon as the list
            // fits.
            if (estimateTotal(msgs) <= budget) break
            val m = msgs[i]
            if (m.role != "tool" || m.content.length <= 600) continue
            msgs[i] = m.copy(content = m.content.take(400) +
                "\n[… older tool result trimmed to save context; search or read again if needed]")
            trimmed++
        }
        return trimmed
    }

    private fun ApiMessage.charCost() = tokens(content) + images.size * IMAGE_TOKENS
    private fun estimateTotal(list: List<ApiMessage>) = list.sumOf { it.charCost() }
}
