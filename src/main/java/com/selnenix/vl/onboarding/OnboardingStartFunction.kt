/*
 * Adapts the view model's start into a callback with no arguments.
 */
package com.selnenix.vl.onboarding

class OnboardingStartFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.start()
}
