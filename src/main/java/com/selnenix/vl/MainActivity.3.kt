/*
 * Hosts the home part of the app's navigation. The Home route's content is picked from an access
 * decision: a welcome screen for entering a phone number, a connection screen for offline or other
 * states, or a loading spinner. Welcome actions start MobileOnboardingActivity through
 * profileLauncher. A pending route is written to the saved-state bundle as JSON so it outlives
 * activity recreation.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.selnenix.vl.accountaccess.ConnectionScreen
import com.selnenix.vl.accountaccess.WelcomeScreen
import com.selnenix.vl.home.HomeAccessDecision
import com.selnenix.vl.home.HomeEntry
import kotlinx.serialization.json.Json

class MainActivity : AppCompatActivity() {
    /**
     * Must be registered before any welcome action runs, because both onboarding callbacks launch
     * through it.
     */
    private lateinit var profileLauncher: ActivityResultLauncher<Intent>
    /**
     * Must be assigned before onSaveInstanceState runs. Reading an uninitialized lateinit property
     * throws.
     */
    lateinit var pendingRoute: MutableState<AppRoute?>

    // Picks the home screen content from the current access decision.
    @Composable
    private fun HomeAccessContent(
        decision: HomeAccessDecision,
        activity: MainActivity,
        state: MutableState<TextFieldValue>,
    ) {
        // Any entry other than WELCOME, OFFLINE or LOADING falls to the else branch. That branch
        // shows the connection screen with showOfflineState false and the same retry action as
        // OFFLINE.
        when (decision.entry) {
            HomeEntry.WELCOME -> {
                // Each callback is wrapped in remember keyed on state or activity. This keeps the
                // same lambda instance across recompositions, and a new one is built only when
                // that key changes.
                WelcomeScreen(
                    phone = state.value,
                    onPhoneChange = remember(state) { { value -> state.value = value } },
                    canNavigateBack = activity.editWelcomePhone,
                    onNavigateBack = remember(activity) { { activity.editWelcomePhone = false } },
                    onContinueWithMax = remember(activity) {
                        {
                            // Max login sends only the onboarding_max_login flag. The phone path
                            // below sends the typed number under onboarding_phone instead.
                            activity.profileLauncher.launch(
                                Intent(activity, MobileOnboardingActivity::class.java)
                                    .putExtra("onboarding_max_login", true),
                            )
                        }
                    },
                    onContinueWithPhone = remember(activity) {
                        { phone ->
                            activity.profileLauncher.launch(
                                Intent(activity, MobileOnboardingActivity::class.java)
                                    .putExtra("onboarding_phone", phone),
                            )
                        }
                    },
                )
            }
            HomeEntry.OFFLINE -> ConnectionScreen(showOfflineState = true, onRetry = remember(activity) { activity::retryHomeAccess })
            // The spinner is centred in a Box that fills the whole screen.
            HomeEntry.LOADING -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> ConnectionScreen(showOfflineState = false, onRetry = remember(activity) { activity::retryHomeAccess })
        }
    }

    /**
     * All four home transitions return None, so the home route appears and leaves without
     * animation when pushed or popped.
     */
    private fun AnimatedContentTransitionScope<NavBackStackEntry>.homeEnterTransition(): EnterTransition = EnterTransition.None

    private fun AnimatedContentTransitionScope<NavBackStackEntry>.homeExitTransition(): ExitTransition = ExitTransition.None

    private fun AnimatedContentTransitionScope<NavBackStackEntry>.homePopEnterTransition(): EnterTransition = EnterTransition.None

    private fun AnimatedContentTransitionScope<NavBackStackEntry>.homePopExitTransition(): ExitTransition = ExitTransition.None

    private fun NavGraphBuilder.addHomeDestination(
        navController: NavHostController,
        activity: MainActivity,
    ) {
        // Home is registered as a type-safe route, so the AppRoute.Home type itself identifies the
        // destination.
        composable<AppRoute.Home> {
            activity.HomeContent()
        }
        // The domain destinations are added to the same graph, so navController can reach them
        // from Home.
        appDomainDestinations(navController)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is written when no route is pending. Restoring code must treat a missing
        // pending_app_route key as null.
        pendingRoute.value?.let { route ->
            outState.putString("pending_app_route", Json.encodeToString(AppRoute.serializer(), route))
        }
        // The route is put into outState before the super call, matching the usual order for
        // adding custom saved state.
        super.onSaveInstanceState(outState)
    }
}
