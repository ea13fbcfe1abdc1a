/*
 * Holds the web-search settings in volatile fields that any thread may replace wholesale. usable
 * combines a source's toggle with the availability of its backend. native and phone both scan
 * order with usable to choose sources for a turn. parse and format convert the order to and from a
 * comma-joined string of enum names.
 */
package com.alteria.app.net

import com.alteria.app.data.Account
import com.alteria.app.data.Provider

/**
 * Ordering and usability of the web-search sources. Sources are tried first-to-last
 * in [order]; a source is usable only when it is switched [on] and its backend is
 * available.
 */
object SearchOrder {
    /** The user's ordering. */
    @Volatile
    var order: List<SearchSource> = SearchSource.entries

    /** User toggles. SEARXNG is additionally gated by its endpoint being configured,
     *  folded into [usable]. */
    @Volatile
    var on: Set<SearchSource> = setOf(SearchSource.DUCKDUCKGO, SearchSource.SEARXNG)

    /** The Ollama account used for Ollama search; null when there is none. */
    @Volatile
    var ollama: Account? = null

    /** Can [s] serve a turn for [p] right now. [WebTools.searxUrl] is read live, not
     *  cached. */
    fun usable(s: SearchSource, p: Provider?): Boolean {
        // A source that is switched off is never usable, whatever the state of its backend.
        if (s !in on) return false
        // Provider-bound sources match only their own provider, so with p null, as in phone,
        // ANTHROPIC, OPENAI and GOOGLE are never usable.
        return when (s) {
            SearchSource.DUCKDUCKGO -> true
            SearchSource.OLLAMA -> ollama != null
            SearchSource.SEARXNG -> WebTools.searxUrl != null
            else -> s.provider == p // ANTHROPIC / OPENAI / GOOGLE — only for that provider
        }
    }

    /** Is [p]'s own server-side search the first usable source for it. */
    fun native(p: Provider): Boolean = order.firstOrNull { usable(it, p) }?.provider == p

    /** The usable sources, in order, that are not tied to a provider. */
    fun phone(): List<SearchSource> = order.filter { it.provider == null && usable(it, null) }

    /** Parses a comma-joined list of source names; unknown names are skipped and
     *  sources not listed follow in their default order. */
    fun parse(saved: String): List<SearchSource> {
        // Names are trimmed and must match exactly, and repeats are dropped, so "
        // OPENAI,foo,OPENAI" yields just [OPENAI].
        val explicit = saved.split(',').mapNotNull { name ->
            SearchSource.entries.firstOrNull { it.name == name.trim() }
        }.distinct()
        // "DUCKDUCKGO" gives DUCKDUCKGO, SEARXNG, ANTHROPIC, OPENAI, GOOGLE, OLLAMA, and an empty
        // string gives the full default order.
        return explicit + SearchSource.entries.filter { it !in explicit }
    }

    /**
     * The output parses back to the same list.
     */
    fun format(order: List<SearchSource>): String = order.joinToString(",") { it.name }
}
