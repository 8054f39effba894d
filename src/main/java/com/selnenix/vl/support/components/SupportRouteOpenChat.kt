/*
 * Adapts viewModel.openChat into an (Int) -> Unit callback taking the chat id.
 */
package com.selnenix.vl.support.components

import com.selnenix.vl.support.SupportViewModel

class SupportRouteOpenChat(
    private val viewModel: SupportViewModel
) : (Int) -> Unit {
    override fun invoke(chatId: Int) = viewModel.openChat(chatId)
}
