package com.alteria.app

import com.alteria.app.data.Chat
import com.alteria.app.data.Message

/** Clears the queued flag on the chat's messages, then generates a reply. */
internal class UnqueueAndGenerate(private val state: AppState, private val chatId: String) {
    suspend operator fun invoke() {
        state.mutateChat(chatId) { chat ->
            chat.copy(messages = chat.messages.map { m ->
                if (m.queued) m.copy(queued = false) else m
            })
        }
        // Runs after the mutation, so generation sees no messages still marked queued.
        state.generate(chatId)
    }
}
