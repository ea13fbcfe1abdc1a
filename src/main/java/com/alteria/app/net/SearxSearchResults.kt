package com.alteria.app.net


/** Searches a SearXNG instance at [base]; empty on any failure. */
internal suspend fun searxSearchResults(
    base: String,
    query: String,
): List<Triple<String, String, String>> =
    runCatching { WebTools.searx(base, query) }.getOrDefault(emptyList())
