/*
 * Models the profile screen state as loading, guest or an authorized user. The authorized case
 * holds the user's profile and display name, plus flags for expanded panels and loading progress,
 * courier data, moderation permissions, and legal documents with their error text.
 */
package com.selnenix.vl.profile

import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierVerificationRequestDto
import com.selnenix.vl.LegalDocumentDto
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.UserProfile

sealed interface ProfileScreenContent {
    data object Loading : ProfileScreenContent
    data object Guest : ProfileScreenContent

    /**
     * Every field except profile and displayName has a default, so a minimal authorized state can
     * be built first and then updated with copy as panels open and data arrives.
     */
    data class Authorized(
        val profile: UserProfile,
        val displayName: String,
        val organizationsExpanded: Boolean = false,
        val organizations: List<AuthRepository.UserOrganization> = emptyList(),
        val organizationsLoading: Boolean = false,
        val documentsExpanded: Boolean = false,
        val courierProfile: CourierProfileDto? = null,
        val courierVerification: CourierVerificationRequestDto? = null,
        val courierLoading: Boolean = false,
        val canModerateDirectory: Boolean = false,
        val canModerateCarpool: Boolean = false,
        val canModerateCourier: Boolean = false,
        val canModerateCommunity: Boolean = false,
        val canCourierDispatch: Boolean = false,
        val canModerateTopups: Boolean = false,
        val legalDocuments: List<LegalDocumentDto> = emptyList(),
        val legalDocumentsLoading: Boolean = false,
        val legalDocumentsError: String? = null
    ) : ProfileScreenContent
}
