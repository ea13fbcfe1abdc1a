/*
 * Starts the stand-in servers by hand (see README): the Anthropic API stand-in, accepting the key
 * given as the first argument (default "stand-in-key"), and the SearXNG stand-in. Runs until killed.
 */
package com.alteria.stubs

fun main(args: Array<String>) {
    val key = args.firstOrNull() ?: "stand-in-key"
    val claude = AnthropicStandIn(keys = setOf(key))
    val searx = SearxStandIn()
    println("Anthropic API stand-in: ${claude.url} (key: $key)")
    println("SearXNG stand-in: ${searx.url}")
    Thread.currentThread().join()
}
