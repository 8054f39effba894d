/*
 * Another no-argument callback that simply calls the view model's retry.
 */
package com.selnenix.vl.onboarding

class OnboardingRetrySecondFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
