/*
 * Records one result's input and output token counts against the model through
 * AppState.recordSpend.
 */
package com.alteria.app

import com.alteria.app.data.RemoteModel
import com.alteria.app.data.Usage

internal fun recordResultSpend(state: AppState, model: RemoteModel, inTok: Long, out: Long) =
    state.recordSpend(model, Usage(input = inTok, output = out))
