/*
 * Calls the view model's prepare, exposed as a callback with no arguments.
 */
package com.selnenix.vl.onboarding

class OnboardingRetryPrepareFunction(
    private val viewModel: OnboardingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.prepare()
}
