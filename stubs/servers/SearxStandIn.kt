/*
 * STAND-IN, not a real SearXNG: a small server on 127.0.0.1 with the two endpoints the app calls,
 * GET /config and GET /search?format=json&q=. It ranks the few HTML pages kept beside this file
 * (stubs/servers/searx-pages) by how many of the query's words they hold, and serves those pages too.
 */
package com.alteria.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class SearxStandIn(private val pages: File = File("stubs/servers/searx-pages")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/config") { ex ->
            send(ex, 200, "application/json", JSONObject().put("instance_name", "stand-in")
                .put("engines", JSONArray().put(JSONObject().put("name", "pages"))).toString())
        }
        server.createContext("/search") { ex -> send(ex, 200, "application/json", search(query(ex, "q")).toString()) }
        server.createContext("/page/") { ex ->
            val f = File(pages, ex.requestURI.path.removePrefix("/page/"))
            if (f.parentFile == pages && f.isFile) send(ex, 200, "text/html; charset=utf-8", f.readText())
            else send(ex, 404, "text/plain", "not found")
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun query(ex: HttpExchange, name: String) = ex.requestURI.rawQuery.orEmpty().split('&')
        .map { it.split('=', limit = 2) }.firstOrNull { it[0] == name }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }.orEmpty()

    /** The results for [q], as /search?format=json gives them; the Anthropic and Ollama stand-ins search through it too. */
    fun search(q: String): JSONObject {
        val words = q.lowercase().split(Regex("\\W+")).filter { it.length > 1 }.toSet()
        val ranked = (pages.listFiles { f -> f.extension == "html" } ?: emptyArray()).map { f ->
            val doc = Jsoup.parse(f.readText())
            val text = doc.body().text()
            val score = text.lowercase().split(Regex("\\W+")).count { it in words }
            Triple(f, doc, score)
        }.filter { it.third > 0 }.sortedByDescending { it.third }
        return JSONObject().put("query", q).put("results", JSONArray().apply {
            for ((f, doc, _) in ranked) put(JSONObject().put("url", "$url/page/${f.name}").put("title", doc.title())
                .put("content", doc.body().text().take(200)))
        })
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) = ex.use {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("content-type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
