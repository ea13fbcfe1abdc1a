/*
 * The declaration order is the default search order, and parse appends unlisted sources in this
 * order.
 */
package com.alteria.app.net

import com.alteria.app.data.Provider

/** One web-search backend and its gating provider (null = any reply). */
enum class SearchSource(val provider: Provider?) {
    SEARXNG(null),

    /** Provider server-side search. */
    ANTHROPIC(Provider.ANTHROPIC),
    OPENAI(Provider.OPENAI),
    GOOGLE(Provider.GOOGLE),
    OLLAMA(null),
    DUCKDUCKGO(null),
}
