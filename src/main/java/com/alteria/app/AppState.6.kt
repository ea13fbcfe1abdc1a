package com.alteria.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alteria.app.data.Attachment
import com.alteria.app.data.AttachmentKind
import com.alteria.app.data.Attachments
import com.alteria.app.data.Chat
import com.alteria.app.data.ContextPlanner
import com.alteria.app.data.DocIndex
import com.alteria.app.data.DocTools
import com.alteria.app.data.Message
import com.alteria.app.data.ModelProfile
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Role
import com.alteria.app.net.ApiMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file is an excerpt of AppState, the chat state holder. It shows the queue of
// messages waiting to be sent, regeneration and the start of generation, waiting for the
// model to become ready, and the helpers that turn history and attachments into API
// messages. Members declared in other parts that this code uses:
//   val conn: ConnState
//   var generating: Boolean
//   val currentChat: Chat?
//   val activeModel: RemoteModel
//   val tidying: Boolean
//   fun connect()
//   private fun systemPrompt(modelProfile: ModelProfile, kit: Toolkit, summary: String): String
//   private fun mutateChat(id: String, save: Boolean = …, f: (Chat) -> Chat)
//   class Toolkit
internal class AppState(internal val app: Application, internal val scope: CoroutineScope) {

    private var connectJob: Job? = null
    private var genJob: Job? = null
    private val files = Attachments(app)
    private val chats: SnapshotStateList<Chat> = mutableStateListOf()
    private val pending: SnapshotStateList<Attachment> = mutableStateListOf()

    private fun queue(text: String) {
        val id = currentChat?.id ?: return
        val pend = pending.toList()
        pending.clear()
        mutateChat(id, save = true) {
            it.copy(
                messages = it.messages + Message(
                    role = Role.USER,
                    content = text,
                    attachments = pend,
                    queued = true,
                ),
            )
        }
    }

    /**
     * Take this chat's queued messages, clearing their queued flag. Returns them folded
     * into one API message, or null when the chat is unknown or has nothing queued.
     */
    internal fun takeQueued(
        chatId: String,
        ctx: Int,
        vision: Boolean,
        docTools: Boolean,
    ): ApiMessage? {
        val chat = chats.find { it.id == chatId } ?: return null
        val taken = chat.messages.filter { it.queued }
        if (taken.isEmpty()) return null
        mutateChat(chatId, save = true) { c ->
            c.copy(messages = c.messages.map { if (it.queued) it.copy(queued = false) else it })
        }
        return mergeUsers(taken.map { userMessage(it, ctx, vision, docTools) })
    }

    /** Fold several API messages into one user message, joining their text and images. */
    private fun mergeUsers(parts: List<ApiMessage>): ApiMessage {
        val content = parts.joinToString("\n\n") { it.content }
        val images = parts.flatMap { it.images }
        return ApiMessage(role = "user", content = content, images = images)
    }

    fun regenerate() {
        val chat = currentChat ?: return
        if (generating || tidying) return
        val msgs = chat.messages
        val lastUser = msgs.indexOfLast { it.role != Role.ASSISTANT }
        val trimmed = if (lastUser >= 0) msgs.take(lastUser + 1) else emptyList()
        if (trimmed.isEmpty()) return
        mutateChat(chat.id) {
            it.copy(messages = trimmed, summaryUpTo = it.summaryUpTo.coerceAtMost(trimmed.size - 1))
        }
        generate(chat.id)
    }

    internal fun generate(chatId: String) {
        val aMsg = Message(
            role = Role.ASSISTANT, content = "", streaming = true, thinking = true,
            time = System.currentTimeMillis(),
        )
        mutateChat(chatId) { it.copy(messages = it.messages + aMsg) }
        generating = true
        Background.clearDone(app)
        Background.start(app, "Thinking…")
        genJob = scope.launch { runGeneration(aMsg, this@AppState, chatId) }
    }

    // ── Request building ────────────────────────────────────────────────────

    /** Connect if needed, wait for the connection attempt, then return the active model. */
    internal suspend fun awaitReady(): RemoteModel {
        if (conn !is ConnState.Ready && conn !is ConnState.Checking) connect()
        connectJob?.join()
        return activeModel
    }

    /** Messages the model still sees live (post-summary). */
    private fun liveHistory(chat: Chat, excludeId: String): List<Message> =
        chat.messages.drop(chat.summaryUpTo).filter {
            it.id != excludeId && it.error == null && (it.content.isNotBlank() || it.attachments.isNotEmpty())
        }

    /** Whether this document is over the planner's inline threshold (too large to inline). */
    private fun isLarge(a: Attachment, ctx: Int) =
        a.kind == AttachmentKind.DOCUMENT && a.chars > ContextPlanner.inlineDocChars(ctx)

    // Cached per attachment id: one parse per document, not one per query.
    private val docIndexes = mutableMapOf<String, DocIndex>()

    /**
     * Documents of a chat that are too large to inline and must be reachable through
     * the document tools. Function-valued so parsing happens only when a tool call
     * actually runs.
     */
    internal fun largeDocs(chatId: String, ctx: Int): List<DocTools.Doc> {
        val chat = chats.first { it.id == chatId }
        val docs = chat.messages.flatMap { it.attachments }.filter { isLarge(it, ctx) && files.file(it).exists() }
        return docs.map { a ->
            DocTools.Doc(a) {
                synchronized(docIndexes) {
                    docIndexes.getOrPut(a.id) { DocIndex(files.readText(a)) }
                }
            }
        }
    }

    /** The request history: the system prompt, then the live messages, with adjacent user turns merged. */
    internal fun apiHistory(
        chatId: String,
        excludeId: String,
        profile: ModelProfile,
        ctx: Int,
        vision: Boolean,
        kit: Toolkit,
    ): List<ApiMessage> {
        val chat = chats.first { it.id == chatId }
        return buildList {
            add(ApiMessage(role = "system", content = systemPrompt(profile, kit, chat.summary)))
            for (m in liveHistory(chat, excludeId)) {
                if (m.role == Role.USER) {
                    val msg = userMessage(m, ctx, vision, kit.docs)
                    if (lastOrNull()?.role == "user" && size > 1) {
                        set(lastIndex, mergeUsers(listOf(last(), msg)))
                    } else {
                        add(msg)
                    }
                } else {
                    add(ApiMessage(role = "assistant", content = profile.historyContent(m)))
                }
            }
        }
    }

    /** Build an API message for a stored user message: small documents are inlined within
     *  the document budget, large ones (with document tools, see [isLarge]) become a preview
     *  addressable through the tools, and the text is prefixed with the message's time. */
    private fun userMessage(m: Message, ctx: Int, vision: Boolean, docTools: Boolean): ApiMessage {
        val docsAtt = m.attachments.filter { it.kind == AttachmentKind.DOCUMENT }
        val imgsAtt = m.attachments.filter { it.kind == AttachmentKind.IMAGE }
        val (largeDocs, smallDocs) =
            if (docTools) docsAtt.partition { isLarge(it, ctx) } else (emptyList<Attachment>() to docsAtt)
        val perDoc = ContextPlanner.docCharBudget(ctx)
        val total = smallDocs.sumOf { it.chars }.coerceAtLeast(1)
        val injected = StringBuilder()

        for (a in largeDocs) {
            val idx = synchronized(docIndexes) {
                docIndexes.getOrPut(a.id) { DocIndex(files.readText(a)) }
            }
            if (idx.pageCount == 0) {
                injected.append("[Attached document \"${a.name}\" is missing from this device; ask the user to attach it again.]\n\n")
                continue
            }
            val preview = idx.read(1, idx.pageCount, ContextPlanner.previewChars(ctx)).first
            injected.append("<document name=\"${a.name}\" ${idx.unit}s=\"${idx.pageCount}\" mode=\"preview\">\n")
            injected.append(preview)
            injected.append("\n[… preview only. This document is too large to include in full. Use search_document to find ")
            injected.append("passages and read_document to read ${idx.unit}s; cite ${idx.unit} numbers.]\n</document>\n\n")
        }

        for (a in smallDocs) {
            val full = files.readText(a)
            if (full.isEmpty() && a.chars > 0) {
                injected.append("[Attached document \"${a.name}\" is missing from this device; ask the user to attach it again.]\n\n")
                continue
            }
            val cap = if (total <= perDoc) full.length else (perDoc.toLong() * a.chars / total).toInt()
            val body = if (full.length <= cap) full else
                full.take(cap) + "\n[… truncated: showing $cap of ${full.length} characters to fit the context window]"
            injected.append("<document name=\"${a.name}\"")
            if (a.pages > 0) injected.append(" pages=\"${a.pages}\"")
            injected.append(">\n").append(body).append("\n</document>\n\n")
        }

        if (imgsAtt.isNotEmpty() && !vision) {
            injected.append("[${imgsAtt.size} image(s) attached, but the current model can't see images]\n\n")
        }

        val typed = m.content.ifEmpty { if (docsAtt.isNotEmpty() || imgsAtt.isNotEmpty()) "(see attachment)" else "" }
        injected.append(typed)
        return ApiMessage(
            role = "user",
            content = "[${STAMP.get()!!.format(Date(m.time))}] ${injected}",
            images = if (vision) imgsAtt.mapNotNull { files.readBase64(it) } else emptyList(),
        )
    }

    private fun estimate(m: Message, ctx: Int, docTools: Boolean): Int {
        var t = ContextPlanner.tokens(m.content)
        for (a in m.attachments) {
            t += when {
                a.kind == AttachmentKind.IMAGE -> 1100
                docTools && isLarge(a, ctx) ->
                    ContextPlanner.tokensForChars(ContextPlanner.previewChars(ctx) + 400)
                else -> ContextPlanner.tokensForChars(minOf(a.chars, ContextPlanner.docCharBudget(ctx)))
            }
        }
        return t
    }

    companion object {
        /** SimpleDateFormat is not thread-safe, hence one per thread. */
        private val STAMP: ThreadLocal<SimpleDateFormat> = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat =
                SimpleDateFormat("EEE d MMM yyyy HH:mm ZZZ", Locale.ENGLISH)
        }
    }
}
