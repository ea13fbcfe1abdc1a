package com.alteria.app.data

/** Tool-call markup that some models write into their text, and its removal for display. */
object ToolCallText {
    private val CALL = Regex("<tool_call>.*?(</tool_call>|$)", RegexOption.DOT_MATCHES_ALL)

    fun strip(s: String): String = s.replace(CALL, "").trim()
}
