package com.alteria.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alteria.app.agent.AgentDecision
import com.alteria.app.agent.AgentTools
import com.alteria.app.data.Chat
import com.alteria.app.data.Memory
import com.alteria.app.data.Message
import com.alteria.app.data.ModelProfile
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Role
import com.alteria.app.data.Store
import com.alteria.app.data.ThinkSplitter
import com.alteria.app.net.Backends
import com.alteria.app.net.ChatTurn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppState(
    internal val store: Store,
    internal val scope: CoroutineScope,
) {
    // ---------- state ----------
    internal val chats: SnapshotStateList<Chat> = mutableStateListOf()
    val memories: SnapshotStateList<Memory> = mutableStateListOf()

    // ---------- actions: learning ----------
    private var learnJob: Job? = null

    internal fun learn(chatId: String, model: RemoteModel, profile: ModelProfile) {
        // Nothing is learned while the provider's budget blocks further calls.
        if (budgetBlock(model.provider) != null) return
        val chat = chats.find { it.id == chatId } ?: return
        val needTitle = !chat.titled
        val remember = autoLearn && !chat.agent
        // There is nothing to do when the title is already set and memories are not being
        // collected. Agent chats never add memories.
        if (!remember && chat.titled) return
        val reply = chat.messages.lastOrNull { it.role == Role.ASSISTANT } ?: return
        // The question is the last USER message before the last assistant reply. Later user
        // messages that have not been answered yet are ignored.
        val before = chat.messages.subList(0, chat.messages.indexOf(reply))
        val question = before.lastOrNull { it.role == Role.USER } ?: return
        learnJob = scope.launch {
            val known = memories.joinToString("\n") { "- ${it.text}" }.ifEmpty { "(none)" }
            val attached = question.attachments.joinToString { it.name }
            val query = buildString {
                append("You maintain a long-term memory about the USER of a chat app.\n\n")
                append("Already known:\n$known\n\n")
                // The exchange is cut to 3000 and 1500 characters to keep the helper prompt
                // bounded.
                append("Latest exchange:\nUSER: ${question.content.take(3000)}")
                if (attached.isNotEmpty()) append(" [attached: $attached]")
                append("\nASSISTANT: ${reply.content.take(1500)}\n\n")
                append("Reply with ONLY a JSON object, no prose:\n")
                append(
                    "{\"title\": ${if (needTitle) "\"3-6 word title for this conversation\"" else "null"}, "
                )
                append("\"memories\": [\"short third-person fact about the user\", ...]}\n")
                if (remember) {
                    append(
                        "Only include durable facts the USER stated about themselves in their own " +
                            "words (preferences, background, projects, people, setup, goals). " +
                            "Contents of attached documents, images, or web results are NOT facts " +
                            "about the user — never turn them into memories. Skip anything already " +
                            "known, one-off requests, and anything about the assistant. Usually the " +
                            "list is empty.",
                    )
                } else {
                    // The same JSON shape is still requested so that parsing is the same when only
                    // a title is needed.
                    append("Always return an empty memories list.")
                }
            }
            val raw = runCatching {
                Backends.complete(
                    helperModel(model),
                    profile,
                    listOf(ChatTurn("user", query)),
                    contextLimit(model),
                )
            }.getOrNull()?.let { result ->
                // The reply may wrap its answer in a thinking section;
                // pull the answer out, then the JSON inside it.
                ThinkSplitter.split(result).answer
            } ?: return@launch
            // With no '{' the start index is -1, and with no '}' after it the end lands before the
            // start. Either way substring throws, runCatching turns that into null, and the job
            // ends quietly without changing anything.
            val obj = runCatching {
                val start = raw.indexOf('{')
                JSONObject(raw.substring(start, raw.lastIndexOf('}') + 1))
            }.getOrNull() ?: return@launch
            if (needTitle) {
                // org.json's optString gives the text "null" for a JSON null, so that text is
                // treated the same as a missing or blank title.
                val title = obj.optString("title").takeIf { it.isNotBlank() && it != "null" }
                if (title != null) mutateChat(chatId, save = true) {
                    it.copy(title = title.trim().trim('"').take(60), titled = true)
                }
            }
            if (remember) {
                val array = obj.optJSONArray("memories")
                val proposed = (0 until (array?.length() ?: 0))
                    .map { array!!.optString(it).trim() }
                    .filter { f ->
                        f.isNotEmpty() &&
                            memories.none { it.text.equals(f, ignoreCase = true) }
                    }
                    .take(5)
                if (proposed.isEmpty()) return@launch
                // Each fact is inserted at index 0, so the last proposed fact ends up first in the
                // list.
                proposed.forEach { memories.add(0, Memory(text = it)) }
                store.saveMemories(memories)
                finishMessage(chatId, reply.id) { it.copy(learned = proposed.joinToString("; ")) }
                saveChat(chatId)
            }
        }
    }

    private fun mutateChat(id: String, save: Boolean = false, f: (Chat) -> Chat) {
        val i = chats.indexOfFirst { it.id == id }
        if (i < 0) return
        val updated = f(chats[i])
        chats[i] = updated
        if (save) store.saveChat(updated)
    }

    internal fun finishMessage(chatId: String, msgId: String, f: (Message) -> Message) =
        mutateChat(chatId) { chat ->
            chat.copy(messages = chat.messages.map { if (it.id == msgId) f(it) else it })
        }

    /**
     * This refreshes updatedAt and moves the chat to index 0, which keeps the list ordered with
     * the most recent first.
     */
    internal fun saveChat(chatId: String) {
        val i = chats.indexOfFirst { it.id == chatId }
        if (i < 0) return
        val chat = chats[i].copy(updatedAt = System.currentTimeMillis())
        chats.removeAt(i)
        chats.add(0, chat)
        store.saveChat(chat)
    }

    class Approval(
        val chatId: String,
        val title: String,
        val danger: Boolean,
        internal val answer: CompletableDeferred<AgentDecision>,
        val detail: String? = null,
    )

    /** Which tool capabilities are switched on for one conversation. */
    data class Toolkit(
        val web: Boolean,
        val docs: Boolean,
        val agent: AgentTools.Scope? = null,
        val vision: Boolean = false,
    ) {
        /**
         * Vision alone does not count as an enabled tool.
         */
        val any get() = web || docs || agent != null
    }

    companion object
}
