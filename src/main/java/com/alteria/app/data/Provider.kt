package com.alteria.app.data

/** An LLM provider the user holds a key for: its name, the wire it speaks and its usual endpoint. */
enum class Provider(val label: String, val wire: Wire, val defaultBase: String) {
    ANTHROPIC("Anthropic", Wire.ANTHROPIC, "https://api.anthropic.com"),
    OPENAI("OpenAI", Wire.OPENAI, "https://api.openai.com/v1"),
    GOOGLE("Google", Wire.OPENAI, "https://generativelanguage.googleapis.com/v1beta/openai"),
    DEEPSEEK("DeepSeek", Wire.OPENAI, "https://api.deepseek.com"),
    OLLAMA("Ollama", Wire.OPENAI, "https://ollama.com/v1"),
}
