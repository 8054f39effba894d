package com.selnenix.vl

/**
 * One of the user's own listings; periodEndsAt and periodState come from its latest subscription
 * and are null when it has none.
 */
data class DirectoryUserListingDto(
    val id: Int,
    val categoryId: Int,
    val subcategoryId: Int?,
    val placementType: String,
    val organizationId: Int?,
    val title: String,
    val description: String?,
    val phone: String?,
    val whatsapp: String?,
    val telegram: String?,
    val address: String?,
    val status: String,
    val moderationComment: String?,
    val logoUrl: String?,
    val photoUrl: String?,
    val approvalState: String?,
    val hasPendingChanges: Boolean,
    val periodEndsAt: String?,
    val periodState: String?,
)
