/*
 * Describes which bottom sheet the profile screen shows; data variants carry the values their
 * sheet needs, while object variants carry nothing.
 */
package com.selnenix.vl.profile

import com.selnenix.vl.auth.UserProfile

sealed interface ProfileBottomSheetState {
    data object None : ProfileBottomSheetState
    data class DeliveryAddress(
        val profile: UserProfile,
        val address: String,
        val lat: Double,
        val lng: Double,
        val preserveExistingDetails: Boolean,
    ) : ProfileBottomSheetState
    /**
     * Keeps the phone digits and password beside the captcha id, prompt and expiry seconds, so one
     * value holds both credentials and challenge.
     */
    data class Captcha(
        val phoneDigits: String,
        val password: String,
        val captchaId: String,
        val prompt: String,
        val message: String?,
        val expiresInSec: Int,
    ) : ProfileBottomSheetState
    data class Contacts(val profile: UserProfile) : ProfileBottomSheetState
    data class Passport(val profile: UserProfile) : ProfileBottomSheetState
    data class Address(val profile: UserProfile) : ProfileBottomSheetState
    data object Password : ProfileBottomSheetState
    data object DeleteAvatar : ProfileBottomSheetState
}
