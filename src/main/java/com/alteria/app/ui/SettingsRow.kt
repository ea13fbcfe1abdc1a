/*
 * One settings entry: its page, icon, color and a combined summary line.
 */
package com.alteria.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.alteria.app.SettingsPage

internal class SettingsRow(
    val page: SettingsPage,
    val icon: ImageVector,
    val color: Color,
    vararg summary: String,
) {
    /**
     * Blank parts are dropped, so ("A", " ", "B") gives "A • B".
     */
    val summary = summary.filter { it.isNotBlank() }.joinToString(" • ")
}
