/*
 * Supplies the menu and terminal icons, the new chat and new agent labels, and button labels as
 * top-level lambdas, each built once and reused.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Stateless content lambdas shared by the chat screen chrome.

internal val MenuIcon: @Composable () -> Unit = { Icon(Icons.Default.Menu, "History") }

internal val TerminalIcon: @Composable () -> Unit = { Icon(Icons.Default.Terminal, "Terminal") }

internal val NewChatLabel: @Composable () -> Unit = { Text("New chat") }

internal val EditNoteIcon: @Composable () -> Unit = { Icon(Icons.Default.EditNote, null) }

internal val NewAgentLabel: @Composable () -> Unit = { Text("New agent") }

/**
 * Fixes the AgentIcon size at 22.dp for every use of this lambda.
 */
internal val NewAgentIcon: @Composable () -> Unit = { AgentIcon(22.dp) }

/**
 * These RowScope lambdas fit Material 3 button content slots directly.
 */
internal val AddApiKeyButtonText: @Composable (RowScope.() -> Unit) = { Text("Add an API key") }

internal val TryAgainButtonText: @Composable (RowScope.() -> Unit) = { Text("Try again") }

internal val ApiKeysButtonText: @Composable (RowScope.() -> Unit) = { Text("API keys") }

internal val ChooseModelButtonText: @Composable (RowScope.() -> Unit) = { Text("Choose a model") }
