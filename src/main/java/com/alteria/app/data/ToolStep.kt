package com.alteria.app.data

import java.util.UUID

/** A single tool invocation step. */
data class ToolStep(
    val id: String = UUID.randomUUID().toString(),
    val tool: String,
    val label: String,                // display label
    val state: ToolState = ToolState.RUNNING,
    val detail: String? = null,
    val links: List<Pair<String, String>> = emptyList(),  // title to url
)
