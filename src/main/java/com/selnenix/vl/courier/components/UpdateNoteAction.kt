/*
 * One-argument function object forwarding the text it receives unchanged to
 * CourierJobViewModel.updateNote.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class UpdateNoteAction(private val viewModel: CourierJobViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateNote(text)
    }
}
