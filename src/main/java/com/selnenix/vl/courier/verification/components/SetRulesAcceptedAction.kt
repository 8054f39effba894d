/*
 * Wraps a VerificationViewModel as a Boolean callback, passing each value unchanged to
 * setRulesAccepted.
 */
package com.selnenix.vl.courier.verification.components

import com.selnenix.vl.courier.verification.VerificationViewModel

internal class SetRulesAcceptedAction(
    private val viewModel: VerificationViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setRulesAccepted(value)
    }
}
