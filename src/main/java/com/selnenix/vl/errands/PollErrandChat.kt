package com.selnenix.vl.errands

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Каждые 10 с запрашивает чат поручения. После успешного ответа состояние обновляется
 * на главном потоке, а последнее сообщение отмечается прочитанным.
 * Ошибки сети и сервера тихо пропускаются до следующего тика.
 */
internal suspend fun CoroutineScope.pollErrandChat(model: ErrandsViewModel, errandId: Int) {
    while (true) {
        // Stops once the scope is cancelled; the delay below also ends the loop by throwing on
        // cancellation.
        if (!isActive) break
        runCatching { ErrandsApi.chat(errandId) }.onSuccess { chat ->
            withContext(Dispatchers.Main) { applyChatUpdate(model, errandId, chat) }
            // markRead: best-effort, ошибка проглатывается.
            val target = chat.messages.lastOrNull()
            // An empty chat has no last message, so nothing is marked read.
            if (target != null) {
                runCatching { ErrandsApi.markRead(errandId, target.id) }
            }
        }
        delay(10_000)
    }
}
