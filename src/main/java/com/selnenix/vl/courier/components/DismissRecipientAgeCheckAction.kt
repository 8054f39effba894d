/*
 * Function object whose invoke forwards directly to CourierJobViewModel.dismissRecipientAgeCheck,
 * taking no arguments at all.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class DismissRecipientAgeCheckAction(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRecipientAgeCheck()
    }
}
