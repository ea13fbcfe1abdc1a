package com.alteria.app.agent

import android.content.Context
import java.io.File

/**
 * One interactive shell per chat, kept for as long as the process lives.
 */
object Terminals {
    private val all = HashMap<String, AgentTerminal>()

    fun get(app: Context, chatId: String): AgentTerminal =
            all.getOrPut(chatId) { AgentTerminal(app.applicationContext, chatId) }

    /** The terminal of a chat, if one is running; never starts one. */
    fun peek(chatId: String): AgentTerminal? = all[chatId]

    fun forget(app: Context, chatId: String) {
        all.remove(chatId)?.close()
        File(app.filesDir, "workspaces/$chatId").deleteRecursively()
        File(app.filesDir, "terminal/history-$chatId").delete()
    }
}
