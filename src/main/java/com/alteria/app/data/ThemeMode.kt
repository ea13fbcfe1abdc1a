package com.alteria.app.data

/** The app's light/dark choice. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
