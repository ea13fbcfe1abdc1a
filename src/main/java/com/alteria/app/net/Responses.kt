package com.alteria.app.net

import com.alteria.app.data.Account
import com.alteria.app.data.Provider
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Usage
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/** Client for the OpenAI Responses API. */
object Responses {

    suspend fun chat(
        account: Account,
        model: RemoteModel,
        messages: List<ApiMessage>,
        tools: List<ToolSpec>,
        onDelta: (content: String, reasoning: String) -> Unit,
        post: suspend (body: String, onLine: (String) -> Unit) -> Unit,
    ): ChatResult {
        var sendReasoning = reasons(model.id)
        var sendSearch = SearchOrder.native(Provider.OPENAI) &&
            tools.any { it.name == "web_search" }
        // Each retry clears one flag, so this loop makes at most three attempts. Anything other
        // than a 400 naming a feature that is still on is rethrown.
        while (true) {
            try {
                return once(model, messages, tools, sendReasoning, sendSearch, onDelta, post)
            } catch (e: ProviderException) {
                val m = (e.message ?: "").lowercase()
                if (e.status != 400) throw e
                // On a 400 that names web search or reasoning, retry without it, one at a time.
                when {
                    // Search is dropped before reasoning. If a message names both, a second 400 is
                    // needed to drop reasoning too.
                    sendSearch && "web_search" in m -> sendSearch = false
                    sendReasoning && "reasoning" in m -> sendReasoning = false
                    else -> throw e
                }
            }
        }
    }

    private suspend fun once(
        model: RemoteModel,
        messages: List<ApiMessage>,
        tools: List<ToolSpec>,
        reasons: Boolean,
        search: Boolean,
        onDelta: (String, String) -> Unit,
        post: suspend (String, (String) -> Unit) -> Unit,
    ): ChatResult {
        val output = JSONArray()
        val calls = mutableListOf<ToolCall>()
        val sources = mutableListOf<ServerStep>()
        var usage = Usage()
        var uIn: Int? = null
        var uOut: Int? = null
        var incomplete: String? = null

        fun handle(line: String) {
            // Only SSE data lines carry events. Event names, comments and blank lines are ignored.
            if (!line.startsWith("data:")) return
            // A data payload that is not a JSON object is skipped rather than failing the stream.
            val o = runCatching { JSONObject(line.removePrefix("data:").trim()) }
                .getOrNull() ?: return
            when (o.optString("type")) {
                "response.output_text.delta" -> onDelta(o.optString("delta"), "")
                "response.reasoning_summary_text.delta" -> onDelta("", o.optString("delta"))
                // Each summary part after the first is set off by a blank line.
                "response.reasoning_summary_part.added" -> {
                    // The first part (index 0) gets no separator.
                    if (o.optInt("summary_index") > 0) onDelta("", "\n\n")
                }
                // The output items arrive whole and finished; deltas carry only the text.
                "response.output_item.done" -> {
                    val it = o.optJSONObject("item") ?: return
                    output.put(it)
                    if (it.optString("type") == "web_search_call") sources += searchStep(it)
                    if (it.optString("type") == "function_call") {
                        // Prefer `call_id`; fall back to the item id when it is missing.
                        val callId = it.optString("call_id").ifEmpty { it.optString("id") }
                        // Blank arguments become "{}" so the call still carries a JSON object.
                        calls += ToolCall(callId, it.optString("name"),
                            it.optString("arguments").ifBlank { "{}" })
                    }
                }
                "response.completed", "response.incomplete" -> {
                    val r = o.optJSONObject("response") ?: return
                    r.optJSONObject("usage")?.let { u ->
                        val cached = u.optJSONObject("input_tokens_details")
                            ?.optLong("cached_tokens") ?: 0L
                        // uIn and uOut keep the raw totals, cached tokens included, and stay null
                        // if no usage arrives. Usage.input excludes the cache: 1200 input with
                        // 1000 cached gives input 200 and cacheRead 1000.
                        uIn = u.optInt("input_tokens")
                        uOut = u.optInt("output_tokens")
                        usage = Usage(
                            input = u.optLong("input_tokens") - cached,
                            cachedRead = cached,
                            output = u.optLong("output_tokens"),
                        )
                    }
                    // This is overwritten on every completed or incomplete event. A missing
                    // `reason` yields "", which maps to no stop note below.
                    incomplete = r.optJSONObject("incomplete_details")?.optString("reason")
                }
                "response.failed" -> {
                    val msg = o.optJSONObject("response")
                        ?.optJSONObject("error")?.optString("message")?.ifBlank { null }
                    throw ProviderException("OpenAI couldn't finish this reply: " + (msg ?: "no reason given"))
                }
                // Refusal text is shown as reply content.
                "response.refusal.delta" -> onDelta(o.optString("delta"), "")
                "error" -> throw ProviderException(
                    "OpenAI error: " + o.optString("message", line))
            }
        }

        post(request(model.id, messages, tools, reasons, search).toString(), ::handle)

        // The count includes every web_search_call item, failed ones and page reads among them,
        // since sources holds them all.
        usage = usage.copy(webSearches = sources.size.toLong())
        // Null when the stream delivered no finished output items.
        val raw = if (output.length() > 0) output else null
        // Known incomplete reasons become a note for the user.
        val stopped = when (incomplete) {
            "max_output_tokens" -> "The reply hit the model's length limit and was cut short."
            "content_filter" -> "OpenAI stopped this reply with its content filter."
            else -> null
        }
        return ChatResult(calls, uIn, uOut, usage,
            native = raw, stopNote = stopped, serverSteps = sources)
    }

    /** Turns a finished web-search item into a step: a page read names its host, a search
     *  names its queries and lists its sources. */
    private fun searchStep(action: JSONObject): ServerStep {
        val a = action.optJSONObject("action") ?: JSONObject()
        // Only a `failed` status counts as unsuccessful.
        val ok = action.optString("status") != "failed"
        if (a.optString("type") == "open_page" || a.optString("type") == "find_in_page") {
            val url = a.optString("url")
            // A relative, empty or unparsable URL has no host, and the raw URL is shown instead.
            val host = runCatching { URI(url).host }.getOrDefault(null) ?: url
            return ServerStep("fetch_page",
                if (host.isBlank()) "Read a page" else "Read $host",
                ok, if (url.isBlank()) emptyList() else listOf(url to url))
        }
        // Fall back to the single `query` field when there is no `queries` list.
        val queries = a.optJSONArray("queries")
            ?.let { q -> (0 until q.length()).map { q.optString(it) } }.orEmpty()
        // If neither `queries` nor `query` has any text, the label falls back to "the web".
        val asked = queries.ifEmpty { listOf(a.optString("query")) }
            .filter { it.isNotBlank() }
            .joinToString(", ") { "“$it”" }
        // Up to five distinct http(s) sources, each labelled by its host.
        val cited = a.optJSONArray("sources")?.let { s ->
            (0 until s.length()).mapNotNull { s.optJSONObject(it)?.optString("url")
                ?.takeIf { u -> u.startsWith("http") } }
        }.orEmpty().distinct().take(5).map { (runCatching { java.net.URI(it).host }.getOrNull() ?: it) to it }
        return ServerStep("web_search",
            "Searched " + asked.ifEmpty { "the web" }, ok, cited)
    }

    internal fun request(
        modelId: String,
        messages: List<ApiMessage>,
        tools: List<ToolSpec>,
        reasons: Boolean,
        search: Boolean = false,
    ): JSONObject {
        // Nothing is stored server-side; the whole conversation goes in every request.
        val body = JSONObject()
            .put("model", modelId)
            .put("stream", true)
            .put("store", false)
            .put("input", input(messages))
        if (tools.isNotEmpty()) body.put("tools", JSONArray().apply {
            // With search off, web_search is sent as an ordinary function tool. Its calls then
            // come back as function_call items for the app to run.
            for (t in tools) if (search && t.name == "web_search") {
                // The built-in search tool takes no function parameters.
                put(JSONObject().put("type", "web_search"))
            } else put(JSONObject()
                .put("type", "function")
                .put("name", t.name)
                .put("description", t.description)
                .put("parameters", t.parameters)
                .put("strict", false))
        })
        // Reasoning models get a summary and their encrypted reasoning back; searches their sources.
        val include = JSONArray()
        if (reasons) {
            body.put("reasoning", JSONObject().put("summary", "auto"))
            include.put("reasoning.encrypted_content")
        }
        if (search) {
            include.put("web_search_call.action.sources")
        }
        // `include` is sent only when reasoning or search asked for something.
        if (include.length() > 0) body.put("include", include)
        return body
    }

    /**
     * Whether [id] names a reasoning model: the o-series, or gpt-5 and later, but never
     * a `-chat` variant.
     */
    internal fun reasons(id: String): Boolean {
        val m = id.lowercase()
        // This check runs first, so "gpt-5-chat-latest" is not a reasoning model despite its major
        // version.
        if ("-chat" in m) return false
        // The whole id must match, starting with "o" and a digit. "o3-mini" matches; "gpt-4o" does
        // not.
        if (Regex("o\\d.*").matches(m)) return true
        // "gpt-5-mini" gives 5 and "gpt-4.1" gives 4. Ids without a leading "gpt-<digits>" are not
        // reasoning models.
        val major = Regex("^gpt-(\\d+)").find(m)?.groupValues?.get(1)?.toInt() ?: return false
        return major >= 5
    }

    internal fun input(messages: List<ApiMessage>): JSONArray {
        val arr = JSONArray()
        for (m in messages) {
            val native = m.native
            // Replayed items are put back unchanged, so every element must be a JSON object.
            // getJSONObject throws otherwise.
            if (m.role == "assistant" && native is JSONArray) {
                // A stored turn is replayed as the raw output items it arrived as.
                for (i in 0 until native.length()) arr.put(native.getJSONObject(i))
                continue
            }
            when (m.role) {
                // An assistant turn is flattened: text, then the calls it wanted (they
                // pair with their results below, by id).
                "assistant" -> {
                    // A turn with only tool calls adds no message item, just the function_call
                    // items.
                    if (m.content.isNotEmpty())
                        arr.put(JSONObject().put("role", "assistant").put("content", m.content))
                    for (c in m.toolCalls) arr.put(JSONObject()
                        .put("type", "function_call")
                        .put("call_id", c.id)
                        .put("name", c.name)
                        .put("arguments", c.arguments))
                }
                "tool" -> arr.put(JSONObject()
                    .put("type", "function_call_output")
                    .put("call_id", m.toolCallId)
                    .put("output", when {
                        // A result with images goes as a text part followed by image parts.
                        m.images.isNotEmpty() -> JSONArray().apply {
                            // The text part is sent even when the content is empty.
                            put(JSONObject().put("type", "input_text").put("text", m.content))
                            for (b in m.images) put(image(b))
                        }
                        else -> m.content
                    }))
                else -> arr.put(JSONObject()
                    .put("role", m.role)
                    .put("content", if (m.images.isEmpty()) m.content else JSONArray().apply {
                        put(JSONObject().put("type", "input_text").put("text", m.content))
                        for (img in m.images) put(image(img))
                    }))
            }
        }
        return arr
    }

    private fun image(b64: String) = JSONObject()
        .put("type", "input_image")
        .put("image_url", "data:${Backends.sniffMime(b64)};base64,$b64")
}
