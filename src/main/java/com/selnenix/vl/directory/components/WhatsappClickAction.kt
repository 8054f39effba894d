/*
 * Wraps the view model's WhatsApp click handler as a no-argument callback that screen components
 * can use.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class WhatsappClickAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.onWhatsappClick()
}
