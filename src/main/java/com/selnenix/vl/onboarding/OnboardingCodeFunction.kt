/*
 * Adapts the view model's code method into a callback taking one string.
 */
package com.selnenix.vl.onboarding

class OnboardingCodeFunction(
    private val viewModel: OnboardingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.code(value)
}
