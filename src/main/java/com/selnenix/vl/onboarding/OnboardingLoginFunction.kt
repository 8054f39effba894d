/*
 * Adapts the view model's login into a callback with no arguments.
 */
package com.selnenix.vl.onboarding

class OnboardingLoginFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.login()
}
