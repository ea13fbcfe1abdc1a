package com.alteria.app.net

import com.alteria.app.data.Account
import org.json.JSONObject

/** Ollama web search through the account's endpoint and key; empty on any failure. */
internal suspend fun ollamaSearchResults(
    query: String,
    acct: Account,
): List<Triple<String, String, String>> {
    // Any failure yields an empty list; a cancellation is passed on.
    return runCatching {
        // The request asks for at most 8 results.
        val body = JSONObject().put("query", query).put("max_results", 8).toString()
        val endpoint = WebTools.ollamaEndpoint(acct.baseUrl)
        WebTools.parseOllama(Http.post(endpoint,
            body,
            mapOf("Authorization" to "Bearer ${acct.key}")))
    }.getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it else emptyList() }
}
