/*
 * Adapts the view model's checkNow into a callback with no arguments.
 */
package com.selnenix.vl.onboarding

class OnboardingCheckNowFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.checkNow()
}
