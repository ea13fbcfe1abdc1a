package com.alteria.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/** Fetch one http(s) page as markdown: title, URL and main text (truncated past 12,000 characters);
 *  the page itself is the only source. */
suspend fun fetchPage(url: String): WebTools.Result {
    // Throws IllegalArgumentException for any other scheme before a request is made.
    require(url.startsWith("http://") || url.startsWith("https://")) { "only http(s) URLs" }
    val doc = withContext(Dispatchers.IO) { Jsoup.parse(WebTools.request(url), url) }
    val title = doc.title()
    // Example: 15,000 characters keep 12,000 and note 3,000 more.
    val text = WebTools.pageText(doc).let { raw ->
        if (raw.length > WebTools.PAGE_CHARS) raw.take(WebTools.PAGE_CHARS) + "\n\n[truncated ${raw.length - WebTools.PAGE_CHARS} more characters]"
        else raw
    }
    val markdown = "# $title\n$url\n\n$text"
    // A blank title falls back to the URL as the link label.
    return WebTools.Result(markdown, listOf((title.ifBlank { url }) to url))
}
