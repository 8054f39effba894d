/*
 * Adapts the view model's location into a callback taking an Android Location.
 */
package com.selnenix.vl.onboarding

import android.location.Location

class OnboardingLocationFunction(
    private val viewModel: OnboardingViewModel,
) : (Location) -> Unit {
    override fun invoke(value: Location) = viewModel.location(value)
}
