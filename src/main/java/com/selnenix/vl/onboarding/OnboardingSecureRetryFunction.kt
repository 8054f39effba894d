/*
 * Another no-argument callback that simply calls the view model's secure.
 */
package com.selnenix.vl.onboarding

class OnboardingSecureRetryFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.secure()
}
