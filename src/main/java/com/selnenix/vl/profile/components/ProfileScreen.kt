/*
 * Shows the profile screen for a ProfileViewModel, picking among a loading spinner, a guest
 * hand-off and the authorized profile according to model.uiState.screen. Activity-result launchers
 * are created at the top so the callbacks in every branch can use them. Each launcher reports back
 * to the model only on RESULT_OK: a captured avatar URI, a finished organization edit, a chosen
 * delivery address, or a password recovery that calls refresh. The authorized branch passes a flat
 * set of callbacks to AuthorizedProfileContent, which packs them into ProfileActions for
 * ProfileNavHost. model.bottomSheetState decides whether the delete-avatar dialog or some other
 * bottom sheet is drawn on top.
 */
package com.selnenix.vl.profile.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selnenix.vl.AddressMapPickerActivity
import com.selnenix.vl.BalanceHistoryActivity
import com.selnenix.vl.FoodSellerStorefrontActivity
import com.selnenix.vl.LegalDocumentActivity
import com.selnenix.vl.LegalDocumentDto
import com.selnenix.vl.MainActivity
import com.selnenix.vl.OrganizationEditActivity
import com.selnenix.vl.PasswordRecoveryActivity
import com.selnenix.vl.ProfileAvatarCameraActivity
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.maxcustomer.rememberMaxAccountCardState
import com.selnenix.vl.profile.ProfileBottomSheetState
import com.selnenix.vl.profile.ProfileScreenContent
import com.selnenix.vl.profile.ProfileViewModel
import com.selnenix.vl.profile.deliveryPickerPoint
import com.selnenix.vl.putConfirmedPickerPoint

/**
 * Entry composable; onBack is handed both to the authorized content and to any active bottom
 * sheet.
 */
@Composable
fun ProfileScreen(
    model: ProfileViewModel = viewModel(),
    onBack: () -> Unit,
) {
    // Many callbacks below cast this context to Activity for the profileCoordinator calls, so the
    // screen has to be hosted where LocalContext is an Activity.
    val context = LocalContext.current
    // screen chooses the branch below, and isBusy turns into canEdit = false and the sheet's busy
    // flag.
    val uiState = model.uiState
    val bottomSheetState = model.bottomSheetState

    // Launches ProfileAvatarCameraActivity; a cancelled capture, or a result without a usable
    // "captured_uri", leaves the avatar unchanged.
    val profileAvatarCameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // Missing result data and a missing extra both become "" through orEmpty, so the
        // isNotBlank check below filters out both cases.
        val uriString = result.data?.getStringExtra("captured_uri").orEmpty()
        if (uriString.isNotBlank()) {
            model.onAvatarSelected(context, Uri.parse(uriString))
        }
    }

    // In this file it is launched only by onPasswordRecovery; any non-OK result is ignored and the
    // profile is not refreshed.
    val partnerStartActivityLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) model.refresh()
    }

    // Organization create and edit share this launcher, so an OK result from either mode leads to
    // the same onOrganizationEditResult call.
    val organizationEditLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) model.onOrganizationEditResult()
    }

    // Receives the address chosen in AddressMapPickerActivity and opens delivery details only when
    // the address and both coordinates came back.
    val addressPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val selectedAddress = result.data?.getStringExtra("address_map_picker_selected_address").orEmpty()
        // getDoubleExtra needs a default, so NaN is the marker for "absent"; null data also maps
        // to NaN through the elvis. For example, an address with no lat extra gives selectedLat =
        // NaN, the check below fails, and nothing opens.
        val selectedLat = result.data?.getDoubleExtra("address_map_picker_selected_lat", Double.NaN) ?: Double.NaN
        val selectedLng = result.data?.getDoubleExtra("address_map_picker_selected_lng", Double.NaN) ?: Double.NaN
        if (selectedAddress.isNotBlank() && !selectedLat.isNaN() && !selectedLng.isNaN()) {
            model.openDeliveryDetails(selectedAddress, selectedLat, selectedLng)
        }
    }

    // Opens the map picker only in the Authorized state; in any other state the lambda does
    // nothing.
    val onSelectAddress: () -> Unit = {
        val authorized = uiState.screen as? ProfileScreenContent.Authorized
        if (authorized != null) {
            // The current delivery address is sent as both the initial and the fallback address,
            // and putConfirmedPickerPoint adds the saved point taken from deliveryPickerPoint().
            val intent = Intent(context, AddressMapPickerActivity::class.java)
                .putExtra("address_map_picker_initial_address", authorized.profile.deliveryAddress)
                .putExtra("address_map_picker_fallback_address", authorized.profile.deliveryAddress)
                .putConfirmedPickerPoint(authorized.profile.deliveryPickerPoint())
            addressPickerLauncher.launch(intent)
        }
    }

    ProfileTheme {
        // The when expression binds screen so that the Authorized branch gets a smart-cast value.
        when (val screen = uiState.screen) {
            is ProfileScreenContent.Loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ProfileColors.screenBackground),
                    contentAlignment = Alignment.Center,
                ) {
                    // The loading spinner uses the info color, while the guest spinner further
                    // down uses the default color.
                    CircularProgressIndicator(color = ProfileColors.info)
                }
            }
            is ProfileScreenContent.Guest -> {
                // Keyed on Unit, this runs onGuest once each time the Guest branch enters
                // composition; the spinner stays up while it works.
                LaunchedEffect(Unit) { model.onGuest(context) }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ProfileColors.screenBackground),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            is ProfileScreenContent.Authorized -> {
                // TopStart alignment lets the profile content fill the screen from the top-left,
                // unlike the centered spinners.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ProfileColors.screenBackground),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The lambdas below capture this Authorized snapshot, so they read the profile
                    // as it was at the last recomposition.
                    val authorized = screen
                    // Several callbacks guard on profile.id?.toInt(): a null id gives 0, and the
                    // click is then ignored. onPartnerOpen brings MainActivity forward with
                    // CLEAR_TOP | SINGLE_TOP and passes requestId as nav_user_id. Password
                    // recovery sends "create" only when hasPassword is exactly false; true or null
                    // both send "reset".
                    AuthorizedProfileContent(
                        authorized = authorized,
                        busy = uiState.isBusy,
                        onBack = onBack,
                        onAvatarClick = model::onAvatarClick,
                        onDeliveryClick = {
                            // A confirmed point means both coordinates are set
                            if (authorized.profile.deliveryPickerPoint() != null) {
                                // The !! are covered by the non-null deliveryPickerPoint() check
                                // above; an address with a saved point goes straight to details,
                                // skipping the map.
                                model.openDeliveryDetails(
                                    authorized.profile.deliveryAddress,
                                    authorized.profile.deliveryLat!!,
                                    authorized.profile.deliveryLng!!,
                                )
                            } else {
                                // With no confirmed point, the user has to pick a location first,
                                // and the picker result then reaches openDeliveryDetails through
                                // addressPickerLauncher.
                                onSelectAddress()
                            }
                        },
                        onAvatarCamera = {
                            profileAvatarCameraLauncher.launch(
                                Intent(context, ProfileAvatarCameraActivity::class.java),
                            )
                        },
                        onPartnerOpen = { requestId ->
                            context.startActivity(
                                Intent(context, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("nav_target", "partner")
                                    .putExtra("nav_user_id", requestId),
                            )
                        },
                        onBalance = {
                            context.startActivity(
                                Intent(context, BalanceHistoryActivity::class.java)
                                    .putExtra("extra_total", authorized.profile.tokens),
                            )
                        },
                        onOrganizationCreate = {
                            organizationEditLauncher.launch(
                                Intent(context, OrganizationEditActivity::class.java)
                                    .putExtra("organization_mode", "create"),
                            )
                        },
                        onOrganizationEdit = { organization ->
                            organizationEditLauncher.launch(buildOrgEditIntent(context, organization))
                        },
                        onStorefront = { organization ->
                            val sellerUserId = authorized.profile.id?.toInt() ?: 0
                            if (sellerUserId > 0) {
                                // The storefront is opened for the signed-in user's id paired with
                                // the clicked organization's id and name.
                                context.startActivity(
                                    Intent(context, FoodSellerStorefrontActivity::class.java)
                                        .putExtra("food_user_id", sellerUserId)
                                        .putExtra("food_organization_id", organization.id)
                                        .putExtra("food_organization_name", organization.name),
                                )
                            }
                        },
                        onCarpoolProfile = {
                            model.profileCoordinator.openCarpoolProfile(context as Activity)
                        },
                        onCourierVerification = {
                            val userId = authorized.profile.id?.toInt() ?: 0
                            if (userId > 0) {
                                // Verification needs a positive user id; without one the click
                                // does nothing.
                                model.profileCoordinator.openCourierVerification(context as Activity, userId)
                            }
                        },
                        onCourierProfile = {
                            val userId = authorized.profile.id?.toInt() ?: 0
                            if (userId > 0) {
                                // Same guard as verification: the courier profile opens only for a
                                // positive user id.
                                model.profileCoordinator.openCourierProfile(context as Activity, userId)
                            }
                        },
                        onDirectoryModeration = {
                            model.profileCoordinator.openDirectoryModeration(context as Activity)
                        },
                        onCarpoolModeration = {
                            model.profileCoordinator.openCarpoolModeration(context as Activity)
                        },
                        onCourierModeration = {
                            model.profileCoordinator.openCourierModeration(context as Activity)
                        },
                        onCommunityModeration = {
                            model.profileCoordinator.openCommunityModeration(context as Activity)
                        },
                        onCourierDispatch = {
                            val userId = authorized.profile.id?.toInt() ?: 0
                            if (userId > 0) {
                                // Dispatch follows the same positive-id rule, unlike the
                                // moderation entries above, which take only the Activity.
                                model.profileCoordinator.openCourierDispatch(context as Activity, userId)
                            }
                        },
                        onTopupModeration = {
                            model.profileCoordinator.openTopupModeration(context as Activity)
                        },
                        onCityClick = model::onCityClick,
                        onSupportClick = model::onSupportClick,
                        onLegalDocument = { document ->
                            context.startActivity(
                                LegalDocumentActivity.newIntent(
                                    context,
                                    document.type,
                                    document.title,
                                    authorized.profile.serviceCityId,
                                    authorized.profile.serviceCitySlug,
                                ),
                            )
                        },
                        onDeleteAccountClick = model::onDeleteAccountClick,
                        onPasswordRecovery = {
                            partnerStartActivityLauncher.launch(
                                Intent(context, PasswordRecoveryActivity::class.java)
                                    .putExtra("password_recovery_phone", authorized.profile.phone)
                                    .putExtra(
                                        "password_recovery_operation",
                                        if (authorized.profile.hasPassword == false) "create" else "reset",
                                    ),
                            )
                        },
                        onLogoutClick = logoutRef(model),
                        onEditContacts = editContactsRef(model),
                        onEditPassport = editPassportRef(model),
                        onEditAddress = editAddressRef(model),
                        onChangePassword = changePasswordRef(model),
                    )
                }

                // The delete-avatar confirmation is drawn only inside the Authorized branch, as an
                // AlertDialog rather than through ActiveBottomSheet.
                if (bottomSheetState is ProfileBottomSheetState.DeleteAvatar) {
                    AlertDialog(
                        onDismissRequest = { model.onDismissAvatarDelete() },
                        confirmButton = {
                            Button(
                                onClick = { model.onDeleteAvatar(context) },
                                colors = ButtonDefaults.buttonColors(containerColor = ProfileColors.error),
                            ) {
                                // Confirming calls onDeleteAvatar; an outside tap or Cancel both
                                // go through onDismissAvatarDelete.
                                ProfileDeleteLabel()
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { model.onDismissAvatarDelete() }) {
                                ProfileCancelLabel()
                            }
                        },
                        title = { ProfileDeleteAvatarTitle() },
                        text = { ProfileDeleteAvatarText() },
                    )
                }
            }
        }

        // This sits outside the when, so any other non-None sheet state is drawn whatever the
        // screen state is. DeleteAvatar is excluded because the dialog above already handles it,
        // so it is never shown twice.
        if (bottomSheetState !is ProfileBottomSheetState.None && bottomSheetState !is ProfileBottomSheetState.DeleteAvatar) {
            ActiveBottomSheet(
                state = bottomSheetState,
                model = model,
                busy = uiState.isBusy,
                onDismiss = { model.onDismissBottomSheet() },
                onBack = onBack,
            )
        }
    }
}

/**
 * Builds the edit-mode intent; nullable details are sent as "" so OrganizationEditActivity always
 * gets string extras for inn, ogrn, address and director.
 */
private fun buildOrgEditIntent(
    context: Context,
    organization: AuthRepository.UserOrganization,
): Intent = Intent(context, OrganizationEditActivity::class.java).apply {
    putExtra("organization_mode", "edit")
    putExtra("organization_id", organization.id)
    putExtra("organization_name", organization.name)
    putExtra("organization_inn", organization.inn.orEmpty())
    putExtra("organization_ogrn", organization.ogrn.orEmpty())
    putExtra("organization_address", organization.address.orEmpty())
    putExtra("organization_director_fio", organization.directorFio.orEmpty())
}

/**
 * Adapts the flat callbacks into ProfileActions; several are renamed on the way, for example
 * onCarpoolProfile to onVerifyDriver, onCourierVerification to onOpenCourier, and onCourierProfile
 * to onOpenCourierCabinet.
 */
@Composable
private fun AuthorizedProfileContent(
    authorized: ProfileScreenContent.Authorized,
    busy: Boolean,
    onBack: () -> Unit,
    onAvatarClick: () -> Unit,
    onDeliveryClick: () -> Unit,
    onAvatarCamera: () -> Unit,
    onPartnerOpen: (Int) -> Unit,
    onBalance: () -> Unit,
    onOrganizationCreate: () -> Unit,
    onOrganizationEdit: (AuthRepository.UserOrganization) -> Unit,
    onStorefront: (AuthRepository.UserOrganization) -> Unit,
    onCarpoolProfile: () -> Unit,
    onCourierVerification: () -> Unit,
    onCourierProfile: () -> Unit,
    onDirectoryModeration: () -> Unit,
    onCarpoolModeration: () -> Unit,
    onCourierModeration: () -> Unit,
    onCommunityModeration: () -> Unit,
    onCourierDispatch: () -> Unit,
    onTopupModeration: () -> Unit,
    onCityClick: () -> Unit,
    onSupportClick: () -> Unit,
    onLegalDocument: (LegalDocumentDto) -> Unit,
    onDeleteAccountClick: () -> Unit,
    onPasswordRecovery: () -> Unit,
    onLogoutClick: () -> Unit,
    onEditContacts: () -> Unit,
    onEditPassport: () -> Unit,
    onEditAddress: () -> Unit,
    onChangePassword: () -> Unit,
) {
    // The card state is keyed by the id's string form, so a null id becomes the key "null".
    val maxCardState = rememberMaxAccountCardState(authorized.profile.id.toString())
    // canEdit is the inverse of busy, so editing is off while the model reports work in progress.
    ProfileNavHost(
        screen = authorized,
        canEdit = !busy,
        actions = ProfileActions(
            onPickAvatar = onAvatarCamera,
            onOpenPartnerMenu = onPartnerOpen,
            onBalanceClick = onBalance,
            onEditContacts = onEditContacts,
            onChangeDeliveryAddress = onDeliveryClick,
            onAddOrganization = onOrganizationCreate,
            onEditOrganization = onOrganizationEdit,
            onOpenFoodSeller = onStorefront,
            onVerifyDriver = onCarpoolProfile,
            onOpenCourier = onCourierVerification,
            onOpenCourierCabinet = onCourierProfile,
            onOpenDirectoryModeration = onDirectoryModeration,
            onOpenCarpoolModeration = onCarpoolModeration,
            onOpenCourierModeration = onCourierModeration,
            onOpenCommunityModeration = onCommunityModeration,
            onOpenCourierDispatch = onCourierDispatch,
            onOpenTopupModeration = onTopupModeration,
            onEditPassport = onEditPassport,
            onEditAddress = onEditAddress,
            onOpenLegalDocument = onLegalDocument,
            onChangePassword = onChangePassword,
            onRecoverPassword = onPasswordRecovery,
            onLogout = onLogoutClick,
        ),
        maxAccountState = maxCardState,
        onExitProfile = onBack,
    )
}
