package com.selnenix.vl.errands

/** Фоновый вызов из ErrandsViewModel.markRead; ошибки игнорируются. */
internal class MarkReadCall(private val errandId: Int, private val lastId: Int) {
    suspend operator fun invoke() {
        // Any exception is swallowed, so the read mark is best-effort and may be lost.
        runCatching { ErrandsApi.markRead(errandId, lastId) }
    }
}
