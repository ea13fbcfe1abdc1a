package com.alteria.app.net

/**
 * One message of a request, whatever the wire: role is "system", "user", "assistant" or "tool".
 * [images] are base64; [native] is an assistant turn as its provider returned it, replayed as is.
 */
data class ApiMessage(
    val role: String,
    val content: String,
    val images: List<String> = emptyList(),
    val toolCalls: List<ToolCall> = emptyList(),
    val toolCallId: String? = null,
    val toolName: String? = null,
    val native: Any? = null,
)

/** The name the helper prompts use for a request message. */
typealias ChatTurn = ApiMessage

/** A function call the model asked for; [arguments] is JSON text, [extra] provider data sent back with it. */
data class ToolCall(val id: String, val name: String, val arguments: String, val extra: String? = null)

/** A function the model may call, with its JSON schema. */
data class ToolSpec(val name: String, val description: String, val parameters: org.json.JSONObject) {
    /** The Chat Completions form. */
    fun toJson(): org.json.JSONObject = org.json.JSONObject().put("type", "function").put(
        "function",
        org.json.JSONObject().put("name", name).put("description", description).put("parameters", parameters),
    )
}

/** A search or page read that the provider ran on its side, for display: (title, url) results. */
data class ServerStep(
    val tool: String,
    val label: String,
    val success: Boolean = true,
    val results: List<Pair<String, String>> = emptyList(),
)

/** What one streamed reply left besides its text. */
data class ChatResult(
    val toolCalls: List<ToolCall>,
    val promptTokens: Int?,
    val completionTokens: Int?,
    val usage: com.alteria.app.data.Usage,
    val native: Any? = null,
    val stopNote: String? = null,
    val serverSteps: List<ServerStep> = emptyList(),
    val paused: Boolean = false,
)
