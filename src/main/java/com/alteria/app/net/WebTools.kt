package com.alteria.app.net

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * The small web toolbox the model can call mid-chat: web_search + fetch_page, implemented
 * over HttpURLConnection and jsoup.
 *
 * Searches go through the phone's search sources in order (SearXNG, Ollama, DuckDuckGo
 * scraping) until one succeeds. Results are capped and requests are time-bounded.
 */
object WebTools {

    const val SEARCH = "web_search"
    const val FETCH = "fetch_page"

    /** Tool output for the model, plus the (title, url) links it came from. */
    data class Result(
        val text: String,
        val links: List<Pair<String, String>> = emptyList(),
        /** False when the call failed or found nothing. */
        val ok: Boolean = true,
    )

    val specs: List<ToolSpec> = listOf(
        ToolSpec(
            name = SEARCH,
            description = "Search the web. Returns the top results with title, URL and snippet. " +
                "Use for anything current, niche, or that you aren't sure about. Follow up with " +
                "fetch_page to read a result.",
            parameters = org.json.JSONObject(
                """{"type":"object","properties":{"query":{"type":"string",
                "description":"Search query"}},"required":["query"]}""",
            ),
        ),
        ToolSpec(
            name = FETCH,
            description = "Fetch a web page and return its readable text (truncated if long).",
            parameters = org.json.JSONObject(
                """{"type":"object","properties":{"url":{"type":"string",
                "description":"Absolute http(s) URL"}},"required":["url"]}""",
            ),
        ),
    )

    /** Run one tool call. Never throws: errors become a message the model can see. */
    suspend fun run(call: ToolCall): Result = try {
        val args = runCatching { org.json.JSONObject(call.arguments) }.getOrDefault(org.json.JSONObject())
        when (call.name) {
            SEARCH -> search(args.optString("query").ifBlank { error("query is empty") })
            FETCH -> fetch(args.optString("url").ifBlank { error("url is empty") })
            else -> Result("Unknown tool: ${call.name}", ok = false)
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result("Tool error: ${t.message ?: t.javaClass.simpleName}", ok = false)
    }

    /** The pill text shown for a tool call. */
    fun label(call: ToolCall): String {
        val args = runCatching { org.json.JSONObject(call.arguments) }.getOrDefault(org.json.JSONObject())
        return when (call.name) {
            SEARCH -> "Searched “${args.optString("query")}"
            FETCH -> "Read ${hostOf(args.optString("url"))}"
            else -> "Used ${call.name}"
        }
    }

    // ---- search: one search at a time per process ----

    private val gate = Mutex()
    private var lastSearchAt = 0L
    private var blockedUntil = 0L
    const val MIN_GAP_MS = 4_000L
    const val SEARX_GAP_MS = 1_000L
    const val BACKOFF_MS = 10 * 60_000L

    // Overridable for tests.
    internal var clock: () -> Long = { System.currentTimeMillis() }
    internal var pause: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) }

    internal fun resetForTests() {
        lastSearchAt = 0L; blockedUntil = 0L; cache.clear(); cookies.cookieStore.removeAll(); searxUrl = null
    }

    // ---- SearXNG ----

    /** Base URL of a SearXNG server, or null when none is set. */
    @Volatile var searxUrl: String? = null

    suspend fun search(query: String): Result = gate.withLock {
        val key = query.trim().lowercase()
        cache[key]?.let { (at, result) ->
            if (clock() - at < CACHE_MS) return result
        }

        var last: Result? = null
        for (source in SearchOrder.phone()) {
            val result = try {
                when (source) {
                    SearchSource.SEARXNG -> searxSearch(key, query)
                    SearchSource.OLLAMA -> ollamaSearch(key, query)
                    SearchSource.DUCKDUCKGO -> duckSearch(key, query)
                    // Sources the phone can't use are skipped.
                    else -> continue
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // A source that fails hands on to the next one.
                Result("Tool error: ${e.message ?: e.javaClass.simpleName}", ok = false)
            }
            last = result
            if (result.ok) return result
        }
        last ?: Result(
            "Web search has no search source turned on (Settings → Web search). Answer from what you know.",
            ok = false,
        )
    }

    /** SearXNG: the configured server asked for JSON directly. No JS, no HTML to parse. */
    private suspend fun searxSearch(key: String, query: String): Result {
        val base = searxUrl ?: return Result("No SearXNG server set.", ok = false)
        val wait = (lastSearchAt + SEARX_GAP_MS) - clock()
        if (wait > 0) pause(wait)

        val items = withContext(Dispatchers.IO) { searx(base, query) }
        lastSearchAt = clock()
        return if (items.isNotEmpty()) found(key, items) else noResults(query)
    }

    /** Ollama's web search API, called with the configured Ollama account. */
    private suspend fun ollamaSearch(key: String, query: String): Result {
        val account = SearchOrder.ollama ?: return Result("No Ollama key.", ok = false)
        val items = withContext(Dispatchers.IO) {
            val conn = URL(ollamaEndpoint(account.baseUrl)).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 4_000
                conn.readTimeout = 20_000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer ${account.key}")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(JSONObject().put("query", query).toString().toByteArray()) }
                val code = conn.responseCode
                if (code !in 200..299) throw HttpException(code, "")
                parseOllama(conn.inputStream.bufferedReader().readText())
            } finally {
                conn.disconnect()
            }
        }
        return if (items.isNotEmpty()) found(key, items) else noResults(query)
    }

    internal fun ollamaEndpoint(baseUrl: String): String =
        baseUrl.trimEnd(*charArrayOf()).removeSuffix("") + "/api/web_search"

    /** Ollama results: http(s) URLs only, title falls back to the URL, snippets capped. */
    internal fun parseOllama(json: String): List<Triple<String, String, String>> {
        val results = JSONObject(json).optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).mapNotNull { i ->
            val obj = results.optJSONObject(i) ?: return@mapNotNull null
            val url = obj.optString("url").takeIf { it.startsWith("http") } ?: return@mapNotNull null
            Triple(obj.optString("title").ifBlank { url }, url, obj.optString("content").take(400))
        }.distinctBy { it.second }.take(8)
    }

    /** Turns results into the JSON the model reads, and caches it under [key]. */
    private fun found(key: String, items: List<Triple<String, String, String>>): Result {
        val arr = org.json.JSONArray()
        items.forEach { (title, url, snippet) ->
            arr.put(org.json.JSONObject().put("title", title).put("url", url).put("snippet", snippet))
        }
        return Result(arr.toString(2), items.map { it.first to it.second }).also {
            cache[key] = clock() to it
        }
    }

    internal fun searx(base: String, query: String): List<Triple<String, String, String>> {
        val url = base.trimEnd(*charArrayOf()) + "/search?format=json&q=" + URLEncoder.encode(query, "UTF-8")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 4_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        try {
            if (conn.responseCode !in 200..299) throw HttpException(conn.responseCode, "")
            return parseSearx(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    }

    /** SearXNG results: http(s) URLs only, title falls back to the URL. */
    internal fun parseSearx(json: String): List<Triple<String, String, String>> {
        val results = JSONObject(json).optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).mapNotNull { i ->
            val obj = results.optJSONObject(i) ?: return@mapNotNull null
            val url = obj.optString("url").takeIf { it.startsWith("http") } ?: return@mapNotNull null
            Triple(obj.optString("title").ifBlank { url }, url, obj.optString("content"))
        }.distinctBy { it.second }.take(8)
    }

    /** Tells the model search is backed off and not to retry. */
    private fun unavailable(query: String, minutesLeft: Int) = Result(
        "Web search is unavailable for about $minutesLeft more minute(s) (the search " +
            "engine asked us to slow down). Do not search again. Answer \"$query\" from what " +
            "you know and tell the user the web wasn't available.",
        ok = false,
    )

    private fun noResults(query: String) = Result(
        "No results for \"$query\". Try one differently-worded search at most; " +
            "otherwise answer from what you know.",
        ok = false,
    )

    // Overridable endpoints, e.g. for tests against local fixtures.
    var searchEndpoint = "https://html.duckduckgo.com/html/"
    var liteEndpoint = "https://lite.duckduckgo.com/lite/"

    /**
     * Tries the html/ endpoint, then lite/ once more if nothing came back and there was no
     * challenge. An "anomaly" page with no results backs off for [BACKOFF_MS].
     */
    private suspend fun duckSearch(key: String, query: String): Result {

        val now = clock()
        if (now < blockedUntil) return unavailable(query, ((blockedUntil - clock()) / 60_000 + 1).toInt())

        val wait = (lastSearchAt + MIN_GAP_MS) - clock()
        if (wait > 0) pause(wait)

        val encoded = "" + URLEncoder.encode(query, "UTF-8") + ""
        val challenged = kotlin.jvm.internal.Ref.BooleanRef()
        var items = duckSearchResults(encoded, challenged)
        if (items.isEmpty() && !challenged.element) {

            pause(2_000)
            items = duckSearchLite(encoded, challenged)
        }
        lastSearchAt = clock()
        if (challenged.element && items.isEmpty()) {
            blockedUntil = clock() + BACKOFF_MS
            return unavailable(query, (BACKOFF_MS / 60_000).toInt())
        }
        return if (items.isNotEmpty()) found(key, items) else noResults(query)
    }

    /** lite/: `a.result-link` rows, snippets in `td.result-snippet`, same order. */
    internal fun parseLite(doc: Document): List<Triple<String, String, String>> {
        val links = doc.select("a.result-link")
        val snippets = doc.select("td.result-snippet")
        return links.mapIndexedNotNull { i, a ->
            val url = cleanUrl(a.attr("href")) ?: return@mapIndexedNotNull null
            Triple(a.text(), url, snippets.getOrNull(i)?.text().orEmpty())
        }.distinctBy { it.second }.take(8)
    }

    /** html/: one block per `.result`, ads have their own class. Pure over a parsed document. */
    internal fun parseSearch(doc: Document): List<Triple<String, String, String>> =
        doc.select(".result").mapNotNull { row ->
            if (row.hasClass("result--ad")) return@mapNotNull null
            val a = row.selectFirst("a.result__a") ?: return@mapNotNull null
            val url = cleanUrl(a.attr("href")) ?: return@mapNotNull null
            Triple(a.text(), url, row.selectFirst(".result__snippet")?.text().orEmpty())
        }.distinctBy { it.second }.take(8)

    /**
     * Unwraps DuckDuckGo redirector links to their target; other links are kept only when
     * they are absolute http(s) URLs.
     */
    private fun cleanUrl(href: String): String? {
        val u = if (href.startsWith("//")) "https:$href" else href
        if (u.contains("duckduckgo.com/l/")) {
            val target = Regex("").find(u)?.groupValues?.get(1) ?: return null
            return java.net.URLDecoder.decode(target, "UTF-8")
        }
        return if (u.startsWith("http")) u else null
    }

    // ---- fetch: readable text out of a page ----

    suspend fun fetch(url: String): Result = withContext(Dispatchers.IO) {
        val doc = Jsoup.parse(request(url), url)
        val text = pageText(doc).take(PAGE_CHARS)
        if (text.isBlank()) Result("(Page had no readable text: $url)")
        else Result("Content of $url:\n\n$text")
    }

    /**
     * Boilerplate-stripped text: prefers the article, then main, then the body, and emits one
     * line per block in document order.
     */

    internal const val PAGE_CHARS = 12_000

    internal fun pageText(doc: Document): String {
        doc.select("script, style, noscript, svg, nav, footer, header, form, iframe, aside").remove()
        val root = doc.selectFirst("article") ?: doc.selectFirst("main") ?: doc.body()
        val blocks = root.select("")
            .ifEmpty { listOf(root) }
            .joinToString("\n") { el ->
                val t = el.text().trim()
                when {
                    el.tagName().matches(Regex("")) -> "" + t
                    el.tagName() == "" -> "- $t"
                    else -> t
                }
            }
        return blocks.replace(Regex(""), "\n\n").trim()
    }

    // ---- HTTP ----

    private const val UA = "Mozilla/5.0 (Linux; Android 16) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36"

    /**
     * Cookie jar shared by every request; form POSTs also send their own URL as Referer.
     */
    private val cookies = java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER)

    /** (stored-at, result), kept for the life of the process. */
    private val cache = HashMap<String, Pair<Long, Result>>()
    private const val CACHE_MS = 10 * 60_000L

    /**
     * GET (form == null) or POST a form. Follows up to five redirects by hand so every hop
     * carries cookies + UA.
     */
    internal fun request(url: String, form: String? = null): String {
        var current = url
        repeat(5) {
            val conn = (java.net.URL(current).openConnection() as java.net.HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 8_000; readTimeout = 15_000
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept", "text/html,application/xhtml+xml")
                setRequestProperty("Accept-Language", "")
                cookies.get(java.net.URI(current), emptyMap()).forEach { (name, vals) ->
                    vals.forEach { addRequestProperty(name, it) }
                }
                if (form != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("Referer", current)
                }
            }
            try {
                if (form != null) conn.outputStream.use { it.write(form.toByteArray()) }
                val code = conn.responseCode
                runCatching { cookies.put(java.net.URI(current), conn.headerFields.filterKeys { it != null }) }
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location") ?: error("redirect without location")
                    current = java.net.URL(java.net.URL(current), loc).toString()
                    return@repeat
                }
                if (code !in 200..299) throw HttpException(code, "")
                val type = conn.contentType.orEmpty()
                if (type.isNotEmpty() && !type.contains("html") && !type.contains("text") && !type.contains("xml")) {
                    error("not a web page ($type)")
                }
                // Charset from the Content-Type; UTF-8 when missing or unknown.
                val charset = Regex("""charset=([\w-]+)""").find(type)?.groupValues?.get(1) ?: "UTF-8"
                return conn.inputStream.use { it.readNBytesCompat(2_000_000) }.toString(
                    runCatching { java.nio.charset.Charset.forName(charset) }.getOrDefault(Charsets.UTF_8),
                )
            } finally {
                conn.disconnect()
            }
        }
        error("too many redirects")
    }

    // Reads at most [max] bytes; anything beyond is left unread.
    private fun java.io.InputStream.readNBytesCompat(max: Int): ByteArray {
        val buf = java.io.ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        while (buf.size() < max) {
            val n = read(chunk); if (n < 0) break
            buf.write(chunk, 0, minOf(n, max - buf.size()))
        }
        return buf.toByteArray()
    }

    private fun hostOf(url: String): String =
        runCatching { java.net.URL(url).host.removePrefix("") }.getOrDefault(url)
}
