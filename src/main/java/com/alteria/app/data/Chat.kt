/*
 * Holds one chat's messages and settings as an immutable record; defaults give each new instance a
 * random UUID id and current-time timestamps.
 */
package com.alteria.app.data

import java.util.UUID

/**
 * Changes go through copy(), which keeps the existing id and created unless they are passed.
 */
data class Chat(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "New chat",
    val created: Long = System.currentTimeMillis(),
    val updated: Long = System.currentTimeMillis(),
    val messages: List<Message> = emptyList(),
    val titled: Boolean = false,
    val summary: String? = null,
    val summaryUpTo: Int = 0,
    val contextTokens: Int = 0,
    val contextLimit: Int = 0,
    val agent: Boolean = false
)
