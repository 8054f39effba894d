/*
 * Adapts the view model's captchaAnswer into a callback taking one string.
 */
package com.selnenix.vl.onboarding

class OnboardingCaptchaAnswerFunction(
    private val viewModel: OnboardingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.captchaAnswer(value)
}
