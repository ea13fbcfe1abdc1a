/*
 * Keeps fixed icon and text content in top-level values, each built once, so callers reuse one
 * lambda instance per Compose slot.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless content lambdas shared by the chat extras UI.

internal val ImageIcon: @Composable () -> Unit = { Icon(Icons.Default.Image, null) }

internal val FilesLabel: @Composable () -> Unit = { Text("Files (PDF, text)") }

/**
 * A null content description leaves the icon unannounced by screen readers, so nearby text must
 * convey its meaning.
 */
internal val AttachFileIcon: @Composable () -> Unit = { Icon(Icons.Default.AttachFile, null) }

internal val LanguageIcon: @Composable () -> Unit = { Icon(Icons.Default.Language, null) }

/**
 * The RowScope receiver lets this, like OkButtonText, fill a Material 3 button's content slot.
 */
internal val CloseButtonText: @Composable (RowScope.() -> Unit) = { Text("Close") }

internal val OkButtonText: @Composable (RowScope.() -> Unit) = { Text("OK") }

internal val ContextWindowLabel: @Composable () -> Unit = { Text("Context window") }
