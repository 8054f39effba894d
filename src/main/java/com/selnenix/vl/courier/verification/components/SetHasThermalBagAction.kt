/*
 * Wraps a VerificationViewModel as a Boolean callback, passing each value unchanged to
 * setHasThermalBag.
 */
package com.selnenix.vl.courier.verification.components

import com.selnenix.vl.courier.verification.VerificationViewModel

internal class SetHasThermalBagAction(
    private val viewModel: VerificationViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setHasThermalBag(value)
    }
}
