package com.selnenix.vl.errands

import kotlinx.coroutines.flow.update

internal suspend fun applyChatUpdate(model: ErrandsViewModel, errandId: Int, chat: ErrandChatDto) =
    ChatPollingUpdate(model, errandId, chat)()

/** Одно обновление чата из поллинга. */
internal class ChatPollingUpdate(
    private val model: ErrandsViewModel,
    private val errandId: Int,
    private val chat: ErrandChatDto,
) {
    suspend operator fun invoke() {
        // Selection is read when the poll result is applied, not when it was requested.
        val selected = model._state.value.selected
        // Чат обновляется, только если эта заявка всё ещё открыта
        if (selected != null && selected.id == errandId) {
            // Only chat is replaced; every other state field keeps its current value.
            model._state.update { it.copy(chat = chat) }
        }
    }
}
