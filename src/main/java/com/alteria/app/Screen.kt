package com.alteria.app

/** Top-level screens. */
enum class Screen { CHAT, SETTINGS, MEMORY, PROFILE, TERMINAL }
