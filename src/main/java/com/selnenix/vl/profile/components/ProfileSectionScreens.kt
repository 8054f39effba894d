/*
 * Builds the authorized profile's sub-screens. Each screen passes a Russian title and the back
 * callback to ProfileScreenScaffold, then fills the scaffold with keyed items. All data comes from
 * one ProfileScreenContent.Authorized snapshot, and every callback goes to a section content
 * composable unchanged, so navigation and side effects stay with the caller. Only the security
 * screen builds more than one item, and its documents item appears only under a condition.
 */
package com.selnenix.vl.profile.components

import androidx.compose.runtime.Composable
import com.selnenix.vl.LegalDocumentDto
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.maxcustomer.MaxAccountCard
import com.selnenix.vl.maxcustomer.MaxAccountCardState
import com.selnenix.vl.profile.ProfileScreenContent
import com.selnenix.vl.profile.userDocumentsVisible

/**
 * Holds no state of its own, so it redraws only when the passed snapshot or callbacks change.
 */
@Composable
internal fun ProfileContactsScreen(
    screen: ProfileScreenContent.Authorized,
    onBack: () -> Unit,
    onEditContacts: () -> Unit,
    onChangeDeliveryAddress: () -> Unit,
) {
    ProfileScreenScaffold(title = "Контакты и доставка", onBack = onBack) {
        // Item keys are distinct within each scaffold, so no screen reuses a key.
        item(key = "contacts") {
            ProfileContactsContent(
                profile = screen.profile,
                onEditContacts = onEditContacts,
                onChangeDeliveryAddress = onChangeDeliveryAddress,
            )
        }
    }
}

/**
 * The edit and food-seller callbacks receive the tapped AuthRepository.UserOrganization, so the
 * caller decides where each one leads.
 */
@Composable
internal fun ProfileOrganizationsScreen(
    screen: ProfileScreenContent.Authorized,
    onBack: () -> Unit,
    onAddOrganization: () -> Unit,
    onEditOrganization: (AuthRepository.UserOrganization) -> Unit,
    onOpenFoodSeller: (AuthRepository.UserOrganization) -> Unit,
) {
    ProfileScreenScaffold(title = "Организации", onBack = onBack) {
        item(key = "organizations") {
            // A null profile id becomes 0 for currentUserId, so the content always receives a
            // number. For example, a profile with no id yet yields currentUserId = 0.
            ProfileOrganizationsContent(
                organizations = screen.organizations,
                loading = screen.organizationsLoading,
                currentUserId = screen.profile.id?.toInt() ?: 0,
                onAdd = onAddOrganization,
                onEdit = onEditOrganization,
                onOpenFood = onOpenFoodSeller,
            )
        }
    }
}

@Composable
internal fun ProfileVerificationScreen(
    screen: ProfileScreenContent.Authorized,
    onBack: () -> Unit,
    onVerifyDriver: () -> Unit,
    onOpenCourier: () -> Unit,
    onOpenCourierCabinet: () -> Unit,
) {
    ProfileScreenScaffold(title = "Верификация", onBack = onBack) {
        item(key = "verification") {
            // The courier profile, the pending courier request and their shared loading flag are
            // passed together, so the content can show status only after loading ends.
            ProfileVerificationContent(
                profile = screen.profile,
                courierProfile = screen.courierProfile,
                courierRequest = screen.courierVerification,
                courierStatusLoading = screen.courierLoading,
                onVerifyDriver = onVerifyDriver,
                onOpenCourier = onOpenCourier,
                onOpenCourierCabinet = onOpenCourierCabinet,
            )
        }
    }
}

@Composable
internal fun ProfileSecurityScreen(
    screen: ProfileScreenContent.Authorized,
    canChangePassword: Boolean,
    maxAccountState: MaxAccountCardState,
    onBack: () -> Unit,
    onEditPassport: () -> Unit,
    onEditAddress: () -> Unit,
    onChangePassword: () -> Unit,
    onRecoverPassword: () -> Unit,
) {
    // Read once so that all three items below use the same profile.
    val profile = screen.profile
    ProfileScreenScaffold(title = "Безопасность", onBack = onBack) {
        item(key = "password") {
            // Password controls count as loading until the caller allows a password change,
            // because isLoading is the negation of canChangePassword.
            ProfilePasswordContent(
                isLoading = !canChangePassword,
                onChangePassword = onChangePassword,
                hasPassword = profile.hasPassword,
                onForgotPassword = onRecoverPassword,
            )
        }
        // The documents item is added only when userDocumentsVisible accepts the profile.
        // Otherwise the list goes straight from the password item to the MAX account card, and the
        // other keys stay the same.
        if (userDocumentsVisible(profile)) {
            item(key = "documents") {
                ProfileDocumentsContent(
                    profile = profile,
                    onEditPassport = onEditPassport,
                    onEditAddress = onEditAddress,
                )
            }
        }
        item(key = "max-account") {
            // The card receives the profile id as text rather than as the numeric id used
            // elsewhere.
            MaxAccountCard(
                userId = profile.id.toString(),
                state = maxAccountState,
            )
        }
    }
}

@Composable
internal fun ProfileLegalScreen(
    screen: ProfileScreenContent.Authorized,
    onBack: () -> Unit,
    onOpenDocument: (LegalDocumentDto) -> Unit,
) {
    ProfileScreenScaffold(title = "Правовая информация", onBack = onBack) {
        item(key = "legal") {
            // The loading flag and error message travel with the document list, so the content can
            // choose among the loading, error and list states.
            ProfileLegalInfoContent(
                documents = screen.legalDocuments,
                isLoading = screen.legalDocumentsLoading,
                errorMessage = screen.legalDocumentsError,
                onOpenDocument = onOpenDocument,
            )
        }
    }
}

@Composable
internal fun ProfileModerationScreen(
    screen: ProfileScreenContent.Authorized,
    onBack: () -> Unit,
    onOpenDirectory: () -> Unit,
    onOpenCarpool: () -> Unit,
    onOpenCourier: () -> Unit,
    onOpenCommunity: () -> Unit,
    onOpenCourierDispatch: () -> Unit,
    onOpenTopupModeration: () -> Unit,
) {
    ProfileScreenScaffold(title = "Модерация", onBack = onBack) {
        item(key = "moderation") {
            // Each show flag comes from a separate moderation permission in the snapshot and pairs
            // with the open callback of the same section.
            ProfileModerationContent(
                showDirectory = screen.canModerateDirectory,
                showCarpool = screen.canModerateCarpool,
                showCourier = screen.canModerateCourier,
                showCommunity = screen.canModerateCommunity,
                showCourierDispatch = screen.canCourierDispatch,
                showTopupModeration = screen.canModerateTopups,
                onOpenDirectory = onOpenDirectory,
                onOpenCarpool = onOpenCarpool,
                onOpenCourier = onOpenCourier,
                onOpenCommunity = onOpenCommunity,
                onOpenCourierDispatch = onOpenCourierDispatch,
                onOpenTopupModeration = onOpenTopupModeration,
            )
        }
    }
}
