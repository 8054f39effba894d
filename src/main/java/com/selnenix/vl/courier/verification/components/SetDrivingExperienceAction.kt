/*
 * Wraps a VerificationViewModel as a String callback, passing each value unchanged to
 * setDrivingExperience.
 */
package com.selnenix.vl.courier.verification.components

import com.selnenix.vl.courier.verification.VerificationViewModel

internal class SetDrivingExperienceAction(
    private val viewModel: VerificationViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setDrivingExperience(value)
    }
}
