/*
 * Adapts the view model's secure into a callback with no arguments.
 */
package com.selnenix.vl.onboarding

class OnboardingSecureFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.secure()
}
