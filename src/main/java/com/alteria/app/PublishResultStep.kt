/*
 * Publishes one round's raw reply and reasoning while a run is still going, by calling
 * publishGeneration with force set to false. The argument order is rearranged to fit
 * publishGeneration. finishGeneration makes the same call with force set to true once the run
 * ends.
 */
package com.alteria.app

import com.alteria.app.data.ToolStep

import kotlin.jvm.internal.Ref

internal fun publishResultStep(
    thisRound: Int, raw: String, reasoning: String, finalized: Ref.BooleanRef,
    round: Ref.IntRef, thinkStart: Ref.LongRef, doneThinking: StringBuilder,
    doneAnswer: StringBuilder, lastThinkingAt: Ref.LongRef, state: AppState,
    chatId: String, liveId: Ref.ObjectRef<String>, modelName: Ref.ObjectRef<String?>,
    steps: List<ToolStep>, lastNotify: Ref.ObjectRef<String?>,
) = publishGeneration(finalized, round, thinkStart, doneThinking, doneAnswer,
                      lastThinkingAt, state, chatId, liveId, modelName, steps, lastNotify,
                      thisRound, raw, reasoning, force = false)
