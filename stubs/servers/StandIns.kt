/*
 * Starts the stand-in servers by hand (see README): the Anthropic API and Ollama web search
 * stand-ins, accepting the key given as the first argument (default "stand-in-key"), and the
 * SearXNG stand-in they search through. Runs until killed.
 */
package com.alteria.stubs

fun main(args: Array<String>) {
    val key = args.firstOrNull() ?: "stand-in-key"
    val searx = SearxStandIn()
    val claude = AnthropicStandIn(keys = setOf(key), searx = searx)
    val ollama = OllamaStandIn(keys = setOf(key), searx = searx)
    println("Anthropic API stand-in: ${claude.url} (key: $key)")
    println("Ollama web search stand-in: ${ollama.url} (key: $key)")
    println("SearXNG stand-in: ${searx.url}")
    Thread.currentThread().join()
}
