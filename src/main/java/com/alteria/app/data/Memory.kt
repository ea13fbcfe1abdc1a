package com.alteria.app.data

import java.util.UUID

/** A stored memory note. */
data class Memory(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val created: Long = System.currentTimeMillis(),
)
