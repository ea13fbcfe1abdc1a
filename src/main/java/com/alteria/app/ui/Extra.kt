package com.alteria.app.ui

import androidx.compose.ui.graphics.Color

/** Extra semantic colors */
data class Extra(
    val ok: Color,
    val warn: Color,
    val bad: Color,
    val code: Color,
    val userBubble: Color,
    val onUserBubble: Color,
)
