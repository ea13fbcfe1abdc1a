/*
 * Tracks token and web-search counts that combine field by field with plus.
 */
package com.alteria.app.data

data class Usage(
    val input: Long = 0,
    val cachedRead: Long = 0,
    val cacheWrite: Long = 0,
    val output: Long = 0,
    val webSearches: Long = 0,
) {
    operator fun plus(o: Usage) = Usage(
        input + o.input, cachedRead + o.cachedRead, cacheWrite + o.cacheWrite,
        output + o.output, webSearches + o.webSearches,
    )
    /**
     * Sums the four token counts; webSearches is left out of it.
     */
    val total get() = input + cachedRead + cacheWrite + output
}
