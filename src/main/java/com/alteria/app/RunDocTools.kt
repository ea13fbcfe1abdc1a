/*
 * Runs a document tool call over the large documents, with a read size that
 * ContextPlanner.readChars derives from limit.
 */
package com.alteria.app

import com.alteria.app.data.ContextPlanner
import com.alteria.app.data.DocTools
import com.alteria.app.net.ToolCall

internal fun runDocTools(call: ToolCall, bigDocs: List<DocTools.Doc>, limit: Int) =
    DocTools.run(call, bigDocs, ContextPlanner.readChars(limit))
