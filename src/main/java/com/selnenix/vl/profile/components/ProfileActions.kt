/*
 * Bundles event handlers into one object that can be passed around as a single value. Components
 * call the handler for a user action; most take no argument, while some receive an Int, an
 * organization or a legal document to act on.
 */
package com.selnenix.vl.profile.components

import com.selnenix.vl.LegalDocumentDto
import com.selnenix.vl.auth.AuthRepository

/**
 * Every parameter is required and has no default, so adding a handler means supplying it wherever
 * this class is constructed. As a plain class, two instances compare by identity, not by their
 * handlers.
 */
class ProfileActions(
    val onPickAvatar: () -> Unit,
    val onOpenPartnerMenu: (Int) -> Unit,
    val onBalanceClick: () -> Unit,
    val onEditContacts: () -> Unit,
    val onChangeDeliveryAddress: () -> Unit,
    val onAddOrganization: () -> Unit,
    val onEditOrganization: (AuthRepository.UserOrganization) -> Unit,
    val onOpenFoodSeller: (AuthRepository.UserOrganization) -> Unit,
    val onVerifyDriver: () -> Unit,
    val onOpenCourier: () -> Unit,
    val onOpenCourierCabinet: () -> Unit,
    val onOpenDirectoryModeration: () -> Unit,
    val onOpenCarpoolModeration: () -> Unit,
    val onOpenCourierModeration: () -> Unit,
    val onOpenCommunityModeration: () -> Unit,
    val onOpenCourierDispatch: () -> Unit,
    val onOpenTopupModeration: () -> Unit,
    val onEditPassport: () -> Unit,
    val onEditAddress: () -> Unit,
    val onOpenLegalDocument: (LegalDocumentDto) -> Unit,
    val onChangePassword: () -> Unit,
    val onRecoverPassword: () -> Unit,
    val onLogout: () -> Unit
)
