package com.alteria.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.alteria.app.AppState
import com.alteria.app.ConnState
import com.alteria.app.SettingsPage
import com.alteria.app.data.Attachment
import com.alteria.app.data.AttachmentKind
import com.alteria.app.data.Message
import com.alteria.app.data.Prices
import com.alteria.app.data.Role
import com.alteria.app.data.ToolState
import com.alteria.app.voice.Dictation
import com.alteria.app.voice.VoiceMemory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The chat screen in its drawer of past chats. */
@Composable
fun ChatRoot(vm: AppState) {
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = { HistoryDrawer(vm) { scope.launch { closeChatRootDrawer(drawer) } } },
    ) {
        ChatPane(vm, onMenu = { scope.launch { openChatRootDrawer(drawer) } })
    }
}

/** True when the list's last item ends within [slackPx] of the bottom of the viewport. */
fun LazyListState.atBottom(slackPx: Int): Boolean {
    val info = layoutInfo
    val last = info.visibleItemsInfo.lastOrNull() ?: return true
    return last.index == info.totalItemsCount - 1 && last.offset + last.size <= info.viewportEndOffset + slackPx
}

fun setFollow(follow: MutableState<Boolean>, on: Boolean) { follow.value = on }

/**
 * Puts dictated [text] into the composer at the cursor, spaced from what is around it, and keeps
 * it in [dictatedText] so that what is sent can be compared with what was heard.
 */
fun dictated(field: MutableState<TextFieldValue>, dictatedText: MutableState<String>, text: String) {
    if (text.isBlank()) return
    val v = field.value
    val before = v.text.substring(0, v.selection.start)
    val after = v.text.substring(v.selection.end)
    val insert = (if (before.isNotEmpty() && !before.last().isWhitespace()) " " else "") + text.trim() +
        (if (after.isNotEmpty() && !after.first().isWhitespace()) " " else "")
    field.value = TextFieldValue(before + insert + after, TextRange(before.length + insert.length))
    dictatedText.value = (dictatedText.value + " " + text.trim()).trim()
}

@Composable
private fun ChatPane(vm: AppState, onMenu: () -> Unit) {
    val chat = vm.currentChat
    var newMenu by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(chat?.title ?: if (vm.draftAgent) "New agent" else "New chat", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        vm.activeModel?.let { Text(it.displayName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                },
                navigationIcon = { IconButton(onClick = onMenu, content = MenuIcon) },
                actions = {
                    if (chat?.agent == true) IconButton(onClick = { vm.openTerminal(chat.id) }, content = TerminalIcon)
                    Box {
                        IconButton(onClick = { newMenu = true }, content = EditNoteIcon)
                        DropdownMenu(newMenu, { newMenu = false }) {
                            DropdownMenuItem(text = NewChatLabel, onClick = { newMenu = false; vm.newChat() }, leadingIcon = EditNoteIcon)
                            DropdownMenuItem(text = NewAgentLabel, onClick = { newMenu = false; vm.newAgent() }, leadingIcon = NewAgentIcon)
                        }
                    }
                },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (val conn = vm.conn) {
                    ConnState.NoKeys -> Centered("Add an API key of a provider to start chatting.") {
                        Button(onClick = { vm.openSettings(SettingsPage.KEYS) }, content = AddApiKeyButtonText)
                    }
                    is ConnState.Failed -> Centered(conn.reason) {
                        Button(onClick = { vm.connect() }, content = TryAgainButtonText)
                        OutlinedButton(onClick = { vm.openSettings(SettingsPage.KEYS) }, content = ApiKeysButtonText)
                    }
                    is ConnState.NeedsModel -> Centered(conn.reason) {
                        Button(onClick = { vm.openSettings(SettingsPage.MODEL) }, content = ChooseModelButtonText)
                    }
                    ConnState.Checking -> if (chat == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                        else Messages(vm)
                    else -> if (chat == null && vm.draftAgent) AgentIntro(vm) else Messages(vm)
                }
            }
            ApprovalCard(vm)
            Composer(vm)
        }
    }
    vm.notice?.takeIf { it.isNotBlank() }?.let { notice ->
        AlertDialog(
            onDismissRequest = { vm.notice = null },
            confirmButton = { TextButton(onClick = { vm.notice = null }, content = ComposableSingletonsSpending.okButtonLabel) },
            dismissButton = if ("budget" in notice || "limit" in notice) {
                { TextButton(onClick = { vm.notice = null; vm.openSettings(SettingsPage.SPENDING) }, content = ComposableSingletonsSpending.spendingSettingsButtonLabel) }
            } else null,
            text = { Text(notice) },
        )
    }
}

@Composable
private fun Centered(text: String, buttons: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        buttons()
    }

/** The chat's messages; the list follows new text at the bottom until the user scrolls away. */
@Composable
private fun Messages(vm: AppState) {
    val chat = vm.currentChat
    val messages = chat?.messages.orEmpty()
    val list = rememberLazyListState()
    val follow = remember(chat?.id) { mutableStateOf(true) }
    val slack = with(LocalDensity.current) { 48.dp.roundToPx() }
    LaunchedEffect(list) { list.interactionSource.interactions.collect(FollowDragCollector(follow)) }
    LaunchedEffect(list) { snapshotFlow { list.isScrollInProgress }.collect(FollowBottomCollector(list, slack, follow)) }
    val last = messages.lastOrNull()
    LaunchedEffect(messages.size, last?.content?.length, last?.toolSteps?.size, follow.value) {
        // To the last message, then on to its end.
        if (follow.value && messages.isNotEmpty()) { list.scrollToItem(messages.lastIndex); list.scrollBy(100_000f) }
    }
    if (messages.isEmpty()) {
        Centered("Ask anything.") {}
        return
    }
    val lastReply = messages.indexOfLast { it.role == Role.ASSISTANT }
    LazyColumn(Modifier.fillMaxSize(), state = list, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        itemsIndexed(messages, key = { _, m -> m.id }) { i, m ->
            if (m.role == Role.USER) UserMessage(vm, m) else Reply(vm, m, last = i == lastReply && !vm.generating)
        }
    }
}

@Composable
private fun UserMessage(vm: AppState, m: Message) {
    val extra = LocalExtra.current
    Column(Modifier.fillMaxWidth().padding(start = 48.dp, end = 12.dp), horizontalAlignment = Alignment.End) {
        m.attachments.forEach { AttachmentChip(vm, it) }
        if (m.content.isNotBlank()) Surface(shape = RoundedCornerShape(18.dp), color = extra.userBubble) {
            Text(m.content, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = extra.onUserBubble, style = MaterialTheme.typography.bodyLarge)
        }
        if (m.queued) Text("Queued", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun AttachmentChip(vm: AppState, a: Attachment, onRemove: (() -> Unit)? = null) {
    val c = MaterialTheme.colorScheme
    var open by remember { mutableStateOf(false) }
    val thumb by produceState<ImageBitmap?>(null, a.id) {
        if (a.kind == AttachmentKind.IMAGE) value = withContext(Dispatchers.IO) { decodeThumb(vm.attachmentFile(a), 480) }
    }
    Row(Modifier.padding(vertical = 2.dp).clip(RoundedCornerShape(12.dp)).background(c.surfaceContainerHigh)
        .clickable(enabled = thumb != null) { open = true }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        thumb?.let { Image(it, a.name, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))) }
            ?: Icon(Icons.Default.Description, null, tint = c.onSurfaceVariant)
        Column(Modifier.padding(horizontal = 8.dp).widthIn(max = 200.dp)) {
            Text(a.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            val info = listOfNotNull(
                if (a.pages > 0) "${a.pages} pages" else null,
                a.note, "no longer on this phone".takeIf { vm.attachmentMissing(a) })
            if (info.isNotEmpty()) Text(info.joinToString(" · "), style = MaterialTheme.typography.labelSmall, color = c.onSurfaceVariant)
        }
        onRemove?.let { IconButton(onClick = it, modifier = Modifier.size(28.dp)) { Icon(Icons.Default.Close, "Remove ${a.name}") } }
    }
    if (open) thumb?.let { img ->
        AlertDialog(onDismissRequest = { open = false }, confirmButton = { TextButton(onClick = { open = false }, content = CloseButtonText) },
            text = { Image(img, a.name, Modifier.fillMaxWidth()) })
    }
}

@Composable
private fun Reply(vm: AppState, m: Message, last: Boolean) {
    val c = MaterialTheme.colorScheme
    val uri = LocalUriHandler.current
    var showThinking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (m.thinking.isNotBlank() || m.thinkingActive) {
            Text(if (m.thinkingActive) "Thinking…" else "Thought for ${(m.thinkingMs + 999) / 1000}s",
                Modifier.clickable { showThinking = !showThinking }, color = c.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            if (showThinking) Text(m.thinking, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        m.status?.let { Text(it, color = c.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
        for (s in m.toolSteps) Column {
            Text((when (s.state) { ToolState.RUNNING -> "… "; ToolState.DONE -> "✓ "; ToolState.FAILED -> "✗ " }) + s.label,
                color = if (s.state == ToolState.FAILED) c.error else c.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            s.detail?.let { Text(it, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 6) }
            s.links.take(5).forEach { (title, url) ->
                Text(title, Modifier.clickable { runCatching { uri.openUri(url) } }.padding(start = 12.dp), color = c.primary,
                    style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (m.content.isNotBlank()) MarkdownBlocks(remember(m.content) { parseBlocks(m.content) })
        m.error?.let { Text(it, color = c.error, style = MaterialTheme.typography.bodyMedium) }
        m.memoryNote?.let { Text("Remembered: $it", color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            m.costUsd?.let { Text((if (m.costEstimated) "~" else "") + Prices.format(it), color = c.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
            Spacer(Modifier.weight(1f))
            if (last) IconButton(onClick = remember(vm) { RegenerateCallback(vm) }) { Icon(Icons.Default.Refresh, "Regenerate") }
        }
    }
}

/** The message box: attachments, text, voice typing, and send or stop. */
@Composable
private fun Composer(vm: AppState) {
    val c = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    val field = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    val dictatedText = rememberSaveable { mutableStateOf("") }
    var attachMenu by remember { mutableStateOf(false) }
    val dictation = remember { Dictation(ctx) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, dictation) {
        val watch = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) dictation.stop(DictatedWatcher(field, dictatedText)) }
        lifecycle.addObserver(watch)
        DictationDisposable(lifecycle, watch, dictation)
    }
    val images = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> -> if (uris.isNotEmpty()) vm.attach(uris) }
    val docs = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> -> if (uris.isNotEmpty()) vm.attach(uris) }
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) dictation.start(vm.dictationVocab())
    }
    fun send() {
        val text = field.value.text
        if (dictatedText.value.isNotBlank()) VoiceMemory.learn(ctx, dictatedText.value, text)
        vm.send(text)
        field.value = TextFieldValue("")
        dictatedText.value = ""
    }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        if (vm.pending.isNotEmpty() || vm.importing > 0) Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            vm.pending.forEach { a -> AttachmentChip(vm, a) { vm.removePending(a) } }
            if (vm.importing > 0) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
        if (dictation.active) {
            VoiceBar(dictation, canSend = !vm.tidying, onCancel = { dictation.cancel() },
                onStop = { dictation.stop(DictatedWatcher(field, dictatedText)) },
                onSend = { dictation.stop { text -> DictatedWatcher(field, dictatedText)(text); send() } })
            return
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Box {
                IconButton(onClick = { attachMenu = true }) { Icon(Icons.Default.Add, "Attach") }
                DropdownMenu(attachMenu, { attachMenu = false }) {
                    DropdownMenuItem(text = { Text("Images") }, leadingIcon = ImageIcon, onClick = { attachMenu = false; images.launch("image/*") })
                    DropdownMenuItem(text = FilesLabel, leadingIcon = AttachFileIcon, onClick = {
                        attachMenu = false; docs.launch(arrayOf("application/pdf", "text/*", "application/json"))
                    })
                    DropdownMenuItem(text = { Text(if (vm.webSearch) "Web search: on" else "Web search: off") }, leadingIcon = LanguageIcon,
                        onClick = { vm.updateWebSearch(!vm.webSearch) })
                }
            }
            TextField(
                value = field.value, onValueChange = { field.value = it },
                modifier = Modifier.weight(1f).heightIn(max = 200.dp),
                placeholder = { Text(if (vm.currentChat?.agent == true || vm.draftAgent) "Tell the agent what to do" else "Message") },
                shape = RoundedCornerShape(24.dp),
                colors = TextFieldDefaults.colors(focusedIndicatorColor = c.surface.copy(alpha = 0f), unfocusedIndicatorColor = c.surface.copy(alpha = 0f)),
            )
            val text = field.value.text
            when {
                vm.generating && text.isBlank() -> IconButton(onClick = { vm.stop() }) { Icon(Icons.Default.Stop, "Stop") }
                text.isBlank() && vm.pending.isEmpty() -> IconButton(onClick = { mic.launch(android.Manifest.permission.RECORD_AUDIO) }) {
                    Icon(Icons.Default.Mic, "Voice typing")
                }
                else -> IconButton(onClick = { send() }, enabled = vm.importing == 0 && !vm.tidying) { Icon(Icons.Default.ArrowUpward, "Send") }
            }
        }
    }
}
