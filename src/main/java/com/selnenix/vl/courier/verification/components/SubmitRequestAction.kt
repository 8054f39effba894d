/*
 * Wraps a VerificationViewModel as a no-argument callback that calls submitRequest each time.
 */
package com.selnenix.vl.courier.verification.components

import com.selnenix.vl.courier.verification.VerificationViewModel

internal class SubmitRequestAction(
    private val viewModel: VerificationViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submitRequest()
    }
}
