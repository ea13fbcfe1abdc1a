/*
 * STAND-IN, not the real service: a small server on 127.0.0.1 that answers the parts of the
 * Anthropic Messages API the app calls through anthropic-java 2.x (GET /v1/models and streamed
 * POST /v1/messages). No provider can be reached from the build machines; the app is pointed at
 * this server the way a user enters a custom endpoint. Its answers are computed from each request:
 * the reply repeats the last user turn, a line `tool: NAME {json}` calls an offered tool, a tool
 * result is answered with its start, and prompts that ask for ONLY a JSON object get one filled
 * mechanically from the prompt. Usage is counted from the request's and the reply's size.
 * The server tools the app offers (web_search_… and web_fetch_… types) are run here, as the API
 * runs them: the line's search goes to the SearXNG stand-in's ranking and its fetch reads the page;
 * the reply holds the server_tool_use block, its result block and a text answering from it, and
 * usage.server_tool_use counts them.
 */
package com.alteria.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class AnthropicStandIn(
    /** The keys it accepts in x-api-key. */
    private val keys: Set<String>,
    /** (id, display name, max input tokens) of the models it lists. */
    private val models: List<Triple<String, String, Int>> = listOf(
        Triple("claude-haiku-4-5", "Claude Haiku 4.5", 200_000),
        Triple("claude-sonnet-4-6", "Claude Sonnet 4.6", 200_000),
    ),
    /** Where the server-side web search looks; without it the search is unavailable. */
    private val searx: SearxStandIn? = null,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicInteger()

    /** Request bodies of POST /v1/messages, oldest first. */
    val requests = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/models") { ex -> guarded(ex) { models(ex) } }
        server.createContext("/v1/messages") { ex -> guarded(ex) { messages(ex) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun guarded(ex: HttpExchange, handle: () -> Unit) = ex.use {
        if (ex.requestHeaders.getFirst("x-api-key") !in keys) {
            send(ex, 401, error("authentication_error", "invalid x-api-key"))
        } else runCatching(handle).onFailure { send(ex, 400, error("invalid_request_error", it.message ?: "bad request")) }
    }

    private fun error(type: String, message: String) =
        JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", message))

    private fun models(ex: HttpExchange) {
        val data = JSONArray()
        for ((id, name, maxIn) in models) data.put(JSONObject().put("id", id).put("type", "model")
            .put("display_name", name).put("created_at", "2026-01-01T00:00:00Z")
            .put("max_input_tokens", maxIn).put("max_tokens", 64_000))
        send(ex, 200, JSONObject().put("data", data).put("has_more", false)
            .put("first_id", models.firstOrNull()?.first).put("last_id", models.lastOrNull()?.first))
    }

    /**
     * One content block of the reply: ("thinking" | "text" | "tool_use" | "server_tool_use", text or
     * input JSON, tool name, tool use id), or a server tool's [result], sent whole in its start event.
     */
    private data class Block(val type: String, val body: String, val name: String = "", val id: String = "", val result: JSONObject? = null)

    private fun messages(ex: HttpExchange) {
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val req = JSONObject(raw)
        requests += req
        val blocks = answer(req)
        val outTokens = blocks.sumOf { it.body.length } / 4 + 1
        fun uses(name: String) = blocks.count { it.type == "server_tool_use" && it.name == name }
        val usage = usage(raw.length / 4, outTokens, uses("web_search"), uses("web_fetch"))
        ex.responseHeaders.add("content-type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(type: String, data: JSONObject) {
            out.write("event: $type\ndata: ${data.put("type", type)}\n\n".toByteArray()); out.flush()
        }
        event("message_start", JSONObject().put("message", JSONObject().put("id", "msg_${ids.incrementAndGet()}")
            .put("type", "message").put("role", "assistant").put("model", req.optString("model"))
            .put("content", JSONArray()).put("container", JSONObject.NULL).put("context_management", JSONObject.NULL)
            .put("diagnostics", JSONObject.NULL).put("stop_details", JSONObject.NULL).put("stop_reason", JSONObject.NULL)
            .put("stop_sequence", JSONObject.NULL).put("usage", usage(raw.length / 4, 1))))
        blocks.forEachIndexed { i, b ->
            val start = when (b.type) {
                "thinking" -> JSONObject().put("type", "thinking").put("thinking", "").put("signature", "")
                "tool_use", "server_tool_use" -> JSONObject().put("type", b.type)
                    .put("id", b.id.ifEmpty { "toolu_${ids.incrementAndGet()}" }).put("name", b.name).put("input", JSONObject())
                "text" -> JSONObject().put("type", "text").put("text", "").put("citations", JSONObject.NULL)
                else -> b.result
            }
            event("content_block_start", JSONObject().put("index", i).put("content_block", start))
            for (piece in b.body.chunked(12)) event("content_block_delta", JSONObject().put("index", i).put("delta", when (b.type) {
                "thinking" -> JSONObject().put("type", "thinking_delta").put("thinking", piece)
                "tool_use", "server_tool_use" -> JSONObject().put("type", "input_json_delta").put("partial_json", piece)
                else -> JSONObject().put("type", "text_delta").put("text", piece)
            }))
            if (b.type == "thinking") event("content_block_delta", JSONObject().put("index", i)
                .put("delta", JSONObject().put("type", "signature_delta").put("signature", "sig${b.body.length}")))
            event("content_block_stop", JSONObject().put("index", i))
        }
        event("message_delta", JSONObject().put("delta", JSONObject()
            .put("stop_reason", if (blocks.any { it.type == "tool_use" }) "tool_use" else "end_turn")
            .put("stop_sequence", JSONObject.NULL).put("container", JSONObject.NULL).put("stop_details", JSONObject.NULL))
            .put("usage", usage).put("context_management", JSONObject.NULL))
        event("message_stop", JSONObject())
    }

    private fun usage(input: Int, output: Int, searches: Int = 0, fetches: Int = 0) = JSONObject().put("input_tokens", input)
        .put("output_tokens", output).put("cache_creation_input_tokens", 0).put("cache_read_input_tokens", 0)
        .put("cache_creation", JSONObject.NULL)
        .put("server_tool_use", if (searches + fetches == 0) JSONObject.NULL
            else JSONObject().put("web_search_requests", searches).put("web_fetch_requests", fetches)).put("service_tier", "standard").put("inference_geo", JSONObject.NULL)
        .put("iterations", JSONObject.NULL).put("fallback_credit", JSONObject.NULL)
        .put("output_tokens_details", JSONObject.NULL).put("speed", JSONObject.NULL)

    /** The reply's blocks, computed from the request. */
    private fun answer(req: JSONObject): List<Block> {
        val last = req.getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
        val parts = content(last)
        val result = parts.lastOrNull { it.optString("type") == "tool_result" }
        val text = parts.filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") }
        val blocks = mutableListOf<Block>()
        if (req.has("thinking")) blocks += Block("thinking", "The user wrote ${text.split(Regex("\\s+")).size} words.")
        val tools = req.optJSONArray("tools")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        val line = Regex("""(?m)^(?:\[[^\]]*] )?tool: (\S+) (\{.*\})\s*$""").findAll(text).lastOrNull()
        val tool = line?.let { c -> tools.firstOrNull { it.optString("name") == c.groupValues[1] } }
        val call = line?.takeIf { tool != null }
        val server = tool?.optString("type")?.takeIf { it.startsWith("web_search_") || it.startsWith("web_fetch_") }
        if (result == null && call != null && server != null) return blocks + serverTool(call.groupValues[1], server, JSONObject(call.groupValues[2]))
        blocks += when {
            result != null -> Block("text", "Tool result: " + resultText(result).take(200))
            call != null -> Block("tool_use", call.groupValues[2], call.groupValues[1])
            "Reply with ONLY a JSON object" in text -> Block("text", json(text).toString())
            else -> Block("text", "You said: ${text.trim()}")
        }
        return blocks
    }

    /** A server tool's use, its result computed here, and a text answering from that result. */
    private fun serverTool(name: String, type: String, input: JSONObject): List<Block> {
        val id = "srvtoolu_${ids.incrementAndGet()}"
        val (content, answer) = if (type.startsWith("web_search_")) search(input.optString("query")) else fetch(input.optString("url"))
        val result = JSONObject().put("type", "${name}_tool_result").put("tool_use_id", id).put("content", content)
        return listOf(Block("server_tool_use", input.toString(), name, id), Block(result.getString("type"), "", result = result), Block("text", answer))
    }

    /** web_search: the SearXNG stand-in's hits as web_search_result blocks (the snippet stands in for the encrypted content). */
    private fun search(query: String): Pair<Any, String> {
        val hits = searx?.search(query)?.getJSONArray("results")
            ?: return JSONObject().put("type", "web_search_tool_result_error").put("error_code", "unavailable") to "The web search is unavailable."
        val found = (0 until hits.length()).map { hits.getJSONObject(it) }
        val results = JSONArray(found.map { h -> JSONObject().put("type", "web_search_result")
            .put("url", h.getString("url")).put("title", h.getString("title")).put("page_age", JSONObject.NULL)
            .put("encrypted_content", Base64.getEncoder().encodeToString(h.optString("content").toByteArray())) })
        val titles = found.joinToString("; ") { it.getString("title") }
        return results to if (titles.isEmpty()) "The search found nothing for “$query”." else "From the search: $titles"
    }

    /** web_fetch: the page's text as a plain-text document, or the error the API gives for a page it can't read. */
    private fun fetch(url: String): Pair<JSONObject, String> = runCatching { Jsoup.connect(url).get() }.fold(
        onSuccess = { doc ->
            val text = doc.body().text()
            JSONObject().put("type", "web_fetch_result").put("url", url).put("retrieved_at", Instant.now().toString())
                .put("content", JSONObject().put("type", "document").put("title", doc.title()).put("citations", JSONObject.NULL)
                    .put("source", JSONObject().put("type", "text").put("media_type", "text/plain").put("data", text))) to
                "From the page: ${text.take(200)}"
        },
        onFailure = { JSONObject().put("type", "web_fetch_tool_result_error").put("error_code", "url_not_accessible") to "The page couldn't be read." },
    )

    private fun content(message: JSONObject): List<JSONObject> = when (val c = message.get("content")) {
        is JSONArray -> (0 until c.length()).map { c.getJSONObject(it) }
        else -> listOf(JSONObject().put("type", "text").put("text", c.toString()))
    }

    private fun resultText(r: JSONObject): String = when (val c = r.opt("content")) {
        is JSONArray -> (0 until c.length()).joinToString("\n") { c.getJSONObject(it).optString("text") }
        null -> ""
        else -> c.toString()
    }

    /** The app's learning and tidy prompts: memories from a numbered list or the user's "I"/"My" sentences, a title from the user's line. */
    private fun json(prompt: String): JSONObject {
        val numbered = Regex("""(?m)^\d+\. (.+)$""").findAll(prompt).map { it.groupValues[1].trim() }.toList()
        val userLine = Regex("""(?m)^USER: (?:\[[^\]]*] )?(.*)$""").find(prompt)?.groupValues?.get(1).orEmpty()
            .substringBefore(" [attached:")
        val memories = if (numbered.isNotEmpty()) numbered.distinctBy { it.lowercase() }
        else userLine.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.startsWith("I ") || it.startsWith("My ") }
        val out = JSONObject().put("memories", JSONArray(memories))
        if ("\"title\": \"" in prompt) out.put("title", userLine.split(Regex("\\s+")).take(5).joinToString(" "))
        return out
    }
}

/** Sends [body] as a JSON response; the Ollama stand-in answers through it too. */
internal fun send(ex: HttpExchange, code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    ex.responseHeaders.add("content-type", "application/json")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.write(bytes)
}
