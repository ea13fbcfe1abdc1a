/*
 * Runs one chat turn against Gemini's interactions endpoint and turns the streamed server events
 * into a ChatResult. chat retries a failed request with fewer features. once builds the request
 * body and hands it to the caller's post function with a per-line callback. That callback fills a
 * sorted map of step objects and usage counters, which are read only after post returns. The
 * finished steps yield tool calls, a billed search count, source lists and a native array, and
 * input later replays that array verbatim on the next turn.
 */
package com.alteria.app.net

import com.alteria.app.data.Account
import com.alteria.app.data.Provider
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Usage
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Gemini through the Interactions API.
 *
 * Streamed steps accumulate as plain JSON objects, exactly as the service returned them, so they
 * can be replayed verbatim on the next turn (thought signatures included).
 */
object Gemini {

    /** Drops a trailing `/openai` from the base URL before appending `/interactions`. */
    internal fun endpoint(baseUrl: String): String {
        // Trailing slashes go before the suffix check, so "host/v1beta/openai/" becomes
        // "host/v1beta" and then "host/v1beta/interactions".
        val base = baseUrl.trimEnd('/').removeSuffix("/openai")
        return "$base/interactions"
    }

    suspend fun chat(
        account: Account,
        model: RemoteModel,
        messages: List<ApiMessage>,
        tools: List<ToolSpec>,
        onDelta: (String, String) -> Unit,
        post: suspend (String, (String) -> Unit) -> Unit,
    ): ChatResult {
        // Both flags only ever flip from true to false, and each retry needs a flag still true, so
        // there are at most three attempts before a result or a rethrow.
        var summaries = true
        // Server-side web tools only when native search is selected for Google and web_search is offered.
        var search = SearchOrder.native(Provider.GOOGLE) && tools.any { it.name == "web_search" }
        while (true) {
            try {
                return once(model, messages, tools, summaries, search, onDelta, post)
            } catch (e: ProviderException) {
                // Non-400 failures propagate. A 400 naming a flag drops that flag and retries.
                val msg = e.message.orEmpty().lowercase()
                if (e.status != 400) throw e
                when {
                    // Search is tested first, so a 400 message naming both grounding and thinking
                    // drops search on the first retry and summaries only if a later 400 still
                    // names thinking.
                    search && ("google_search" in msg || "url_context" in msg || "grounding" in msg) -> search = false
                    summaries && "thinking" in msg -> summaries = false
                    else -> throw e
                }
            }
        }
    }

    /**
     * The step object is mutated in place as deltas arrive and is later replayed. args gathers
     * arguments_delta fragments, which are parsed only at step.stop because each fragment alone is
     * not valid JSON.
     */
    private class Building(val step: JSONObject) { val args = StringBuilder() }

    private suspend fun once(
        model: RemoteModel,
        messages: List<ApiMessage>,
        tools: List<ToolSpec>,
        summaries: Boolean,
        search: Boolean,
        onDelta: (String, String) -> Unit,
        post: suspend (String, (String) -> Unit) -> Unit,
    ): ChatResult {
        val body = request(model.id, messages, tools, summaries, search)
        // Keyed by the event's step index and sorted, so the steps array and tool calls follow
        // index order whatever order the events arrived in.
        val building = sortedMapOf<Int, Building>()
        var usage = Usage()
        // These stay null when no usage arrives; each later usage object overwrites them, so the
        // last one seen wins.
        var tin: Int? = null
        var tout: Int? = null
        var status: String? = null

        post(body.toString()) { sse ->
            if (!sse.startsWith("data:")) return@post
            // Lines without the data: prefix or with unparsable JSON are skipped without error.
            val evt = runCatching { JSONObject(sse.removePrefix("data:").trim()) }.getOrNull() ?: return@post
            when (evt.optString("event_type")) {
                "step.start" -> {
                    val step = evt.optJSONObject("step") ?: return@post
                    // A second step.start with the same index replaces the earlier Building,
                    // discarding its collected text and argument fragments.
                    building[evt.optInt("index")] = Building(step)
                    // A start event may already carry content. It is forwarded with reply text as
                    // the first onDelta argument and thinking text as the second.
                    when (step.optString("type")) {
                        "model_output" -> onDelta(texts(step.optJSONArray("content")), "")
                        "thought" -> onDelta("", texts(step.optJSONArray("summary")))
                    }
                }
                "step.delta" -> {
                    // Deltas for an index that never started are dropped.
                    val b = building[evt.optInt("index")] ?: return@post
                    val d = evt.optJSONObject("delta") ?: return@post
                    when (d.optString("type")) {
                        "text" -> {
                            val t = d.optString("text")
                            // Text is stored in the step for replay and also streamed to the
                            // caller.
                            appendText(b.step, "content", t)
                            onDelta(t, "")
                        }
                        "thought_signature" -> b.step.put("signature", d.optString("signature"))
                        "thought_summary" -> {
                            val c = d.optJSONObject("content") ?: return@post
                            val summary = b.step.optJSONArray("summary") ?: JSONArray().also { b.step.put("summary", it) }
                            summary.put(c)
                            // The first summary part is sent bare and later parts get a blank-line
                            // prefix, so parts "A" then "B" arrive as "A" and "\n\nB".
                            onDelta("", (if (summary.length() > 1) "\n\n" else "") + c.optString("text"))
                        }
                        "arguments_delta" -> b.args.append(d.optString("arguments"))
                    }
                }
                "step.stop" -> {
                    val b = building[evt.optInt("index")]
                    if (b != null && b.args.isNotEmpty()) {
                        // Fragments that don't join into valid JSON become an empty object. When
                        // no fragments arrived, any arguments from step.start are kept unchanged.
                        b.step.put("arguments", runCatching { JSONObject(b.args.toString()) }.getOrDefault(JSONObject()))
                    }
                    evt.optJSONObject("usage")?.let { u ->
                        usage = usage(u)
                        // optInt yields 0 when the field is absent, so a usage object without
                        // totals reports zero rather than null.
                        tin = u.optInt("total_input_tokens")
                        tout = u.optInt("total_output_tokens")
                    }
                }
                "interaction.status_update", "interaction.completed" -> {
                    val i = evt.optJSONObject("interaction") ?: return@post
                    // A missing or empty status keeps the previous value, so a later update
                    // without a status can't erase "failed" or "incomplete".
                    status = i.optStringOrNull("status") ?: status
                    i.optJSONObject("usage")?.let { u ->
                        usage = usage(u)
                        tin = u.optInt("total_input_tokens")
                        tout = u.optInt("total_output_tokens")
                    }
                }
                // An in-band error must surface, never vanish into an ended stream.
                "error" -> throw ProviderException(
                    "Google error: " + (evt.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } ?: sse.take(200)),
                )
            }
        }

        // A `failed` status is an error; `incomplete` keeps the partial reply with a notice.
        if (status == "failed") throw ProviderException("Google couldn't finish this reply.")

        // Every collected step is kept, including thoughts and signatures, so the next turn can
        // replay them.
        val steps = JSONArray()
        for (b in building.values) steps.put(b.step)
        // Arguments are serialized back to a string; a call without an arguments object gets "{}".
        val toolCalls = building.values.map { it.step }
            .filter { it.optString("type") == "function_call" }
            .map { s ->
                ToolCall(
                    s.optString("id"),
                    s.optString("name"),
                    (s.optJSONObject("arguments") ?: JSONObject()).toString(),
                )
            }
        // native is null when no step was seen, so the message has nothing to replay. stopNote is
        // set only for the incomplete status.
        return ChatResult(
            toolCalls = toolCalls,
            promptTokens = tin,
            completionTokens = tout,
            usage = usage.copy(
                webSearches = searchesBilled(model.id, building.values.map { it.step }),
            ),
            native = steps.takeIf { it.length() > 0 },
            serverSteps = serverSteps(building.values.map { it.step }),
            stopNote = status.takeIf { it == "incomplete" }?.let { "The reply hit the model's length limit and was cut short." },
        )
    }

    /**
     * Gemini 1.x and 2.x models count one billed search per reply; other models count each
     * non-blank query, at least one per search call.
     */
    internal fun searchesBilled(modelId: String, steps: List<JSONObject>): Long {
        val searches = steps.filter { it.optString("type") == "google_search_call" }
        if (searches.isEmpty()) return 0
        // For example, "gemini-2.5-flash" with any number of search steps bills 1. "gemini-3-pro"
        // with one call querying "a" and "b" and another with no queries bills 2 + 1 = 3.
        if ((Regex("gemini-(1|2)\\.").containsMatchIn(modelId.lowercase()))) return 1
        return searches.sumOf { queries(it).size.coerceAtLeast(1) }.toLong()
    }

    private fun queries(call: JSONObject): List<String> {
        val q = call.optJSONObject("arguments")?.optJSONArray("queries")
        // Blank and missing entries are dropped, so a call listing only blank queries counts as
        // one through the coerceAtLeast above.
        return q?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty().filter { it.isNotBlank() }
    }

    private fun serverSteps(steps: List<JSONObject>): List<ServerStep> {
        // Sources are annotation URLs starting with "http", labelled by title or else by URL. They
        // are deduplicated by URL and capped at the first five.
        val sources = steps.filter { it.optString("type") == "model_output" }
            .flatMap { step ->
                val content = step.optJSONArray("content") ?: JSONArray()
                (0 until content.length()).flatMap { i ->
                    val annotations = content.optJSONObject(i)?.optJSONArray("annotations") ?: JSONArray()
                    (0 until annotations.length()).mapNotNull { j ->
                        annotations.optJSONObject(j)?.takeIf { it.optString("url").startsWith("http") }?.let {
                            it.optString("title").ifBlank { it.optString("url") } to it.optString("url")
                        }
                    }
                }
            }.distinctBy { it.second }.take(5)
        // Only the first search step receives the source list; later search steps get empty
        // results so the sources aren't shown twice.
        var sourcesUsed = false
        return steps.mapNotNull { step ->
            when (step.optString("type")) {
                "google_search_call" -> {
                    // Queries ["a", "b"] give the label “a”, “b”; no queries give "the web".
                    val label = queries(step).joinToString(", ") { "“$it”" }.ifEmpty { "the web" }
                    ServerStep("web_search", "Searched $label", results = sources.takeIf { !sourcesUsed }.orEmpty().also { sourcesUsed = true })
                }
                "url_context_call" -> {
                    val urls = step.optJSONObject("arguments")?.optJSONArray("urls")
                        ?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty()
                    // When parsing throws or finds no host, the raw first URL is shown instead.
                    val host = urls.firstOrNull()?.let { runCatching { URI(it).host }.getOrNull() ?: it }
                    ServerStep("fetch_page", if (host == null) "Read a page" else "Read $host", results = urls.map { it to it })
                }
                else -> null
            }
        }
    }

    /** Thoughts count as output; cached input is reported separately and must never be double-counted. */
    private fun usage(u: JSONObject): Usage {
        // Input 1000, cached 300, output 200 and thought 50 give input 700, cachedRead 300 and
        // output 250. coerceAtLeast stops input going negative if cached exceeds the total.
        val cached = u.optLong("total_cached_tokens")
        return Usage(
            input = (u.optLong("total_input_tokens") - cached).coerceAtLeast(0),
            cachedRead = cached,
            output = u.optLong("total_output_tokens") + u.optLong("total_thought_tokens"),
        )
    }

    /**
     * Non-object entries are skipped, and objects without text add an empty string.
     */
    private fun texts(a: JSONArray?): String =
        if (a == null) "" else (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("text") }.joinToString("")

    private fun appendText(step: JSONObject, key: String, t: String) {
        val arr = step.optJSONArray(key) ?: JSONArray().also { step.put(key, it) }
        // Consecutive text deltas merge into one trailing text part, so the replayed step holds
        // one part per run of text instead of one per delta.
        val last = if (arr.length() > 0) arr.optJSONObject(arr.length() - 1) else null
        if (last != null && last.optString("type") == "text") {
            last.put("text", last.optString("text") + t)
        } else {
            arr.put(JSONObject().put("type", "text").put("text", t))
        }
    }

    /**
     * Builds a streamed request with `store:false`. With [search], web_search and fetch_page are
     * sent as Google's hosted google_search and url_context tools.
     */
    internal fun request(
        modelId: String,
        messages: List<ApiMessage>,
        tools: List<ToolSpec>,
        summaries: Boolean,
        search: Boolean = false,
    ): JSONObject {
        // All system messages are joined with blank lines into one instruction and left out of
        // input.
        val system = messages.filter { it.role == "system" }.joinToString("\n\n") { it.content }
        return JSONObject()
            .put("model", modelId)
            .put("stream", true)
            .put("store", false)
            .put("input", input(messages.filter { it.role != "system" }))
            .apply {
                if (system.isNotBlank()) put("system_instruction", system)
                // Tool order is kept. With search off, web_search and fetch_page are sent as
                // ordinary functions.
                if (tools.isNotEmpty()) put("tools", JSONArray().also { arr ->
                    tools.forEach {
                        if (search && it.name == "web_search") {
                            arr.put(JSONObject().put("type", "google_search"))
                        } else if (search && it.name == "fetch_page") {
                            arr.put(JSONObject().put("type", "url_context"))
                        } else {
                            arr.put(
                                JSONObject().put("type", "function")
                                    .put("name", it.name)
                                    .put("description", it.description)
                                    .put("parameters", it.parameters),
                            )
                        }
                    }
                })
                // Request thought summaries for the thinking display.
                if (summaries) put("generation_config", JSONObject().put("thinking_summaries", "auto"))
            }
    }

    /** Assistant turns with stored native steps are replayed verbatim as whole steps. */
    internal fun input(messages: List<ApiMessage>): JSONArray {
        val input = JSONArray()
        for (m in messages) {
            val native = m.native
            when {
                // The stored steps are replayed exactly, including signatures; getJSONObject
                // throws if an element is not an object.
                m.role == "assistant" && native is JSONArray -> {
                    for (i in 0 until native.length()) input.put(native.getJSONObject(i))
                }
                // Without native steps the turn is rebuilt from its text and tool calls. Empty
                // text is omitted and unparsable arguments become an empty object.
                m.role == "assistant" -> {
                    if (m.content.isNotEmpty()) input.put(
                        JSONObject().put("type", "model_output")
                            .put("content", JSONArray().put(text(m.content))),
                    )
                    for (tc in m.toolCalls) input.put(
                        JSONObject().put("type", "function_call").put("id", tc.id).put("name", tc.name)
                            .put("arguments", runCatching { JSONObject(tc.arguments) }.getOrDefault(JSONObject())),
                    )
                }
                // Tool results carry the text first, then one entry per attached image.
                m.role == "tool" -> input.put(
                    JSONObject().put("type", "function_result").put("call_id", m.toolCallId).put("name", m.toolName)
                        .put("result", JSONArray().put(text(m.content)).apply { m.images.forEach { put(image(it)) } }),
                )
                else -> input.put(
                    JSONObject().put("type", "user_input")
                        .put("content", JSONArray().put(text(m.content)).apply { m.images.forEach { put(image(it)) } }),
                )
            }
        }
        return input
    }

    private fun text(t: String) = JSONObject().put("type", "text").put("text", t)

    private fun image(b64: String) = JSONObject().put("type", "image").put("data", b64)
        .put("mime_type", Backends.sniffMime(b64))

    /**
     * Both a missing key and JSON null count as absent, and so does an empty string.
     */
    private fun JSONObject.optStringOrNull(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }
}
