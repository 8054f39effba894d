/*
 * A third no-argument callback that also calls the view model's retry.
 */
package com.selnenix.vl.onboarding

class OnboardingRetryThirdFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
