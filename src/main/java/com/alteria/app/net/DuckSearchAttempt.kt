package com.alteria.app.net

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Posts the search form to one DuckDuckGo endpoint and parses the results; an empty page that
 * speaks of an anomaly sets [challenged]. Any failure gives no results.
 */
internal suspend fun duckSearchAttempt(
    form: String,
    challenged: Ref.BooleanRef,
    url: String,
    parse: (Document) -> List<Triple<String, String, String>>,
): List<Triple<String, String, String>> = withContext(Dispatchers.IO) {
    try {
        val html = WebTools.request(url, form = form)
        Jsoup.parse(html, url).let(parse).also {
            if (it.isEmpty() && html.contains("anomaly")) challenged.element = true
        }
    } catch (_: Throwable) {
        emptyList()
    }
}
