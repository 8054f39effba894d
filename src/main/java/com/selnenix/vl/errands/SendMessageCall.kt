/*
 * Sends text to the errand's chat and returns the chat from the server.
 */
package com.selnenix.vl.errands

/** Фоновый вызов из ErrandsViewModel.send. */
internal class SendMessageCall(private val item: ErrandDto, private val text: String) {
    suspend operator fun invoke(): ErrandChatDto = ErrandsApi.send(item.id, text)
}
