package com.alteria.app

import com.alteria.app.agent.AgentTools
import com.alteria.app.data.ContextPlanner
import com.alteria.app.data.DocTools
import com.alteria.app.data.Message
import com.alteria.app.data.ModelProfiles
import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Role
import com.alteria.app.data.ThinkSplitter
import com.alteria.app.data.ToolState
import com.alteria.app.data.ToolStep
import com.alteria.app.data.Usage
import com.alteria.app.net.ApiMessage
import com.alteria.app.net.Backends
import com.alteria.app.net.WebTools
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * One reply, from the ready model to the saved message: the budget, the tools the chat may use,
 * compression, then rounds of streamed chat whose tool calls run (with the user's approval where
 * they act) until the model answers without one. Messages queued meanwhile join between rounds.
 */
internal suspend fun runGeneration(aMsg: Message, state: AppState, chatId: String) {
    val steps = mutableListOf<ToolStep>()
    val round = Ref.IntRef()
    val raw = Ref.ObjectRef<String>().apply { element = "" }
    val reasoning = Ref.ObjectRef<String>().apply { element = "" }
    val spent = Ref.ObjectRef<Usage>().apply { element = Usage() }
    val liveId = Ref.ObjectRef<String>().apply { element = aMsg.id }
    val error = Ref.ObjectRef<String?>()
    val stopNote = Ref.ObjectRef<String?>()
    val learnAfter = Ref.ObjectRef<(() -> Unit)?>()
    val finalized = Ref.BooleanRef()
    val thinkStart = Ref.LongRef()
    val lastThinkingAt = Ref.LongRef()
    val doneThinking = StringBuilder()
    val doneAnswer = StringBuilder()
    val modelName = Ref.ObjectRef<String?>()
    val lastNotify = Ref.ObjectRef<String?>()
    val usedModel = Ref.ObjectRef<RemoteModel?>()
    try {
        val model = state.awaitReady()
            ?: throw IllegalStateException("No model is ready. Add an API key or choose a model in Settings.")
        usedModel.element = model
        modelName.element = model.displayName
        state.budgetBlock(model.provider)?.let { error.element = it; return }
        val profile = ModelProfiles.forModel(model)
        val limit = state.contextLimit(model)
        val vision = model.vision
        val agent = if (state.chats.first { it.id == chatId }.agent && model.tools) state.agentScope() else null
        val kit = AppState.Toolkit(
            web = state.webSearch && model.tools,
            docs = model.tools && state.largeDocs(chatId, limit).isNotEmpty(),
            agent = agent,
            vision = vision,
        )
        val specs = buildList {
            if (kit.web) addAll(WebTools.specs)
            if (kit.docs) addAll(DocTools.specs)
            agent?.let { addAll(AgentTools.specs(it, vision)) }
        }
        state.compressIfNeeded(chatId, aMsg.id, model, profile, limit, kit) { s ->
            state.finishMessage(chatId, liveId.element) { it.copy(status = s) }
            Background.update(state.app, s)
        }
        state.finishMessage(chatId, liveId.element) { it.copy(status = null) }
        val history = state.apiHistory(chatId, aMsg.id, profile, limit, vision, kit).toMutableList()
        val maxRounds = if (agent != null) state.agentMaxSteps else AppState.MAX_TOOL_ROUNDS
        var searches = 0
        var answered = false
        for (r in 1..maxRounds) {
            if (r > 1) {
                // The last round's text is done; a queued message starts a new reply below it.
                val split = ThinkSplitter.split(raw.element)
                doneAnswer.append(split.answer)
                doneThinking.append(reasoning.element).append(split.thinking)
                raw.element = ""; reasoning.element = ""
                state.takeQueued(chatId, limit, vision, kit.docs)?.let { q ->
                    publishGeneration(finalized, round, thinkStart, doneThinking, doneAnswer, lastThinkingAt, state,
                        chatId, liveId, modelName, steps, lastNotify, round.element, "", "", true)
                    history += q
                    val next = Message(role = Role.ASSISTANT, content = "", streaming = true, thinkingActive = true)
                    state.mutateChat(chatId) { it.copy(messages = it.messages + next) }
                    liveId.element = next.id
                    steps.clear(); doneAnswer.setLength(0); doneThinking.setLength(0)
                    finalized.element = false; thinkStart.element = 0; lastThinkingAt.element = 0
                }
            }
            round.element = r
            ContextPlanner.trimToolResults(history, limit)
            state.budgetBlock(model.provider, state.requestEstimate(model, history))?.let { error.element = it; return }
            val thisRound = r
            val result = Backends.chat(model, profile, history, limit, specs) { t, th ->
                raw.element += t; reasoning.element += th
                publishResultStep(thisRound, raw.element, reasoning.element, finalized, round, thinkStart, doneThinking,
                    doneAnswer, lastThinkingAt, state, chatId, liveId, modelName, steps, lastNotify)
            }
            spent.element = spent.element + result.usage
            result.promptTokens?.let {
                ContextPlanner.calibrate(history.sumOf { m -> m.content.length }, it)
                state.store.charsPerToken = ContextPlanner.charsPerToken.toFloat()
            }
            result.serverSteps.forEach {
                steps += ToolStep(tool = it.tool, label = it.label, state = if (it.success) ToolState.DONE else ToolState.FAILED, links = it.results)
            }
            result.stopNote?.let { stopNote.element = it }
            history += ApiMessage("assistant", ThinkSplitter.split(raw.element).answer, toolCalls = result.toolCalls, native = result.native)
            if (result.toolCalls.isEmpty()) { answered = true; break }
            for (call in result.toolCalls) {
                if (agent != null && call.name == AgentTools.RUN_COMMAND) {
                    history += state.runCommand(chatId, call, steps) { s -> state.finishMessage(chatId, liveId.element) { it.copy(status = s) } }
                    continue
                }
                val web = call.name == WebTools.SEARCH || call.name == WebTools.FETCH
                val docs = call.name == DocTools.SEARCH || call.name == DocTools.READ
                val label = if (web) WebTools.label(call) else if (docs) "Read the document" else AgentTools.label(call)
                var step = ToolStep(tool = call.name, label = label)
                steps += step
                fun done(ok: Boolean, links: List<Pair<String, String>> = emptyList(), detail: String? = null) {
                    step = step.copy(state = if (ok) ToolState.DONE else ToolState.FAILED, links = links, detail = detail)
                    steps[steps.indexOfFirst { it.id == step.id }] = step
                }
                publishResultStep(thisRound, raw.element, reasoning.element, finalized, round, thinkStart, doneThinking,
                    doneAnswer, lastThinkingAt, state, chatId, liveId, modelName, steps, lastNotify)
                fun tool(text: String, images: List<String> = emptyList()) =
                    ApiMessage("tool", text, images = images, toolCallId = call.id, toolName = call.name)
                history += when {
                    call.name == WebTools.SEARCH && searches >= AppState.MAX_SEARCHES_PER_REPLY -> {
                        done(false, detail = "Search limit reached")
                        tool("This reply has used its ${AppState.MAX_SEARCHES_PER_REPLY} searches. Answer from what you found.")
                    }
                    web -> {
                        if (call.name == WebTools.SEARCH) searches++
                        val w = WebTools.run(call)
                        done(w.ok, w.links)
                        tool(w.text)
                    }
                    docs -> tool(runDocTools(call, state.largeDocs(chatId, limit), limit)).also { done(true) }
                    agent != null -> {
                        state.updateAgentStatus(label)
                        if (!state.approve(chatId, call.name, label)) {
                            done(false, detail = "You said no.")
                            tool("The user denied this action. Don't retry it or work around it; ask them what to do instead.")
                        } else {
                            val a = AgentTools.run(state.app, agent, call)
                            done(a.ok, detail = a.text.lines().firstOrNull()?.take(200))
                            tool(a.text, listOfNotNull(a.image?.takeIf { vision }))
                        }
                    }
                    else -> { done(false); tool("Unknown tool: ${call.name}") }
                }
            }
        }
        if (!answered) stopNote.element = "Stopped after $maxRounds rounds of tool use."
        else learnAfter.element = { state.learn(chatId, model, profile) }
    } catch (e: CancellationException) {
        stopNote.element = "Stopped."
        throw e
    } catch (e: Exception) {
        error.element = e.message ?: e.javaClass.simpleName
    } finally {
        withContext(NonCancellable) {
            finishGeneration(steps, round, raw, reasoning, spent, state, chatId, liveId, error, stopNote, learnAfter,
                finalized, thinkStart, doneThinking, doneAnswer, lastThinkingAt, modelName, lastNotify, usedModel)
        }
    }
}

/**
 * Shows the live reply: the finished rounds' text and thinking plus this round's, its tool steps,
 * and how long it thought. A late update from an earlier round is dropped; [force] is the final
 * publish, after which the message no longer streams.
 */
internal fun publishGeneration(
    finalized: Ref.BooleanRef, round: Ref.IntRef, thinkStart: Ref.LongRef, doneThinking: StringBuilder,
    doneAnswer: StringBuilder, lastThinkingAt: Ref.LongRef, state: AppState, chatId: String,
    liveId: Ref.ObjectRef<String>, modelName: Ref.ObjectRef<String?>, steps: List<ToolStep>,
    lastNotify: Ref.ObjectRef<String?>, thisRound: Int, raw: String, reasoning: String, force: Boolean,
) {
    if (finalized.element || (!force && thisRound != round.element)) return
    val split = ThinkSplitter.split(raw)
    val answer = doneAnswer.toString() + split.answer
    val thinking = doneThinking.toString() + reasoning + split.thinking
    val now = System.currentTimeMillis()
    val stillThinking = !force && answer.isEmpty() && (reasoning.isNotEmpty() || split.thinking.isNotEmpty())
    if (thinking.isNotEmpty()) {
        if (thinkStart.element == 0L) thinkStart.element = now
        if (stillThinking) lastThinkingAt.element = now
    }
    if (force) finalized.element = true
    state.finishMessage(chatId, liveId.element) {
        it.copy(
            content = answer, thinking = thinking, thinkingActive = stillThinking || (!force && answer.isEmpty() && steps.isEmpty()),
            thinkingMs = if (thinkStart.element == 0L) 0 else maxOf(lastThinkingAt.element, thinkStart.element) - thinkStart.element,
            toolSteps = steps.toList(), model = modelName.element, streaming = !force, status = if (force) null else it.status,
            firstTokenAt = if (it.firstTokenAt == 0L && answer.isNotEmpty()) now else it.firstTokenAt,
        )
    }
    val note = when {
        force -> null
        steps.any { it.state == ToolState.RUNNING } -> steps.last { it.state == ToolState.RUNNING }.label
        answer.isNotEmpty() -> "Writing…"
        else -> "Thinking…"
    }
    if (note != null && note != lastNotify.element) {
        lastNotify.element = note
        Background.update(state.app, note)
    }
}

/** Answers the messages queued while the last reply ran. */
internal suspend fun recoverQueued(state: AppState, chatId: String) = UnqueueAndGenerate(state, chatId)()
