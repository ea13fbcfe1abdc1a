package com.alteria.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alteria.app.data.Memory
import com.alteria.app.data.ModelProfiles
import com.alteria.app.data.ThinkSplitter
import com.alteria.app.net.Backends
import com.alteria.app.net.ChatTurn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * Memory tidying flow of AppState: it starts a background job that asks the model for a tidier
 * list of memories, parses the answer into a proposal, and reports the outcome. The members it
 * uses from the rest of the class are:
 *
 * val generating: Boolean
 * var tidying: Boolean
 * var tidyError: String?
 * var tidyProposal: List<String>?
 * var tidyStarted: Long
 * var tidyStatus: String?
 * fun budgetBlock(provider: Provider, d: Double): String?
 * fun helperModel(main: RemoteModel): RemoteModel
 * fun contextLimit(m: RemoteModel): Int
 * suspend fun awaitReady(): RemoteModel?
 */
class AppState(val app: Application, private val scope: CoroutineScope) {

    companion object

// ---------- Memories

    val memories: SnapshotStateList<Memory> = mutableStateListOf()

    // Background memory-learning job.
    private var learnJob: Job? = null

    // ---------- Memory tidying
    //
    // Model-assisted consolidation: asks the model to merge duplicates and
    // near-duplicates, keeping the newest when two facts conflict. The result
    // is only a proposal; nothing is changed here.
    private var tidyJob: Job? = null
    // The memory texts the proposal was computed over.
    private var tidyFrom: Set<String>? = null

    fun tidyMemories() {
        // Fewer than two memories leaves nothing to merge, and no state is touched.
        if (tidying || generating || memories.size < 2) return
        tidying = true; tidyError = null; tidyProposal = null
        tidyStarted = System.currentTimeMillis()
        tidyStatus = "Model is reading your memories…"
        // Background indicator for the duration of the tidy.
        Background.clearDone(app)
        Background.start(app, "Tidying memories…")
        tidyJob = scope.launch {
            fun finish() {
                tidying = false
                Background.stop(app)
                // Outcome as a notification: the proposal's count, else the
                // error, else a plain "finished".
                val p = tidyProposal
                val body = if (p != null)
                    "Tidied ${memories.size} → ${p.size}. Open Pocket Agent to review before anything changes."
                else tidyError ?: "Tidy finished."
                Background.done(app, "Memories", body)
            }
            try {
            // Waits for a running learning job so the snapshot below is taken after it finishes.
            learnJob?.join()  // wait for a running memory-learning job first
            // Snapshot of the texts sent to the model.
            val src = memories.map { it.text }
            tidyFrom = src.toSet()
            // Returning from the launch still runs the finally block, so finish() always clears
            // the tidying flag and stops the indicator.
            val model = awaitReady() ?: run {
                tidyError = "No model available."; return@launch
            }
            // A blocked context budget is reported as the error.
            val block = budgetBlock(model.provider)
            if (block != null) {
                tidyError = block
                return@launch
            }
            val prompt = buildString {
                append("Below is a long-term memory list about the USER of a chat app, newest first.\n\n")
                for ((i, t) in src.withIndex()) append("${i + 1}. $t\n")
                append("\nRewrite it as a tidier list:\n")
                append("- Merge duplicates and near-duplicates into one fact.\n")
                append("- When two facts contradict, keep the newer one (lower number).\n")
                append("- Keep every distinct fact. Don't add anything new, don't guess, don't drop details.\n")
                append("- Short third-person facts, newest first.\n")
                append("This is a simple merge: think briefly, then answer.\n")
                append("Reply with ONLY a JSON object, no prose: {\"memories\": [\"...\", ...]}")
            }
            val buf = StringBuilder()
            // Progress status is refreshed at most every 700 ms.
            var lastUi = 0L; var outWords = 0
            Backends.chat(helperModel(model), ModelProfiles.forModel(model),
                listOf(ChatTurn("user", prompt)), contextLimit(model)) { tok, reasoning ->
                buf.append(tok); outWords += reasoning.count { it == ' ' }
                val now = System.currentTimeMillis()
                if (now - lastUi >= 700) {
                    lastUi = now
                    // While the model thinks, show a word count; once the
                    // answer's list starts, count the finished entries.
                    val cur = buf.toString()
                    // With no closing tag yet, an opened "<think>" means the model is still
                    // thinking, so the answer part is empty; a reply with no think tags at all
                    // counts wholly as the answer.
                    val after = cur.substringAfterLast("</think>",
                        if ("<think>" in cur) "" else cur)
                    val status = if ('[' in after) {
                        // Counts closing quotes followed by a comma or "]", i.e. finished entries:
                        // for `["a", "b", "c` the count is 2.
                        val done = Regex("\"\\s*[,\\]]").findAll(after.substringAfter('[')).count()
                        "Writing the list… $done of up to ${src.size}"
                    } else {
                        val thinking = cur.substringAfter("<think>", "")
                            .substringBefore("</think>")
                        "Thinking… ${outWords + thinking.count { it == ' ' }} words"
                    }
                    scope.launch { tidyStatus = status }
                }
            }
            val json = ThinkSplitter.split(buf.toString()).answer
            val arr = runCatching {
                // Cuts from the first "{" to the last "}" so prose around the JSON is dropped.
                // With no brace the substring throws, runCatching gives null, and the proposal
                // ends up empty.
                JSONObject(json.substring(json.indexOf('{'), json.lastIndexOf('}') + 1))
                    .getJSONArray("memories")
            }.getOrNull()
            // A null array gives an empty range, so the arr!! below never runs on null.
            val proposal = (0 until (arr?.length() ?: 0))
                .map { arr!!.optString(it).trim() }.filter { it.isNotEmpty() }
                .distinct()
            when {
                proposal.isEmpty() -> tidyError = "The model didn't return a usable list. Nothing was changed."
                // A merge never needs more lines than the input had; more
                // means the model added facts, so the list is rejected.
                proposal.size > src.size -> tidyError = "The model added memories instead of merging them. Nothing was changed."
                // List equality is order-sensitive, so the same entries in a new order still count
                // as a proposal.
                proposal == src -> tidyError = "Nothing to tidy: no duplicates found."
                else -> { tidyProposal = proposal; tidyError = null }
            }
            } catch (e: Exception) {
                // The message is set before the rethrow, and finish() still reports it.
                tidyError = if (e is CancellationException)
                    "Tidy stopped. Nothing was changed."
                else "Couldn't tidy: " + (e.message ?: e::class.java.simpleName)
                // Rethrow cancellation so the job reports cancelled.
                if (e is CancellationException) throw e
            } finally {
                finish()
            }
        }
    }

}
