package com.alteria.app

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import com.alteria.app.data.AttachmentKind
import com.alteria.app.data.Attachments
import com.alteria.app.data.Chat
import com.alteria.app.data.ContextPlanner
import com.alteria.app.data.Message
import com.alteria.app.data.ModelProfile
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Role
import com.alteria.app.data.ThinkSplitter
import com.alteria.app.net.Backends
import com.alteria.app.net.ChatTurn
import java.util.concurrent.CancellationException

/** App-wide state, including the chat list. */
class AppState {

    private val chats = mutableStateListOf<Chat>()

    private val files = Attachments(app)

    suspend fun compressIfNeeded(
        chatId: String,
        excludeId: String?,
        model: RemoteModel,
        profile: ModelProfile,
        limit: Int,
        kit: Toolkit,
        status: (String) -> Unit,
    ) {
        // Throws if no chat has this id.
        val chat = chats.first { it.id == chatId }
        // `summaryUpTo`, `keep` and the chunk ranges all index this filtered list, not
        // `chat.messages`.
        val pool = chat.messages.filter { it.id != excludeId }
        val est = pool.map { it.estimate(limit, kit.docs) }
        val sysOnly = ContextPlanner.tokens(systemPrompt(profile, kit, chat.summary)) +
                (if (kit.web) 600 else 0) +
                (if (kit.docs) 600 else 0)
        val branchOverhead = sysOnly + (if (kit.agent != null) 1500 else 0)
        // Only messages after `summaryUpTo` count, because the summary itself is already inside
        // `sysOnly`.
        val prompt = branchOverhead + est.drop(chat.summaryUpTo).sum()
        if (!ContextPlanner.needsCompression(prompt, limit)) return

        val keep = ContextPlanner.keepFrom(
            pool, est, chat.summaryUpTo,
            summaryFloor = (limit * 0.06).toInt() + branchOverhead,
            limit = limit,
        )
        // Skip when folding in unseen turns wouldn't free up room.
        val worth = ContextPlanner.worthFolding(est, chat.summaryUpTo, keep, limit)
        Log.d(
            "LocalContext",
            "compress? prompt≈$prompt (fixed $branchOverhead, msgs ${est.drop(chat.summaryUpTo)}) " +
                "limit $limit, cpt ${"%.2f".format(ContextPlanner.charsPerToken)}, " +
                "docTools ${kit.docs}, keep $keep from ${chat.summaryUpTo}, worth $worth",
        )
        if (!worth) return

        status("Compressing earlier messages…")
        // Thread the summary across chunks — delta + result, not the whole history.
        var running: String? = chat.summary
        var partial = false
        try {
            for (range in ContextPlanner.chunks(est, chat.summaryUpTo, keep, limit)) {
                // Chunk ranges are inclusive, hence `last + 1`.
                running = summarize(model, profile, running, pool.subList(range.first, range.last + 1), limit)
            }
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the coroutine stops here, rather than being treated as a
            // failed chunk that marks the summary partial and still advances `summaryUpTo`.
            throw ce
        } catch (e: Exception) {
            // `running` keeps the result of the last chunk that succeeded, so the text of the
            // failed chunk and of every later chunk is lost.
            partial = true
        }
        // Advance to `keep` even if summarization failed.
        val final = if (partial) {
            ((running ?: "") + "\n- (Some earlier messages were dropped without a summary.)").trim()
        } else {
            running
        }
        // `summaryUpTo` moves to `keep` even on failure, so earlier messages are never sent again.
        mutateChat(chatId, true) { it.copy(summary = final, summaryUpTo = keep) }
    }

    private suspend fun summarize(
        model: RemoteModel,
        profile: ModelProfile,
        previous: String?,
        msgs: List<Message>,
        limit: Int,
    ): String {
        // Bound the transcript being summarized too, or a big chunk overflows this call.
        val maxChars = ContextPlanner.charsFor((limit * 0.12).toInt())
        // Scale the summary budget with the context size rather than a fixed cap.
        val words = (limit * 0.06).toInt().coerceIn(250, 1500)
        val transcript = msgs.joinToString("\n\n") {
            val role = if (it.role == Role.USER) "USER" else "ASSISTANT"
            // Each document's text gets half the per-message character budget.
            val atts = it.attachments.joinToString("") { a ->
                if (a.kind == AttachmentKind.IMAGE) "\n[image: ${a.name}]"
                else "\n[document: ${a.name}]\n" + files.readText(a).take(maxChars / 2)
            }
            "$role: ${it.content.take(maxChars)}$atts"
        }
        val prompt = buildString {
            append("Running summary of the conversation so far:\n")
            append((previous ?: "(none yet)")).append("\n\n")
            append("Newer messages to fold in:\n").append(transcript).append("\n\n")
            append(
                "Write an updated summary of the whole conversation for your own future reference. " +
                        "Keep facts the user shared, decisions, names, numbers, code, file/document " +
                        "contents that matter, open questions, and what was asked and answered. Drop " +
                        "pleasantries. Terse bullet points, at most $words words. Output only the summary.",
            )
        }
        val msgs = listOf(
            ChatTurn("system", "You compress chat history without losing important details."),
            ChatTurn("user", prompt),
        )
        // A blank answer throws, so it counts as a failed chunk.
        return ThinkSplitter.split(Backends.complete(model, profile, msgs, limit)).answer
            .ifBlank { error("empty summary") }
    }

    private fun systemPrompt(p: ModelProfile, kit: Toolkit, summary: String?): String {
        // Falls back to the chat prompt when `agentPrompt` returns null.
        kit.agent?.let { s -> agentPrompt(p, kit, s, summary)?.let { return it } }
        return chatPrompt(p, kit, summary)
    }
}
