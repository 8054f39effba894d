/*
 * Adapts the view model's prepare into a callback with no arguments.
 */
package com.selnenix.vl.onboarding

class OnboardingPrepareFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.prepare()
}
