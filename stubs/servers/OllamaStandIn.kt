/*
 * STAND-IN, not the real service: a small server on 127.0.0.1 for the one call the app makes to
 * Ollama's web search API, POST /api/web_search {"query", "max_results"} with the key as Bearer.
 * It refuses any other key and answers from the SearXNG stand-in's ranking of its pages. The app is
 * pointed at it by the Ollama account's custom endpoint.
 */
package com.alteria.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class OllamaStandIn(
    /** The keys it accepts as Bearer tokens. */
    private val keys: Set<String>,
    private val searx: SearxStandIn,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/web_search") { ex -> ex.use { search(ex) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun search(ex: HttpExchange) {
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (key !in keys) return send(ex, 401, JSONObject().put("error", "unauthorized"))
        if (ex.requestMethod != "POST") return send(ex, 405, JSONObject().put("error", "method not allowed"))
        val req = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        val query = req?.optString("query").orEmpty()
        if (query.isBlank()) return send(ex, 400, JSONObject().put("error", "query is required"))
        val hits = searx.search(query).getJSONArray("results")
        val results = JSONArray()
        for (i in 0 until minOf(hits.length(), req!!.optInt("max_results", 5).coerceIn(1, 10))) {
            val h = hits.getJSONObject(i)
            results.put(JSONObject().put("title", h.getString("title")).put("url", h.getString("url")).put("content", h.optString("content")))
        }
        send(ex, 200, JSONObject().put("results", results))
    }
}
