/*
 * Renders the history entry at a given index as a ChatRow and wires its open, rename and delete
 * callbacks to vm for that chat's id. The row is marked selected when its id equals
 * vm.currentChatId.
 */
package com.alteria.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alteria.app.AppState
import com.alteria.app.data.Chat

class HistoryDrawerItem(
    private val items: List<Any>,
    private val vm: AppState,
    private val close: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The item at index must be a Chat, or this cast throws.
        val chat: Chat = items[index] as Chat
        val selected: Boolean = (chat.id == vm.currentChatId)
        ChatRow(
            chat = chat,
            selected = selected,
            onOpen = remember<Function0<Unit>>(vm, chat, close) {
                {
                    // The chat is opened before close() runs.
                    vm.openChat(chat.id)
                    close()
                }
            },
            onRename = remember(vm, chat) { { name: String -> vm.renameChat(chat.id, name) } },
            onDelete = remember(vm, chat) { { vm.deleteChat(chat.id) } },
        )
    }
}
