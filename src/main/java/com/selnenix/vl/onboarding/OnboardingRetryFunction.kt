/*
 * Adapts the view model's retry into a callback with no arguments.
 */
package com.selnenix.vl.onboarding

class OnboardingRetryFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
