/*
 * Nine onboarding stages; their ordinals and entries follow this declaration order.
 */
package com.selnenix.vl.onboarding

enum class OnboardingStage {
    LOADING, VERIFY, REGISTRATION, DISABLED, SECURE, ERROR, EXPIRED, SYNC, DONE
}
