/*
 * Holds one chat message: its role and content, optional reasoning text with its duration,
 * attachments, tool steps, usage and cost, and flags for streaming, thinking and queued states.
 */
package com.alteria.app.data

import java.util.UUID

/**
 * The id and time defaults apply only at construction, so copy() keeps an existing message's id
 * and timestamp unless they are passed explicitly.
 */
data class Message(
    val id: String = UUID.randomUUID().toString(),
    val role: Role,
    val content: String,
    val thinking: String = "",
    val thinkingMs: Long = 0,
    val model: String? = null,
    val time: Long = System.currentTimeMillis(),
    val streaming: Boolean = false,
    val thinkingActive: Boolean = false,
    val error: String? = null,
    val memoryNote: String? = null,
    val attachments: List<Attachment> = emptyList(),
    val toolSteps: List<ToolStep> = emptyList(),
    val usage: Usage? = null,
    val costUsd: Double? = null,
    val costEstimated: Boolean = false,
    val queued: Boolean = false,
    // Optional progress label.
    val status: String? = null,
    // Start and first-token timestamps.
    val startedAt: Long = 0,
    val firstTokenAt: Long = 0,
)
