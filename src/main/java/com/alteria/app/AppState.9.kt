package com.alteria.app

import android.app.Application
import com.alteria.app.agent.AgentDecision
import com.alteria.app.agent.AgentTerminal
import com.alteria.app.agent.CommandGuard
import com.alteria.app.agent.TerminalText
import com.alteria.app.agent.Terminals
import com.alteria.app.data.ToolState
import com.alteria.app.data.ToolStep
import com.alteria.app.net.ApiMessage
import com.alteria.app.net.ToolCall
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

class AppState(val app: Application) {

    companion object

    /** Per chat, the command kinds the user chose to always allow. */
    private val alwaysAllowed = HashMap<String, MutableSet<String>>()

    // ---- Run a shell command in the terminal --------------------

    /**
     * Runs a shell command in the chat's terminal and returns a tool message with what it
     * printed and how it exited. Commands that [CommandGuard] blocks are not run; commands it
     * rates [CommandGuard.Level.ASK] or higher wait for the user's OK first.
     */
    suspend fun runCommand(
        chatId: String,
        call: ToolCall,
        steps: MutableList<ToolStep>,
        show: (String) -> Unit
    ): ApiMessage {
        // Malformed argument JSON becomes an empty object, so it ends in "No command given."
        // rather than throwing.
        val args = runCatching { JSONObject(call.arguments) }.getOrElse { JSONObject() }
        val command = args.optString("command").trim()
        if (command.isEmpty()) return reply(call, "No command given.")

        val terminal = Terminals.get(app, chatId)
        // The step label shows at most 120 characters of the first line, plus " …" when more lines
        // follow.
        val firstLine = command.lines().first().take(120)
        val suffix = if (command.lines().size > 1) " …" else ""
        val verb = "$ $firstLine$suffix"
        var step = ToolStep(name = call.name, verb = verb)
        steps += step
        var status = "Checking the command…"
        // Replaces the step in the list (if it is still there) and shows the current status again.
        fun update(transform: ToolStep.() -> ToolStep) {
            step = step.transform()
            // Matched by id because each transform makes a new copy; if the step is gone from the
            // list, only the status is shown again.
            val index = steps.indexOfFirst { it.id == step.id }
            if (index >= 0) steps[index] = step
            show(status)
        }
        show(status)
        updateAgentStatus(verb)

        val risk = CommandGuard.check(command, guardWhere(terminal))
        // Blocked commands fail before any prompt, so neither auto-approve nor a remembered choice
        // can let them run.
        if (risk.level == CommandGuard.Level.BLOCK) {
            update { copy(state = ToolState.FAILED, detail = risk.reason) }
            return reply(call, risk.reason)
        }
        if (risk.level >= CommandGuard.Level.ASK) {
            status = "Waiting for your OK…"
            show(status)
        }
        if (risk.level >= CommandGuard.Level.ASK &&
            !approveCommand(chatId, command, risk)) {
            update { copy(state = ToolState.FAILED, detail = "You said no.") }
            return reply(call, "The user denied this command. Don't retry it or work around it; ask them what to do instead.")
        }

        // Defaults to 120 s and is clamped, so 1000 becomes 600 s (600000 ms) and 1 becomes 5 s.
        val timeoutSeconds = args.optInt("timeout_seconds", 120)
            .coerceIn(5, 600)
        status = "Running in the terminal…"
        show(status)
        val result = try {
            terminal.run(command, timeoutSeconds * 1000L) { soFar ->
                update { copy(detail = TerminalText.tail(soFar, maxLines = 6, maxChars = 600).ifEmpty { null }) }
            }
        } catch (busy: AgentTerminal.Busy) {
            update { copy(state = ToolState.FAILED, detail = busy.message) }
            return reply(call, busy.message ?: "The terminal is busy.")
        }

        val tail = TerminalText.tail(result.output, maxLines = 6, maxChars = 600)
        update {
            copy(
                state = if (result.exitCode == 0) ToolState.DONE else ToolState.FAILED,
                detail = when {
                    // An empty tail is dropped so the detail is just the stop note, with no
                    // leading blank line.
                    result.timedOut -> listOf(tail, "Stopped after ${timeoutSeconds}s")
                        .filter { x -> x.isNotEmpty() }.joinToString("\n")
                    result.exitCode != 0 -> listOf(tail, "Exit code ${result.exitCode}")
                        .filter { x -> x.isNotEmpty() }.joinToString("\n")
                    else -> tail.ifEmpty { null }
                }
            )
        }
        return reply(
            call,
            buildString {
                if (result.timedOut) {
                    append("It was still running after ${timeoutSeconds} s, so it was interrupted (Ctrl-C).\n")
                } else {
                    append("Exit code ${result.exitCode}.\n")
                }
                append(if (result.output.isBlank()) "(no output)" else TerminalText.forModel(result.output))
            }
        )
    }

    private fun reply(call: ToolCall, text: String) =
        ApiMessage(role = "tool", content = text, toolCallId = call.id, name = call.name)

    // ---- Suspends for the user's OK --------------------------------------

    private suspend fun approveCommand(chatId: String, command: String, risk: CommandGuard.Verdict): Boolean {
        // Remembered choices are keyed by the guard's command kind, not the exact text, and are
        // kept per chat.
        val key = "cmd:" + risk.kind
        // ASK_ALWAYS commands skip auto-approve and any remembered "always" choice, so the user is
        // asked every time.
        val askAlways = risk.level == CommandGuard.Level.ASK_ALWAYS
        if (!askAlways) {
            if (agentAutoApprove) return true
            if (alwaysAllowed[chatId].orEmpty().contains(key)) return true
        }
        val firstLine = command.lines().first().take(160)
        val suffix = if (command.lines().size > 1) " …" else ""
        val request = Approval(chatId, "Run: $firstLine$suffix", askAlways, CompletableDeferred(), risk.reason)
        approval = request
        syncAgentOverlay()
        Background.update(app, "Waiting for your OK: ${request.title}")
        return try {
            when (request.answer.await()) {
                AgentDecision.ONCE -> true
                AgentDecision.ALWAYS -> { alwaysAllowed.getOrPut(chatId) { mutableSetOf() }.add(key); true }
                AgentDecision.DENY -> false
            }
        } finally {
            // Only clear the prompt if it is still this request, since a newer one may have
            // replaced it while this one waited; the finally also runs if the wait is cancelled.
            if (approval === request) approval = null
            syncAgentOverlay()
        }
    }
}
