/*
 * Closes out one generation run for a chat: leftover tool steps are marked stopped, the reply gets
 * one last forced publish, and usage, cost and any error are attached to the live message. It then
 * clears the generating state, saves the chat, calls Background.stop and posts a done
 * notification. The Ref holders are mutable state shared with the caller, so this code reads their
 * latest values at the end of the run.
 */
package com.alteria.app

import com.alteria.app.data.Prices
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.ToolCallText
import com.alteria.app.data.ToolState
import com.alteria.app.data.ToolStep
import com.alteria.app.data.Usage

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

suspend fun finishGeneration(
    steps: MutableList<ToolStep>, round: Ref.IntRef, raw: Ref.ObjectRef<String>,
    reasoning: Ref.ObjectRef<String>, spent: Ref.ObjectRef<Usage>, state: AppState,
    chatId: String, liveId: Ref.ObjectRef<String>, error: Ref.ObjectRef<String?>,
    stopNote: Ref.ObjectRef<String?>, learnAfter: Ref.ObjectRef<(() -> Unit)?>,
    finalized: Ref.BooleanRef, thinkStart: Ref.LongRef, doneThinking: StringBuilder,
    doneAnswer: StringBuilder, lastThinkingAt: Ref.LongRef, modelName: Ref.ObjectRef<String?>,
    lastNotify: Ref.ObjectRef<String?>, usedModel: Ref.ObjectRef<RemoteModel?>,
) {
    // A step still RUNNING here is rewritten as FAILED with detail "Stopped", so the final publish
    // below shows no step as in progress.
    steps.forEachIndexed { i, s -> if (s.state == ToolState.RUNNING) steps[i] = s.copy(state = ToolState.FAILED, detail = "Stopped") }
    // The trailing true is the force flag; publishResultStep passes false for its updates during
    // the run.
    publishGeneration(finalized, round, thinkStart, doneThinking, doneAnswer, lastThinkingAt, state, chatId, liveId, modelName, steps, lastNotify, round.element, raw.element, reasoning.element, true)
    // Usage and cost are stored only when some tokens were counted. With no model, costUsd stays
    // null and costEstimated is false. With a model, costEstimated is true when Prices.known
    // returns false for it. The error on the next line prefers error over stopNote.
    if (spent.element.total > 0) state.finishMessage(chatId, liveId.element) { it.copy(usage = spent.element, costUsd = usedModel.element?.let { m -> Prices.cost(m, spent.element) }, costEstimated = usedModel.element?.let { !Prices.known(it) } ?: false) }
    (error.element ?: stopNote.element)?.let { e -> state.finishMessage(chatId, liveId.element) { it.copy(error = e) } }
    state.generating = false; state.updateAgentStatus(null); state.saveChat(chatId)
    Background.stop(state.app)
    // The notification shows "Error: …" if the live reply has an error. Otherwise it shows the reply
    // without tool-call text, cut to 300 chars, or "Reply stopped." when that is empty.
    state.chats.firstOrNull { it.id == chatId }?.messages?.lastOrNull { it.id == liveId.element }?.let { m ->
        Background.done(state.app, state.chats.first { it.id == chatId }.title,
            m.error?.let { "Error: $it" } ?: ToolCallText.strip(m.content).take(300).ifEmpty { "Reply stopped." }, chatId)
    }
    // learnAfter runs only after the chat is saved and the notification posted; when it is null,
    // nothing runs.
    learnAfter.element?.invoke()
    // Messages queued while generating get picked up once this run is done
    if (state.chats.firstOrNull { it.id == chatId }?.messages?.any { it.queued } == true) state.scope.launch { recoverQueued(state, chatId) }
}
