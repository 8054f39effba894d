/*
 * Builds the app's root screen from the activity's auth, network and profile flags. These flags go
 * to homeAccessDecision, and the result either shows a themed non-home screen or the authorized
 * navigation host. System bar styling depends on that decision and on the view model's overlay
 * flag. pendingRoute is shared state: each new value re-runs an effect that hands the route to the
 * current NavController.
 */
package com.selnenix.vl

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.home.HomeEntry
import com.selnenix.vl.home.ThemedScreenSurface
import com.selnenix.vl.home.ThemedSystemBars
import com.selnenix.vl.home.homeAccessDecision
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class MainActivity : AppCompatActivity() {
    /**
     * Starts at AppRoute.Home. The effect that reads it exists only inside the home branch, so a
     * route set while a non-home screen is shown is applied once that branch composes.
     */
    private val pendingRoute = mutableStateOf<AppRoute>(AppRoute.Home)

    @Composable
    private fun MainContent(activity: MainActivity, state: MutableState<Boolean>) {
        val accessToken = activity.authRepository.accessToken
        val sessionCookie = activity.authRepository.webSessionCookie
        // Either credential is enough, and blank strings count as absent: an empty token with a
        // non-blank cookie still gives true.
        val hasSessionToken = !accessToken.isNullOrBlank() || !sessionCookie.isNullOrBlank()
        val accountIsKnown = activity.currentAuthState is AuthState.Authorized
        val validationFinished = activity.sessionValidated
        val isLoading = activity.authLoading
        val isOnline = activity.isNetworkOnline()
        val profileIsAvailable = activity.profileAvailable
        val offlineProfileId = (
            activity.authRepository.offlineVerifiedAuthState as? AuthState.Authorized
        )?.profile?.id
        val activeProfileId = (activity.currentAuthState as? AuthState.Authorized)?.profile?.id
        // When the offline state is not Authorized, offlineProfileId is null, so a signed-in
        // profile with a non-null id makes this false.
        val sameAuthenticatedProfile =
            offlineProfileId == activeProfileId &&
                activity.currentAuthState is AuthState.Authorized
        val decision = homeAccessDecision(
            accountIsKnown = accountIsKnown,
            hasSessionToken = hasSessionToken,
            validationFinished = validationFinished,
            isLoading = isLoading,
            isOnline = isOnline,
            profileIsAvailable = profileIsAvailable,
            sameAuthenticatedProfile = sameAuthenticatedProfile,
        )
        // Keying remember on the view model keeps one mapped flow across recompositions, and
        // distinctUntilChanged ignores uiState changes that leave the overlay flag unchanged.
        val overlayVisible by remember(activity.viewModel) {
            activity.viewModel.uiState
                .map { it.overlayVisible }
                .distinctUntilChanged()
        }.collectAsState(initial = false)
        ThemedSystemBars(
            showHome = decision.entry == HomeEntry.HOME &&
                !decision.coverWorkingScreen &&
                !overlayVisible,
        )

        // Keyed only on the entry, so a change to other decision fields alone does not re-run
        // applyHomeDecision.
        LaunchedEffect(decision.entry) {
            applyHomeDecision(decision, state)
        }

        // Returning early means the NavHost and its controller are never composed for non-home
        // entries.
        if (decision.entry != HomeEntry.HOME) {
            ThemedScreenSurface {
                NonHomeScreen(decision, activity, state)
            }
            return
        }

        // Rebuild the navigation state whenever the signed-in profile changes.
        val profileId = (activity.currentAuthState as? AuthState.Authorized)?.profile?.id
        key(profileId) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("authorized-home"),
                contentAlignment = Alignment.TopStart,
            ) {
                val navController = rememberNavController()
                val requestedRoute = activity.pendingRoute.value
                // Runs again when pendingRoute changes or when the keyed block is recreated, so
                // the current request is also applied to a fresh controller.
                LaunchedEffect(requestedRoute) {
                    handlePendingRoute(requestedRoute, navController, activity)
                }
                NavHost(
                    navController = navController,
                    startDestination = AppRoute.Home,
                    enterTransition = ::homeEnterTransition,
                    exitTransition = ::homeExitTransition,
                    popEnterTransition = ::popEnterTransition,
                    popExitTransition = ::popExitTransition,
                ) {
                    buildNavGraph(navController, activity, this)
                }
            }
        }
    }
}
