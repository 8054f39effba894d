/*
 * Turns incoming intents into a pending navigation route, runs the home screen through the
 * activity lifecycle, keeps the forced-update dialog alive across stop and resume, and keeps auth
 * state in step with a background profile refresh. An intent is first checked against the cached
 * authorized user. resolveDeepLinkRoute then maps it to an AppRoute stored in pendingRoute, or it
 * goes to push navigation. onResume compares the repository's cached auth state with
 * currentAuthState, then calls a throttled bootstrapAuthProfileSync. That sync's worker-thread
 * result is applied on the UI thread only if its generation and the session revision are still
 * current.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState

// This file shows part 5 of the MainActivity class. This part covers intent routing,
// activity lifecycle callbacks, update dialog handling, auth state syncing and profile
// prefetch.
//
// Members of the class declared in other parts, used here:
//   val viewModel: HomeViewModel
//   private val authRepository: AuthRepositoryImpl
//   private val pushTokenRegistrar: PushTokenRegistrar
//   private var currentAuthState: AuthState
//   private var authLoading: Boolean
//   private var sessionValidated: Boolean
//   private fun setProfileAvailable(value: Boolean)
//   private fun handlePushNavigationIntent(sourceIntent: Intent?)
//   private fun openManualUpdateFlow()
//   private fun openStandaloneKpp()
//   private fun openCourierCustomerFlow()
//   private fun openFoodCustomerFlow()
//   private fun openHomeStorefrontCabinet()
//   private fun openHomeStorefrontDeliveries()
//   private fun openHomeDelivery()
//   private fun openHomeRecipientDeliveryChat()
//   private fun openNewsFeed()
//   private fun openDirectoryCategories()
//   private fun openCommunityFeed()
//   private fun openHomeModule(module: HomeModuleDto)
//   private fun onPromoClick(banner: HomeBannerDto)
//   internal fun showStartupUpdateDialog(result: UpdateCheckResult, savedInstanceState: Bundle?)
//   private fun registerHomeNetworkCallback()
//   private fun unregisterHomeNetworkCallback()
class MainActivity : AppCompatActivity() {
    internal lateinit var apkUpdater: ApkUpdater
    /**
     * Compose state, so observers recompose when a route is set; null means nothing to navigate
     * to, and every rejection path here writes null rather than leaving an older route in place.
     */
    internal val pendingRoute: MutableState<AppRoute?> = mutableStateOf<AppRoute?>(null)
    /**
     * Set by onStop when it hides a showing update dialog; onResume reads it to bring the dialog
     * back.
     */
    private var updateDialogPending = false
    private var activeUpdateDialog: AlertDialog? = null
    private var activeUpdateDialogPrimary: TextView? = null
    private var activeUpdateDialogHint: TextView? = null
    internal var currentUpdateResult: UpdateCheckResult? = null
    private var lastApkUpdateState: ApkUpdateState? = null
    /**
     * Handed back to showStartupUpdateDialog whenever onResume re-shows the update dialog.
     */
    private var savedInstanceStateRef: Bundle? = null
    /**
     * Wall-clock time of the last prefetch; starting at 0 lets the first call pass the 45-second
     * throttle.
     */
    private var lastProfilePrefetchAtMs = 0L
    /**
     * Raised on every sync start; a worker whose captured value no longer matches drops its
     * result, so only the latest sync is applied.
     */
    private var profileSyncGeneration = 0
    private lateinit var profileLauncher: ActivityResultLauncher<Intent>
    private lateinit var notificationsLauncher: ActivityResultLauncher<Intent>

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of it see this one, not the launch intent.
        setIntent(intent)
        routeIncomingIntent(intent)
    }

    private fun routeIncomingIntent(intent: Intent?) {
        // Guests get no route at all, even from a valid deep link.
        val authorized = authRepository.cachedAuthState as? AuthState.Authorized
        if (authorized == null) {
            pendingRoute.value = null
            return
        }
        // Either extra key may carry the target; a missing or non-numeric value becomes null and
        // counts as no target.
        val targetId = intent?.extras
            ?.let { it.get("target_user_id") ?: it.get("gcm.notification.target_user_id") }
            ?.toString()
            ?.toLongOrNull()
        val navUserId = intent?.getIntExtra("nav_user_id", 0) ?: 0
        val currentUserId = authorized.profile.id
        // Example: signed in as 42, target_user_id "17" is foreign and clears the route; "0" or no
        // value is not foreign.
        val foreignTarget = targetId != null && targetId > 0 && targetId != currentUserId
        val foreignNav = navUserId > 0 && navUserId.toLong() != currentUserId
        if (foreignTarget || foreignNav) {
            pendingRoute.value = null
            return
        }
        val deepLinkRoute = resolveDeepLinkRoute(intent)
        if (deepLinkRoute != null) {
            pendingRoute.value = deepLinkRoute
            // With nav_target gone, resolveDeepLinkRoute returns null for this intent, so routing
            // it again does not reopen the same screen.
            intent?.removeExtra("nav_target")
            return
        }
        // No recognised deep link, so the intent goes to push-notification navigation instead.
        handlePushNavigationIntent(intent)
    }

    private fun resolveDeepLinkRoute(intent: Intent?): AppRoute? {
        // A null intent or no nav_target string yields no route.
        val target = intent?.getStringExtra("nav_target") ?: return null
        val authorized = authRepository.cachedAuthState as? AuthState.Authorized ?: return null
        val userId = authorized.profile?.id?.toInt() ?: return null
        val navUserId = intent.getIntExtra("nav_user_id", 0)
        // Same foreign-user guard as in routeIncomingIntent, here compared with the Int form of
        // the profile id.
        if (navUserId > 0 && navUserId != userId) {
            return null
        }
        // An unknown target returns null, and the caller then falls through to push handling.
        // Numeric extras default to 0, so 0 means nothing to open; errands turns 0 into null, and
        // the directory moderation id defaults to -1.
        return when (target) {
            "support" -> AppRoute.Support
            "partner" -> AppRoute.Partner(userId)
            "errands" -> AppRoute.Errands(
                userId = userId,
                courierMode = intent.getBooleanExtra("nav_courier_mode", false),
                openErrandId = intent.getIntExtra("nav_errand_id", 0).takeIf { it > 0 },
            )
            "directory" -> AppRoute.Directory(
                focusListingId = intent.getIntExtra("nav_listing_id", 0),
                openModerationListingId = intent.getIntExtra("nav_moderation_listing_id", -1),
            )
            "food_customer" -> AppRoute.FoodCustomer(
                userId = userId,
                openOrderId = intent.getIntExtra("nav_order_id", 0),
            )
            "courier_dispatch" -> AppRoute.CourierDispatch(
                userId = userId,
                openRequestId = intent.getIntExtra("nav_request_id", 0),
                openPhotoCheckId = intent.getIntExtra("nav_photo_check_id", 0),
            )
            "courier_call" -> AppRoute.CourierCall(
                userId = userId,
                openRequestId = intent.getIntExtra("nav_request_id", 0),
                allowOfferFallback = intent.getBooleanExtra("nav_allow_offer_fallback", false),
                usePlannedApi = intent.getBooleanExtra("nav_use_planned_api", false),
            )
            "courier_cabinet" -> AppRoute.CourierCabinet(
                userId = userId,
                openJob = intent.getBooleanExtra("nav_open_job", false),
                openRequestId = intent.getIntExtra("nav_request_id", 0),
                openNewsId = intent.getIntExtra("nav_news_id", 0),
                openTaskId = intent.getIntExtra("nav_task_id", 0),
                openPhotoControlNews = intent.getBooleanExtra("nav_open_photo_control", false),
            )
            "courier_verification" -> AppRoute.CourierVerification(
                userId = userId,
                openModeration = intent.getBooleanExtra("nav_open_moderation", false),
            )
            else -> null
        }
    }

    /**
     * Each touch or key event signals the application's foregroundActivity.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        (application as SelnenixApplication).foregroundActivity.signal()
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregisterHomeNetworkCallback in onStop, so the callback is only registered
        // while the activity is started.
        registerHomeNetworkCallback()
        pushTokenRegistrar.registerCurrentTokenAsync("activity_start")
    }

    override fun onResume() {
        super.onResume()
        viewModel.startBannerUpdates()
        syncHomeAuthStateFromCache()
        // force = false lets the view model decide whether a reload is due;
        // syncHomeAuthStateFromCache above forces one only when auth changed.
        viewModel.refresh(force = false)
        viewModel.refreshNotificationBadge()
        prefetchProfileForFastOpen()
        // apkUpdater is lateinit; this check avoids an UninitializedPropertyAccessException before
        // it is set.
        if (::apkUpdater.isInitialized) {
            apkUpdater.retryPendingInstall()
            // Re-show forced update dialog if it was hidden due to activity lifecycle
            val forceResult = currentUpdateResult?.takeIf { it.force }
            // Only a forced update whose download state is Ready is re-shown, and only when no
            // dialog is currently showing.
            if (forceResult != null && lastApkUpdateState is ApkUpdateState.Ready) {
                if (activeUpdateDialog == null || activeUpdateDialog?.isShowing != true) {
                    showStartupUpdateDialog(forceResult, savedInstanceStateRef)
                }
            }
            // If the dialog was hidden in onStop, show it again on return.
            if (updateDialogPending) {
                currentUpdateResult?.let { showStartupUpdateDialog(it, savedInstanceStateRef) }
            }
        }
    }

    override fun onStop() {
        viewModel.stopBannerUpdates()
        unregisterHomeNetworkCallback()
        // Hide the update dialog (don't dismiss the updater callback)
        activeUpdateDialog?.takeIf { it.isShowing }?.let {
            // Mark it pending before dismissing, so onResume knows to show it again.
            updateDialogPending = true
            it.dismiss()
        }
        super.onStop()
    }

    override fun onDestroy() {
        if (::apkUpdater.isInitialized) {
            // Detaches the updater's callback so it no longer calls into this destroyed activity.
            apkUpdater.setCallback(null)
        }
        activeUpdateDialog?.dismiss()
        // Dropping the dialog and its TextViews releases view references tied to this activity.
        activeUpdateDialog = null
        activeUpdateDialogPrimary = null
        activeUpdateDialogHint = null
        super.onDestroy()
    }

    /**
     * Example: previous user 5, next user 7, so the session is marked unvalidated, the profile
     * hidden and the route cleared; the same id keeps all three. Guest always resets them. The
     * state is then stored and passed to the view model with the default city from resources.
     */
    private fun renderHomeAuthState(state: AuthState) {
        if (state is AuthState.Authorized) {
            val previousUserId = (currentAuthState as? AuthState.Authorized)?.profile?.id
            val nextUserId = state.profile.id
            if (previousUserId != nextUserId) {
                sessionValidated = false
                setProfileAvailable(false)
                pendingRoute.value = null
            }
        }
        if (state is AuthState.Guest) {
            sessionValidated = false
            setProfileAvailable(false)
            pendingRoute.value = null
        }
        currentAuthState = state
        val defaultCity = getString(R.string.home_city)
        viewModel.onAuthStateChanged(state, defaultCity, "1.5.75")
    }

    private fun syncHomeAuthStateFromCache(): AuthState {
        val nativeState = authRepository.cachedAuthState
        // Re-render and force a refresh only when the cached state differs from the one last
        // rendered.
        if (nativeState != currentAuthState) {
            renderHomeAuthState(nativeState)
            viewModel.refresh(force = true)
            if (nativeState is AuthState.Authorized) {
                pushTokenRegistrar.registerCurrentTokenAsync("auth_state_resumed")
            }
        }
        return nativeState
    }

    private fun prefetchProfileForFastOpen(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Example: last run at 100000 ms and now 130000 ms gives a 30000 ms gap, which is under
        // 45000, so it returns; at 146000 it runs. force skips the check.
        if (!force && now - lastProfilePrefetchAtMs < 45_000L) return
        lastProfilePrefetchAtMs = now
        bootstrapAuthProfileSync()
    }
    internal fun bootstrapAuthProfileSync() {
        val cachedAuthorized = currentAuthState as? AuthState.Authorized
        // Skips a new sync while one is loading for an already validated authorized user.
        if (authLoading && cachedAuthorized != null && sessionValidated) {
            return
        }
        authLoading = true
        setProfileAvailable(false)
        // Revision and generation are captured before the thread starts so the UI-thread block can
        // tell whether the session or a newer sync replaced this one.
        val syncRevision = AuthRepositoryImpl.sessionRevision
        val syncGeneration = ++profileSyncGeneration
        Thread {
            // Blocking refresh with retries runs off the main thread.
            val resolvedState = authRepository.refreshProfileWithRetry()
            val validated = authRepository.lastProfileRefreshSucceeded
            runOnUiThread {
                // A newer sync or a destroyed activity discards this result entirely.
                if (syncGeneration != profileSyncGeneration || isDestroyed) return@runOnUiThread
                // The session changed mid-refresh. Switch to Guest only if the repository is now
                // Guest with neither access token nor web cookie; otherwise leave everything as it
                // is.
                if (syncRevision != AuthRepositoryImpl.sessionRevision) {
                    val currentAfterLogout = authRepository.cachedAuthState
                    val hasSessionRow =
                        !authRepository.accessToken.isNullOrBlank() ||
                            !authRepository.webSessionCookie.isNullOrBlank()
                    if (currentAfterLogout is AuthState.Guest && !hasSessionRow) {
                        renderHomeAuthState(AuthState.Guest)
                        authLoading = false
                        setProfileAvailable(false)
                    }
                    return@runOnUiThread
                }
                renderHomeAuthState(resolvedState)
                authLoading = false
                // Profile availability follows whether the refresh actually succeeded, not just
                // the returned state.
                setProfileAvailable(validated)
                if (validated && resolvedState is AuthState.Authorized) {
                    sessionValidated = true
                    viewModel.refresh(force = true)
                    pushTokenRegistrar.registerCurrentTokenAsync("profile_sync")
                }
            }
        }.start()
    }

    /**
     * Returns a positive profile id, or 0 for guests or a missing or non-positive id; it syncs
     * from the cache first, so it may re-render auth state.
     */
    private fun resolveCurrentUserId(): Int {
        val state = syncHomeAuthStateFromCache()
        return when (state) {
            is AuthState.Authorized -> state.profile.id?.toInt()?.takeIf { it > 0 } ?: 0
            AuthState.Guest -> 0
        }
    }
}
