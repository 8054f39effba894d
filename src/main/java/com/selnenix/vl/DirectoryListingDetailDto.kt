/*
 * Holds every field of one directory listing's detail as an immutable value, with nullable
 * properties for data that may be absent and no behavior of its own.
 */
package com.selnenix.vl

/**
 * As a data class, it generates equality, hashCode, toString and copy from every constructor
 * property, including photoUrls and pendingChanges. The trailing parameters from workingHours on
 * have defaults, so construction may omit them: the nullable ones become null, pendingChanges an
 * empty map and the four flags false.
 */
data class DirectoryListingDetailDto(
    val id: Int,
    val categoryId: Int,
    val subcategoryId: Int?,
    val categoryName: String?,
    val subcategoryName: String?,
    val status: String,
    val placementType: String,
    val organizationId: Int?,
    val title: String,
    val logoUrl: String?,
    val photoUrl: String?,
    val photoUrls: List<String>,
    val description: String?,
    val phone: String?,
    val whatsapp: String?,
    val telegram: String?,
    val address: String?,
    val advertiserType: String?,
    val advertiserName: String?,
    val advertiserInn: String?,
    val isPromoted: Boolean,
    val isOwned: Boolean,
    val ownerTariffName: String?,
    val tariffSnapshotName: String?,
    val tariffSnapshotDurationDays: Int?,
    val ownerPeriodStartsAt: String?,
    val ownerPeriodEndsAt: String?,
    val ownerDaysLeft: Int?,
    val ownerAnalytics: DirectoryListingOwnerAnalyticsDto?,
    val moderationComment: String?,
    val moderationChargeSource: String?,
    val moderationChargeBalance: Int?,
    val moderationChargeAmount: Int?,
    val moderationChargeEnoughTokens: Boolean?,
    val workingHours: String? = null,
    val website: String? = null,

    val approvalState: String? = null,
    val pendingChanges: Map<String, String> = emptyMap(),
    val canRenew: Boolean = false,
    val canPay: Boolean = false,
    val isOfficial: Boolean = false,
    val canEdit: Boolean = false
)
