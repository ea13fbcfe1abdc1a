package com.alteria.app.data

/** What an attachment holds. */
enum class AttachmentKind { IMAGE, DOCUMENT }
