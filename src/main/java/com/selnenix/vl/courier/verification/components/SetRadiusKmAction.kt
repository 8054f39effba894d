/*
 * Wraps a VerificationViewModel as a String callback, passing each value unchanged to setRadiusKm.
 */
package com.selnenix.vl.courier.verification.components

import com.selnenix.vl.courier.verification.VerificationViewModel

internal class SetRadiusKmAction(
    private val viewModel: VerificationViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setRadiusKm(value)
    }
}
