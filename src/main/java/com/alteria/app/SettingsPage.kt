package com.alteria.app

/** Settings pages. */
enum class SettingsPage { APPEARANCE, MODEL, KEYS, SPENDING, WEB, AGENT, MEMORY, VOICE, STORAGE, BACKUP, ABOUT }
