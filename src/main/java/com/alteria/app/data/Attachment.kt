package com.alteria.app.data

import java.util.UUID

/**
 * One supplemental attachment.
 */
data class Attachment(
    val id: String = UUID.randomUUID().toString(),
    val kind: AttachmentKind,
    val name: String,
    val file: String,
    val pages: Int = 0,
    val chars: Int = 0,
    val note: String? = null,
)
