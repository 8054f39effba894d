/*
 * Adapts the view model into a no-argument function that calls fetchTariffsAndShowSubmitDialog
 * when invoked.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

class FetchTariffsAndShowSubmitDialogAction(
    private val viewModel: DirectoryDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.fetchTariffsAndShowSubmitDialog()
    }
}
