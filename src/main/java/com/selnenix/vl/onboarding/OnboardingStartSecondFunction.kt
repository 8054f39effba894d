/*
 * Another no-argument callback that simply calls the view model's start.
 */
package com.selnenix.vl.onboarding

class OnboardingStartSecondFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.start()
}
