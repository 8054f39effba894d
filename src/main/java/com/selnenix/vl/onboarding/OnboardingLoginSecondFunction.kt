/*
 * Also calls the view model's login, as a separate no-argument callback.
 */
package com.selnenix.vl.onboarding

class OnboardingLoginSecondFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.login()
}
