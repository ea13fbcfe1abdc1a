package com.alteria.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alteria.app.agent.Terminals
import com.alteria.app.data.Attachment
import com.alteria.app.data.Attachments
import com.alteria.app.data.Chat
import com.alteria.app.data.Memory
import com.alteria.app.data.Message
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Role
import com.alteria.app.data.Store
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState(val app: Application, private val store: Store) {
    private val files = Attachments(app, store)

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val chats = mutableStateListOf<Chat>()
    private val memories = mutableStateListOf<Memory>()
    /** Memory texts the last tidy proposal was made from. */
    private var tidyFrom: Set<String> = emptySet()

    /** Attachments staged for the next message; cleared on send. */
    val pending = mutableStateListOf<Attachment>()

    fun applyTidy() {
        val proposal = tidyProposal ?: return
        val existing = memories.associateBy { it.text }
        // Memories added after the proposal was made are not in tidyFrom, so they survive the tidy
        // alongside the proposal.
        val kept = memories.filter { it.text !in tidyFrom }
        // Reuses the existing Memory when the text is unchanged, so only new texts get fresh
        // Memory objects.
        val applied = proposal.map { existing[it] ?: Memory(text = it) }
        memories.clear(); memories.addAll(kept + applied)
        store.saveMemories(memories)
        tidyProposal = null
    }

    /** Copies picked documents into app storage and stages them for the next message. */
    fun attach(uris: List<Uri>) {
        // True when no model is active or the active model does not report vision as false.
        val vision = activeModel?.vision != false
        for (uri in uris) {
            // Counted before the launch so send() is blocked as soon as attach() returns, not when
            // the import starts.
            importing++
            scope.launch {
                try {
                    pending.addAll(files.import_(uri, vision))
                } catch (e: CancellationException) {
                    throw e // don't swallow coroutine cancellation
                } catch (e: Exception) {
                    notice = (e as? Attachments.ImportException)?.message ?: "Couldn't attach file: ${e.message}"
                } finally {
                    // In finally so a failed or cancelled import still releases the send block.
                    importing--
                }
            }
        }
    }

    fun removePending(attachment: Attachment) {
        pending.remove(attachment)
        files.discard(attachment)
    }

    /** The local copy of an attachment. */
    fun attachmentFile(attachment: Attachment): File = files.file(attachment)

    /** True when [attachment]'s file no longer exists in local storage. */
    fun attachmentMissing(attachment: Attachment): Boolean = !files.file(attachment).exists()

    /**
     * Open a clean chat. A reply that is still generating keeps running in the
     * current chat, so nothing is reset in that case.
     */
    fun freshStart() {
        screen = Screen.CHAT
        // Only the screen changes while a reply is generating.
        if (generating) return
        draftAgent = false
        currentChatId = null
        store.setLastChatId(null)
    }

    /** Shared body for [newChat]/[newAgent]: cancel any turn and open the matching draft. */
    private fun startDraft(agent: Boolean) {
        // Cancel any in-flight generation and clear the open chat so the draft screen shows.
        genJob?.cancel()
        draftAgent = agent
        currentChatId = null
        store.setLastChatId(null)
        screen = Screen.CHAT
    }

    /** Fresh everyday chat. */
    fun newChat() = startDraft(agent = false)

    /** Fresh agent chat. */
    fun newAgent() = startDraft(agent = true)

    fun openChat(id: String) {
        // Stop generation only when switching to a *different* chat.
        if (generating && id != currentChatId) stop()
        draftAgent = false
        currentChatId = id
        store.setLastChatId(id)
        screen = Screen.CHAT
    }

    fun deleteChat(id: String) {
        // Switching to a draft first cancels any turn still writing into the chat being deleted.
        if (id == currentChatId) newChat()
        chats.removeAll { it.id == id }
        store.deleteChat(id)
        Terminals.forget(app, id)
    }

    fun renameChat(id: String, title: String) = mutateChat(id, true) {
        // A blank title keeps the old one, but the title is locked either way.
        it.copy(title = title.trim().ifEmpty { it.title }, titleLocked = true)
    }

    /** Delete every chat and any staged attachments. */
    fun deleteAllChats() {
        // Cancels generation and closes the open chat before every chat is removed.
        newChat()
        chats.filter { it.agent }.forEach { Terminals.forget(app, it.id) }
        chats.clear()
        pending.clear()
        store.deleteAllChats()
        refreshUsage()
    }

    var keepFilesDays by mutableStateOf(1)
        private set
    /** Human-readable total size of locally kept attached files, refreshed from disk. */
    var storageUsed by mutableStateOf("…")
        private set

    /** Set how long attached files survive, then sweep immediately so the new rule applies now. */
    fun updateKeepFilesDays(days: Int) {
        keepFilesDays = days
        store.setKeepFilesDays(days)
        scope.launch(Dispatchers.IO) {
            store.cleanUpAttachments(days)
            withContext(Dispatchers.Main) { refreshUsage() }
        }
    }

    /** Recompute the size of the local attachments dir off the main thread. */
    fun refreshUsage() {
        scope.launch {
            val (bytes, files) = withContext(Dispatchers.IO) { store.attachmentsUsage() }
            // For example, 1572864 bytes in 3 files shows "1.5 MB · 3 attached files".
            storageUsed = "%.1f MB".format(bytes / (1024.0 * 1024.0)) + " · " + files + " attached file" + if (files == 1) "" else "s"
        }
    }

    private var genJob: Job? = null
    private var tidyJob: Job? = null

    /** Cancel the current reply or tidy-up, whichever is running. */
    fun stop() {
        genJob?.cancel()
        tidyJob?.cancel()
    }

    /**
     * Recent message text, attachment names, profile and memory text and the model name,
     * used as vocabulary hints for dictation.
     */
    fun dictationVocab(): List<String> = buildList {
        val chat = currentChat
        chat?.messages?.takeLast(40)?.forEach {
            add(it.content.take(4000))
            it.attachments.forEach { attachment -> add(attachment.name) }
        }
        pending.forEach { add(it.name) }
        // Profile and memories are only hinted for everyday chats, or for an everyday draft when
        // no chat is open.
        if (if (chat != null) !chat.agent else !draftAgent) {
            add(profile.name)
            add(profile.about)
            memories.forEach { add(it.text) }
        }
        activeModel?.let { add(it.displayName) }
    }

    /** Send a user message (and any staged attachments) and start generating the reply. */
    fun send(text: String) {
        val trimmed = text.trim()
        // Blocked while tidying or while any import is still running, so a message never goes out
        // without the files being imported.
        if ((trimmed.isEmpty() && pending.isEmpty()) || tidying || importing > 0) return
        if (generating) { queue(trimmed); return }
        // Copy before clearing, because the message keeps this list after pending is emptied.
        val toSend = pending.toList()
        pending.clear()
        // For example, "Hello\nworld" gives the title "Hello". With no text it uses the first
        // attachment's name, otherwise "New chat".
        val title = trimmed.lineSequence().firstOrNull()?.take(48)?.takeIf { it.isNotEmpty() }
            ?: toSend.firstOrNull()?.name ?: "New chat"
        // Create the chat lazily on the first message.
        val chat = currentChat ?: Chat(title = title, agent = draftAgent).also {
            chats.add(0, it)
            currentChatId = it.id; store.setLastChatId(it.id)
        }
        mutateChat(chat.id) {
            it.copy(messages = it.messages + Message(
                role = Role.USER, content = trimmed, attachments = toSend))
        }
        generate(chat.id)
    }

}
