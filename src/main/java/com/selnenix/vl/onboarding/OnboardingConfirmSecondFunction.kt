/*
 * Also calls the view model's confirm, as a separate no-argument callback.
 */
package com.selnenix.vl.onboarding

class OnboardingConfirmSecondFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.confirm()
}
