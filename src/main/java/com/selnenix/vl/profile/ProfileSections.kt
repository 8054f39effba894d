/*
 * Helpers for the profile screen that pick the visible sections, gate user documents, build the
 * verification summary line and merge moderation permissions into one flag.
 */
package com.selnenix.vl.profile

import com.selnenix.vl.auth.UserProfile

/**
 * Contacts, Verification, Security and Legal always appear in this order. Organizations and
 * Moderation are added only when their flag is true, so two false flags give four sections.
 */
fun visibleProfileSections(
    allowOrganizations: Boolean,
    hasModeration: Boolean,
): List<ProfileSection> = buildList {
    add(ProfileSection.Contacts)
    if (allowOrganizations) add(ProfileSection.Organizations)
    add(ProfileSection.Verification)
    add(ProfileSection.Security)
    add(ProfileSection.Legal)
    if (hasModeration) add(ProfileSection.Moderation)
}

fun userDocumentsVisible(profile: UserProfile): Boolean = profile.allowKppRequest

fun verificationSummary(
    driverVerified: Boolean,
    courierRegistered: Boolean,
    courierProfileStatus: String?,
    courierVerificationStatus: String?,
    courierProfileLabel: (String) -> String,
): String {
    val driverText = if (driverVerified) {
        "водитель подтверждён"
    } else {
        "водитель не подтверждён"
    }
    val verificationStatus = courierVerificationStatus?.trim()?.lowercase()
    val profileStatus = courierProfileStatus?.trim()?.lowercase()
    // Statuses are trimmed and lowercased first, so " Needs_Fix " matches. needs_fix takes
    // priority even when the courier is not registered.
    val courierText = when {
        verificationStatus == "needs_fix" -> "курьер: требует исправлений"
        !courierRegistered || profileStatus.isNullOrBlank() -> "курьер не зарегистрирован"
        else -> "курьер: ${courierProfileLabel(profileStatus).lowercase()}"
    }
    return "$driverText · $courierText"
}

/**
 * This is true when any one permission is set. canModerateTopups defaults to false, so callers may
 * omit it.
 */
fun hasModerationAccess(
    canModerateDirectory: Boolean,
    canModerateCarpool: Boolean,
    canModerateCourier: Boolean,
    canModerateCommunity: Boolean,
    canCourierDispatch: Boolean,
    canModerateTopups: Boolean = false,
): Boolean = canModerateDirectory ||
    canModerateCarpool ||
    canModerateCourier ||
    canModerateCommunity ||
    canCourierDispatch ||
    canModerateTopups
