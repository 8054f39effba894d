/*
 * Runs the profile area as a small navigation graph that starts at the overview and opens one
 * detail screen per profile section. The overview turns a tapped section into a typed route and
 * pushes it onto the controller's back stack, and each detail screen's back action pops it. Every
 * destination reads the same authorized screen content and forwards the shared actions' callbacks
 * unchanged, so the controller is the only state kept here.
 */
package com.selnenix.vl.profile.components

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.maxcustomer.MaxAccountCardState
import com.selnenix.vl.profile.ProfileRoute
import com.selnenix.vl.profile.ProfileScreenContent
import com.selnenix.vl.profile.ProfileSection

@Composable
fun ProfileNavHost(
    screen: ProfileScreenContent.Authorized,
    canEdit: Boolean,
    actions: ProfileActions,
    maxAccountState: MaxAccountCardState,
    onExitProfile: () -> Unit,
    controller: NavHostController = rememberNavController(),
) {
    // popBackStack returns false when nothing was popped, so a back press with no earlier entry
    // leaves the profile instead of doing nothing.
    val navigateBack = {
        if (!controller.popBackStack()) {
            onExitProfile()
        }
    }
    fun navigate(route: ProfileRoute) {
        // launchSingleTop stops a repeated tap from stacking a duplicate: with Overview then
        // Contacts on the stack, navigating to Contacts again still leaves two entries, so one
        // back press returns to the overview.
        controller.navigate(route) { launchSingleTop = true }
    }

    NavHost(navController = controller, startDestination = ProfileRoute.Overview) {
        // The overview is the start destination, so its back button calls onExitProfile directly
        // rather than popping.
        composable<ProfileRoute.Overview> {
            // canEdit is shown inverted here, as a logging-out state.
            ProfileOverviewScreen(
                screen = screen,
                loggingOut = !canEdit,
                onBack = onExitProfile,
                onPickAvatar = actions.onPickAvatar,
                onOpenPartnerMenu = actions.onOpenPartnerMenu,
                onBalanceClick = actions.onBalanceClick,
                onOpenSection = { section ->
                    val route = when (section) {
                        // The when has no else branch, so a new ProfileSection value will not
                        // compile until it is mapped to a route here and given a composable below.
                        ProfileSection.Contacts -> ProfileRoute.Contacts
                        ProfileSection.Organizations -> ProfileRoute.Organizations
                        ProfileSection.Verification -> ProfileRoute.Verification
                        ProfileSection.Security -> ProfileRoute.Security
                        ProfileSection.Legal -> ProfileRoute.Legal
                        ProfileSection.Moderation -> ProfileRoute.Moderation
                    }
                    navigate(route)
                },
                onLogout = actions.onLogout,
            )
        }
        composable<ProfileRoute.Contacts> {
            ProfileContactsScreen(
                screen = screen,
                onBack = navigateBack,
                onEditContacts = actions.onEditContacts,
                onChangeDeliveryAddress = actions.onChangeDeliveryAddress,
            )
        }
        composable<ProfileRoute.Organizations> {
            ProfileOrganizationsScreen(
                screen = screen,
                onBack = navigateBack,
                onAddOrganization = actions.onAddOrganization,
                onEditOrganization = actions.onEditOrganization,
                onOpenFoodSeller = actions.onOpenFoodSeller,
            )
        }
        composable<ProfileRoute.Verification> {
            ProfileVerificationScreen(
                screen = screen,
                onBack = navigateBack,
                onVerifyDriver = actions.onVerifyDriver,
                onOpenCourier = actions.onOpenCourier,
                onOpenCourierCabinet = actions.onOpenCourierCabinet,
            )
        }
        // Only the security screen receives the account card state, and it takes canEdit as
        // permission to change the password.
        composable<ProfileRoute.Security> {
            ProfileSecurityScreen(
                screen = screen,
                canChangePassword = canEdit,
                maxAccountState = maxAccountState,
                onBack = navigateBack,
                onEditPassport = actions.onEditPassport,
                onEditAddress = actions.onEditAddress,
                onChangePassword = actions.onChangePassword,
                onRecoverPassword = actions.onRecoverPassword,
            )
        }
        composable<ProfileRoute.Legal> {
            ProfileLegalScreen(
                screen = screen,
                onBack = navigateBack,
                onOpenDocument = actions.onOpenLegalDocument,
            )
        }
        // Like the other detail screens, moderation leaves through navigateBack and otherwise only
        // forwards its action callbacks.
        composable<ProfileRoute.Moderation> {
            ProfileModerationScreen(
                screen = screen,
                onBack = navigateBack,
                onOpenDirectory = actions.onOpenDirectoryModeration,
                onOpenCarpool = actions.onOpenCarpoolModeration,
                onOpenCourier = actions.onOpenCourierModeration,
                onOpenCommunity = actions.onOpenCommunityModeration,
                onOpenCourierDispatch = actions.onOpenCourierDispatch,
                onOpenTopupModeration = actions.onOpenTopupModeration,
            )
        }
    }
}
