/*
 * Adapts the view model's confirm into a callback with no arguments.
 */
package com.selnenix.vl.onboarding

class OnboardingConfirmFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.confirm()
}
