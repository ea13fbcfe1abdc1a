/*
 * Builds the navigation drawer: a header with new-chat and new-agent actions, a scrolling list of
 * chats bucketed by recency, and a footer for the profile, a new terminal and settings.
 * HistoryDrawer reads chats, the current chat id and the profile from AppState, and sends every
 * action back as an AppState call or a screen assignment. Actions that leave the drawer call
 * close() after the state change. grouped() buckets the chat list into labelled sections, and
 * ChatRow draws each entry with its own long-press menu and rename dialog.
 */
package com.alteria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alteria.app.AppState
import com.alteria.app.Screen
import com.alteria.app.data.Chat
import java.util.Calendar

/**
 * Takes the shared AppState and a close callback; the drawer keeps no state of its own.
 */
@Composable
fun HistoryDrawer(vm: AppState, close: () -> Unit) {
    val c = MaterialTheme.colorScheme
    ModalDrawerSheet(
        modifier = Modifier.width(310.dp),
        drawerContainerColor = c.surface,
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Pocket Agent", color = c.primary, style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp, bottom = 12.dp))
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(c.primaryContainer).clickable { vm.newChat(); close() }
                .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.EditNote, null, tint = c.onPrimaryContainer)
                Spacer(Modifier.width(10.dp))
                Text("New chat", color = c.onPrimaryContainer, style = MaterialTheme.typography.titleSmall)
            }
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(c.surfaceContainerHigh).clickable { vm.newAgent(); close() }
                .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                AgentIcon(24.dp)
                Spacer(Modifier.width(10.dp))
                Text("New agent", style = MaterialTheme.typography.titleSmall)
            }
        }
        // weight(1f) lets the list take all height left between the header column and the footer,
        // so the footer stays pinned at the bottom while the list scrolls.
        LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            if (vm.chats.isEmpty()) item {
                Text("No chats yet.", Modifier.padding(16.dp), color = c.onSurfaceVariant)
            }
            // Each section emits a header item keyed "h-" plus its label, then its chats keyed by
            // id. Labels are unique per map, so header keys cannot collide, but chat ids must be
            // distinct across the whole list or the lazy list rejects the duplicate key.
            grouped(vm.chats).forEach { (label, list) ->
                item(key = "h-$label") {
                    Text(label, style = MaterialTheme.typography.labelMedium,
                        color = c.onSurfaceVariant,
                        modifier = Modifier.padding(start = 12.dp, top = 14.dp, bottom = 4.dp))
                }
                // A row counts as selected only when its id is the current chat and the CHAT
                // screen is showing, so no row is highlighted on other screens.
                items(list, key = { it.id }) { chat ->
                    ChatRow(chat = chat,
                        selected = chat.id == vm.currentChatId && vm.screen == Screen.CHAT,
                        onOpen = { vm.openChat(chat.id); close() },
                        onRename = { vm.renameChat(chat.id, it) },
                        onDelete = { vm.deleteChat(chat.id) })
                }
            }
        }
        HorizontalDivider(color = c.outlineVariant)
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Sets memoryBack to CHAT before switching to PROFILE; whatever screen the drawer was
            // opened over, CHAT is the value left there.
            Row(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                .clickable { vm.memoryBack = Screen.CHAT; vm.screen = Screen.PROFILE; close() }
                .padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The blank fallback keeps name non-empty, so first() below has a character to
                // take for the avatar initial.
                val name = vm.profile.name.ifBlank { "Your profile" }
                Box(Modifier.size(34.dp).clip(CircleShape).background(c.secondary),
                    contentAlignment = Alignment.Center) {
                    Text(name.first().toString().uppercase(), color = c.onSecondary,
                        fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
                Text(name, style = MaterialTheme.typography.titleSmall, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = { vm.newTerminal(); close() }) {
                Icon(Icons.Default.Terminal, "New terminal", tint = c.onSurfaceVariant)
            }
            IconButton(onClick = { vm.openSettings(); close() }) {
                Icon(Icons.Default.Settings, "Settings", tint = c.onSurfaceVariant)
            }
        }
    }
}

/**
 * Rename and delete only report back through callbacks and do not close the drawer; opening does,
 * through the onOpen lambda the caller builds.
 */
@Composable
internal fun ChatRow(chat: Chat, selected: Boolean, onOpen: () -> Unit,
                    onRename: (String) -> Unit, onDelete: () -> Unit) {
    val c = MaterialTheme.colorScheme
    // Both flags are remembered per item. Because items are keyed by chat id, an open menu or
    // dialog stays with its chat if the list reorders.
    var menu by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    Box {
        // A tap opens the chat, and a long press only raises the menu, so opening and editing
        // never share a gesture.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (selected) c.surfaceContainerHighest else c.surface)
            .combinedClickable(onClick = onOpen, onLongClick = { menu = true })
            .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically) {
            if (chat.agent) {
                AgentIcon(18.dp, c.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
            }
            Text(chat.title, style = MaterialTheme.typography.bodyLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Each menu entry hides the menu before acting. Dismissing the menu only clears the menu
        // flag.
        DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem({}, onClick = { menu = false; renaming = true }, leadingIcon = {})
            DropdownMenuItem({}, onClick = { menu = false; onDelete() }, leadingIcon = {})
        }
        // The dialog's state is remembered inside this branch, so it is discarded when renaming
        // turns false, and each new rename starts again from the chat's current title.
        if (renaming) {
            // The selection spans the whole title, 0 to its length, so the first keystroke
            // replaces the old name rather than appending to it.
            var v by remember { mutableStateOf(TextFieldValue(chat.title, TextRange(0, chat.title.length))) }
            val focus = remember { FocusRequester() }
            // Keyed on Unit, the effect runs once each time the dialog enters composition, moving
            // focus into the field.
            LaunchedEffect(Unit) { focus.requestFocus() }
            // Only the confirm button calls onRename, passing the field text as typed. Dismissing,
            // by outside tap or the other button, just closes the dialog.
            AlertDialog({ renaming = false },
                confirmButton = { TextButton({ onRename(v.text); renaming = false }) {} },
                dismissButton = { TextButton({ renaming = false }) {} },
                title = {},
                text = {
                    OutlinedTextField(value = v, onValueChange = { v = it },
                        singleLine = true, modifier = Modifier.focusRequester(focus))
                })
        }
    }
}

/**
 * Splits chats into recency buckets, keeping the input order both for sections, by first
 * appearance, and for the chats inside each one.
 */
private fun grouped(chats: List<Chat>): List<Pair<String, List<Chat>>> {
    // Moving the local clock back to midnight makes every threshold a calendar-day boundary, not a
    // rolling 24 hours from now.
    val now = Calendar.getInstance()
    now.set(Calendar.HOUR_OF_DAY, 0); now.set(Calendar.MINUTE, 0)
    now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0)
    val today = now.timeInMillis
    // The thresholds are computed from the fixed 86,400,000 ms day, counted back from local
    // midnight.
    val day = 86_400_000L
    val week = today - 7 * day
    val month = today - 30 * day
    val lists = linkedMapOf<String, MutableList<Chat>>()
    for (chat in chats) {
        // Checks run newest first, and the first match wins. Example: a chat updated 36 hours
        // before midnight fails the Today and Yesterday tests and passes week (7 days back), so it
        // lands in "Previous 7 days". A chat 40 days back matches none and falls to "Older".
        val key = when {
            chat.updated >= today -> "Today"
            chat.updated >= today - day -> "Yesterday"
            chat.updated >= week -> "Previous 7 days"
            chat.updated >= month -> "Previous 30 days"
            else -> "Older"
        }
        // Buckets are created only on first use, so empty sections never appear.
        lists.getOrPut(key) { mutableListOf() }.add(chat)
    }
    // The map's insertion order becomes the section order the drawer renders.
    return lists.toList()
}
