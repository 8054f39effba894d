/*
 * Adapts the view model's password into a callback taking one string.
 */
package com.selnenix.vl.onboarding

class OnboardingPasswordFunction(
    private val viewModel: OnboardingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.password(value)
}
