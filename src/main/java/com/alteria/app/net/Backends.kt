/*
 * Routes every remote chat and model-list request to a client chosen by the provider's wire. It
 * also holds the account map and the billing and usage hooks that each chat passes through. On the
 * OpenAI wire, chat sends OpenAI itself to Responses, Google to Gemini, and every other provider
 * to the streaming Chat Completions parser in openAiChat. Once a client returns, chat lets
 * billSearches rewrite the reported web-search count and then hands the usage to onUsage. Provider
 * HTTP failures are turned into ProviderException messages by guard and explain, and accounts must
 * hold a key before chat is called.
 */
package com.alteria.app.net

import com.alteria.app.data.Account
import com.alteria.app.data.ModelProfile
import com.alteria.app.data.Provider
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Usage
import com.alteria.app.data.Wire
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every call to a remote chat model.
 *
 * This is the single front door. It picks the wire based on who is on the
 * other end. Anthropic, OpenAI and Google get their own clients; everything
 * else speaks what OpenAI speaks and shares [openAiChat].
 */
object Backends {

    /** API keys by provider. */
    @Volatile var accounts: Map<Provider, Account> = emptyMap()

    /**
     * Called after the provider has spoken, with the web searches it reports it
     * did, when there were any. Returns how many should be billed.
     */
    @Volatile var billSearches: ((RemoteModel, Long) -> Long)? = null

    /** Called once per request that used any tokens. */
    @Volatile var onUsage: ((RemoteModel, Usage) -> Unit)? = null

    /**
     * A provider with no stored key fails here with a ProviderException whose message the UI
     * shows, before any request is sent.
     */
    private fun account(p: Provider): Account = accounts[p]
        ?: throw ProviderException("${p.label} API key. Add one in Settings → API keys.")

    // Chat ────────────────────────────────────────────────────────────

    suspend fun listModels(account: Account): List<RemoteModel> = when (account.provider.wire) {
        // The when covers every Wire value with no else, so a new wire won't compile until it gets
        // a branch here.
        Wire.ANTHROPIC -> Claude.listModels(account)
        // Every OpenAI-wire provider, Google included, is listed through the shared /models
        // endpoint.
        Wire.OPENAI -> openAiModels(account)
    }

    private suspend fun openAiModels(account: Account): List<RemoteModel> {
        // guard turns an HTTP failure into a ProviderException, so a bad key surfaces as a
        // readable message instead of a raw HTTP error.
        val body = guard(account.provider) {
            Http.get("${account.baseUrl.trimEnd('/')}/models", 15000, auth(account))
        }
        // A response with no "data" array yields an empty list, not an error.
        val data = JSONObject(body).optJSONArray("data")?.objects() ?: emptyList()
        // The "models/" prefix is stripped before filtering and deduplication, so "models/x" and
        // "x" collapse into one entry, and the result is sorted by id.
        return data
            .map { it.optString("").removePrefix("models/") }
            .filter { it.isNotEmpty() && isChatModel(account.provider, it) }
            .distinct()
            .map {
                // The endpoint gives no friendly name here, so the raw id doubles as the display
                // name.
                RemoteModel(
                    provider = account.provider,
                    id = it,
                    displayName = it,
                    vision = seesImages(account.provider, it),
                )
            }
            .sortedBy { it.id }
    }

    /** True for ids we should offer a chat window on. */
    internal fun isChatModel(p: Provider, id: String): Boolean {
        // All checks are case-insensitive substring or prefix tests on the lowercased id.
        val s = id.lowercase()
        val notChat = listOf(
            "embed", "", "whisper", "dall-e", "moderation", "audio",
            "realtime", "transcribe", "image", "imagen", "davinci",
            "babbage", "", "", "computer-use", "search",
        )
        // The exclusion list applies to every provider before any provider rule, so
        // "text-embedding-3-small" is rejected because it contains "embed".
        if (notChat.any { it in s }) return false
        // After exclusion, Google keeps only ids containing gemini or gemma, for example
        // "gemini-1.5-pro". Ollama drops ids containing "clef", and every other provider keeps
        // what is left.
        return when (p) {
            Provider.OPENAI -> (s.startsWith("") || s.matches(Regex("")) || s.startsWith("chatgpt"))
            Provider.GOOGLE -> s.contains("gemini") || s.contains("gemma")
            Provider.OLLAMA -> !s.contains("clef")
            else -> true
        }
    }

    /** True if this model can see images. */
    internal fun seesImages(p: Provider, id: String): Boolean {
        // The when names each provider with no else, so adding a provider forces a decision here.
        val s = id.lowercase()
        return when (p) {
            Provider.OPENAI -> s.startsWith("") || s.startsWith("") ||
                s.startsWith("") || Responses.reasons(s) ||
                s.startsWith("") || s.startsWith("") || s.startsWith("chatgpt")
            Provider.GOOGLE -> true
            Provider.ANTHROPIC -> true
            // DeepSeek ids count as vision-capable only when they contain "flash".
            Provider.DEEPSEEK -> "flash" in s
            Provider.OLLAMA -> listOf("gemma", "", "vision", "kimi", "muse").any { it in s }
        }
    }

    /**
     * Stream a reply, passing text and reasoning to [onDelta] as they arrive,
     * so the UI doesn't care which wire it came from.
     */
    suspend fun chat(
        model: RemoteModel,
        profile: ModelProfile,
        messages: List<ApiMessage>,
        contextLength: Int,
        tools: List<ToolSpec> = emptyList(),
        onDelta: (text: String, reasoning: String) -> Unit,
    ): ChatResult {
        // The account is looked up first, so a missing key fails before any network call.
        val account = account(model.provider)
        val result = when (model.provider.wire) {
            Wire.ANTHROPIC -> Claude.chat(account, model, messages, tools, onDelta)
            Wire.OPENAI -> {
                // Only OpenAI itself goes through the Responses API; other OpenAI-wire providers
                // use chat/completions.
                val responses = account.provider == Provider.OPENAI
                when {
                    // The client builds the body and parses lines, while this lambda supplies the
                    // URL, auth headers and error translation.
                    responses -> Responses.chat(account, model, messages, tools, onDelta) { body, line ->
                        guard(account.provider) {
                            Http.postLines("${account.baseUrl.trimEnd('/')}/responses", body, auth(account), onLine = line)
                        }
                    }
                    account.provider == Provider.GOOGLE ->
                        Gemini.chat(account, model, messages, tools, onDelta) { body, line ->
                            guard(account.provider) {
                                // Gemini authenticates with a header, not a bearer token.
                                Http.postLines(
                                    Gemini.endpoint(account.baseUrl), body,
                                    mapOf("x-goog-api-key" to account.key), onLine = line,
                                )
                            }
                        }
                    else -> openAiChat(account, model, messages, tools, onDelta)
                }
            }
        }
        // Let the caller decide how many reported web searches are billed.
        val searches = result.usage.webSearches.takeIf { it > 0L }
            ?.let { billSearches?.invoke(model, it) ?: it }
        // With zero reported searches the result passes through unchanged, and with no hook the
        // reported count stands. For example, a report of 3 with a hook returning 1 stores 1.
        val cleared = if (searches != null) result.copy(usage = result.usage.copy(webSearches = searches)) else result
        // Turns with zero total tokens are not reported, and the hook sees the billed search
        // count, not the raw one.
        if (cleared.usage.total > 0L) onUsage?.invoke(model, cleared.usage)
        return cleared
    }

    // OpenAI wire ─────────────────────────────────────────────────────

    private suspend fun openAiChat(
        account: Account,
        model: RemoteModel,
        messages: List<ApiMessage>,
        tools: List<ToolSpec>,
        onDelta: (String, String) -> Unit,
    ): ChatResult {
        // include_usage asks for token counts in the stream, which the usage branch of onLine
        // reads.
        val body = JSONObject()
            .put("model", model.id)
            .put("stream", true)
            .put("stream_options", JSONObject().put("include_usage", true))
            .put("messages", JSONArray().also { arr -> messages.forEach { arr.put(openAiMessage(it)) } })
        if (tools.isNotEmpty()) body.put("tools", JSONArray().also { arr -> tools.forEach { arr.put(it.toJson()) } })
        // DeepSeek alone gets an explicit max_tokens in the request.
        if (account.provider == Provider.DEEPSEEK) body.put("max_tokens", 32768)

        // Streamed tool calls arrive in fragments keyed by index; assemble them.
        val calls = sortedMapOf<Int, Triple<String, String, StringBuilder>>()
        // Keyed by the same index as calls, so each extra_content stays with its tool call.
        val extra = HashMap<Int, JSONObject>()   // extra_content per call index
        var usage = Usage()
        // prompt and completion stay null when no usage chunk arrives, so "not reported" is kept
        // apart from zero.
        var prompt: Int? = null
        var completion: Int? = null
        // Keeps the last non-null finish_reason seen in the stream.
        var finish: String? = null

        // Runs once per streamed line. Lines without "data:", the [DONE] sentinel and unparseable
        // payloads are skipped silently.
        val onLine: (String) -> Unit = line@{ line ->
            if (!line.startsWith("data:")) return@line
            val payload = line.removePrefix("data:").trim()
            if (payload == "[DONE]") return@line
            val json = runCatching { JSONObject(payload) }.getOrNull() ?: return@line

            // An error object mid-stream aborts the request. guard catches only HttpException, so
            // this ProviderException reaches the caller as it is.
            json.optJSONObject("error")?.let { throw ProviderException(it.optString("message", payload)) }

            json.optJSONObject("usage")?.let { u ->
                prompt = u.optInt("prompt_tokens")
                completion = u.optInt("completion_tokens")
                // Cached prompt tokens come either nested in prompt_tokens_details
                // or as prompt_cache_hit_tokens.
                val cached = u.optJSONObject("prompt_tokens_details")?.optLong("cached_tokens")
                    ?: u.optLong("prompt_cache_hit_tokens")
                // Each usage chunk replaces the last. Prompt tokens 1000 with 400 cached give 600
                // uncached, 400 cached and the completion count as output.
                usage = Usage(u.optLong("prompt_tokens") - cached, cached, 0L, u.optLong("completion_tokens"))
            }

            // Usage is read before this check because a usage chunk may carry no choice and would
            // otherwise be skipped.
            val choice = json.optJSONArray("choices")?.optJSONObject(0) ?: return@line
            choice.optStringOrNull("finish_reason")?.let { finish = it }
            val delta = choice.optJSONObject("delta") ?: return@line

            // Tool calls arrive in fragments. An id or name is kept from the first fragment that
            // has one, and argument pieces are appended in order. For example, '{"ci' then
            // 'ty":"Oslo"}' at index 0 join into one JSON string, and "call_0" stands in if no id
            // ever arrives.
            delta.optJSONArray("tool_calls")?.objects()?.forEach { tc ->
                val i = tc.optInt("index")
                val fn = tc.optJSONObject("function")
                val prev = calls[i]
                // extra_content may come in several fragments of one call; merge them.
                tc.optJSONObject("extra_content")?.let { extra[i] = merge(extra[i], it) }
                calls[i] = Triple(
                    tc.optStringOrNull("") ?: prev?.first ?: "call_$i",
                    fn?.optStringOrNull("name") ?: prev?.second ?: "",
                    (prev?.third ?: StringBuilder()).append(fn?.optStringOrNull("arguments") ?: ""),
                )
            }

            // Reasoning may come as reasoning_content or reasoning.
            val think = delta.optStringOrEmpty("reasoning_content") + delta.optStringOrEmpty("reasoning")
            val says = delta.optStringOrEmpty("content")
            // Chunks that carry only tool calls or a finish reason don't trigger an empty onDelta.
            if (says.isNotEmpty() || think.isNotEmpty()) onDelta(says, think)
        }

        // postLines calls onLine while it streams, so calls, usage and finish are complete when it
        // returns.
        guard(account.provider) {
            Http.postLines("${account.baseUrl.trimEnd('/')}/chat/completions", body.toString(), auth(account), onLine)
        }

        // The sorted map returns calls in index order. Calls that never got a name are dropped,
        // and blank arguments become "{}".
        return ChatResult(
            toolCalls = calls.filterValues { it.second.isNotEmpty() }.map { (i, c) ->
                ToolCall(c.first, c.second, c.third.toString().ifBlank { "{}" }, extra[i]?.toString())
            },
            promptTokens = prompt,
            completionTokens = completion,
            usage = usage,
            stopNote = when (finish) {
                "length" -> "The reply hit the model's length limit and was cut short."
                "content_filter" -> "${account.provider.label} stopped this reply with its content filter."
                else -> null
            },
        )
    }

    /** Run one chat turn and return its text. */
    suspend fun complete(
        model: RemoteModel,
        profile: ModelProfile,
        messages: List<ApiMessage>,
        contextLength: Int,
    ): String {
        // Only visible text is kept; reasoning and tool calls are dropped, yet usage is still
        // billed through chat.
        val sb = StringBuilder()
        chat(model, profile, messages, contextLength, onDelta = { delta, _ -> sb.append(delta) })
        return sb.toString()
    }

    /**
     * Bearer header shared by the /models, /responses and chat/completions calls; Gemini uses its
     * own header instead.
     */
    internal fun auth(account: Account) = mapOf("Authorization" to "Bearer ${account.key}")

    /** Translate HTTP failures into something a person can act on. The UI reads .message. */
    internal suspend fun <T> guard(p: Provider, block: suspend () -> T): T = try {
        block()
    } catch (e: HttpException) {
        // The response body is taken after the first ": " in the exception message; with no
        // separator, detail is empty.
        val detail = e.message.orEmpty().substringAfter(": ", "")
        // Prefers error.message, then a top-level message; a non-JSON or blank result falls back
        // to the first 200 characters of detail.
        val summary = runCatching {
            JSONObject(detail).let { it.optJSONObject("error")?.optString("message") ?: it.optString("message") }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: detail.take(200)
        // The HTTP code is kept on the exception beside the readable text.
        throw ProviderException(explain(p, e.code, summary), e.code)
    }

    /**
     * Only 404, 429 and unlisted codes include the provider's detail. For example, 503 gives "X
     * had a server problem (503). Try again in a moment."
     */
    internal fun explain(p: Provider, code: Int, detail: String) = when (code) {
        401, 403 -> "${p.label} didn't accept the API key ($code). Check it in Settings → API keys."
        402 -> "${p.label} says the account is out of credit ($code)."
        404 -> "${p.label} doesn't know that model ($code): $detail"
        429 -> "${p.label} is rate-limiting this key or the account is out of quota (429). " +
            "Wait a bit and try again. $detail"
        in 500..599 -> "${p.label} had a server problem ($code). Try again in a moment."
        else -> "${p.label} error $code: $detail"
    }

    /** Merge two nested JSONObjects recursively, with [more] winning on conflict. */
    internal fun merge(into: JSONObject?, more: JSONObject): JSONObject {
        // A non-null into is modified in place and returned. Nested objects merge key by key,
        // while arrays and scalars are replaced, so {a:{b:1}} plus {a:{c:2}} gives {a:{b:1,c:2}}.
        val out = into ?: JSONObject()
        var it = more.keys()
        while (it.hasNext()) {
            val k = it.next(); val v = more.get(k); val prev = out.opt(k)
            out.put(k, if (v is JSONObject && prev is JSONObject) merge(prev, v) else v)
        }
        return out
    }

    internal fun openAiMessage(m: ApiMessage): JSONObject {
        val o = JSONObject().put("role", m.role)

        // Text-only messages keep content as a plain string. With images, content becomes a parts
        // array: the text part first, then one data-URL image part per image.
        if (m.images.isEmpty()) {
            o.put("content", m.content)
        } else {
            // The vision shape: content becomes a parts array.
            o.put("content", JSONArray().apply {
                put(JSONObject().put("type", "text").put("text", m.content))
                m.images.forEach { b64 ->
                    put(
                        JSONObject().put("type", "image_url")
                            .put("image_url", JSONObject().put("url", "data:${sniffMime(b64)};base64,$b64")),
                    )
                }
            })
        }
        if (m.toolCalls.isNotEmpty()) {
            o.put("tool_calls", JSONArray().apply {
                m.toolCalls.forEach {
                    // Each stored tool call is written back as a function call so the provider can
                    // pair it with its result.
                    val call = JSONObject().put("", it.id).put("type", "function")
                        .put("function", JSONObject().put("name", it.name).put("arguments", it.arguments))
                    // Send the call's extra content back with it.
                    it.extra?.let { x -> call.put("extra_content", JSONObject(x)) }
                    put(call)
                }
            })
        }
        // Set only on tool-result messages, linking them to the call they answer.
        if (m.toolCallId != null) o.put("tool_call_id", m.toolCallId)
        return o
    }

    /** Guess the mime type from the base64 magic prefix. */
    internal fun sniffMime(b64: String): String = when {
        // Any image not starting with this prefix is labelled JPEG.
        b64.startsWith("iVBOR") -> "image/png"
        else -> "image/jpeg"
    }
}
