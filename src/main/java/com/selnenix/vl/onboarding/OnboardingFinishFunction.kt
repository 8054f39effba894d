/*
 * Adapts the view model's finish into a callback taking an integer list and a flag, passed through
 * unchanged.
 */
package com.selnenix.vl.onboarding

class OnboardingFinishFunction(
    private val viewModel: OnboardingViewModel,
) : (List<Int>, Boolean) -> Unit {
    override fun invoke(
        firstArg: List<Int>,
        secondArg: Boolean,
    ) = viewModel.finish(firstArg, secondArg)
}
