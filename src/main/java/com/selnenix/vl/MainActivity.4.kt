/*
 * Builds the home screen. It keeps the update-check state and feeds the view model's state into a
 * themed HomeScreen, along with callbacks for tabs, dialogs, requests, news and banners. Each
 * resume refreshes auth state from the cache, then the home data and the notification badge. While
 * a recipient delivery is shown, it is refreshed in a loop.
 */
package com.selnenix.vl

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import com.selnenix.vl.home.HomeBannerDto
import com.selnenix.vl.home.HomeModuleDto
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.home.HomeUpdateUiState
import com.selnenix.vl.home.components.HomeScreen
import com.selnenix.vl.ui.LifecycleResumePause
import kotlinx.coroutines.delay

class MainActivity : AppCompatActivity() {
    companion object

    /**
     * Starts as checking, with the installed version from BuildConfig. A blank default platform
     * falls back by flavor name. For example, a flavor "prodWeb" gives "web" and "prod" gives
     * "android".
     */
    private val homeUpdateUiState: MutableState<HomeUpdateUiState> =
        mutableStateOf(
            HomeUpdateUiState(
                installedVersionCode = BuildConfig.VERSION_CODE,
                installedVersionName = BuildConfig.VERSION_NAME,
                platform =
                    BuildConfig.DEFAULT_UPDATE_PLATFORM.ifBlank {
                        if (BuildConfig.FLAVOR.contains("web", ignoreCase = true)) "web" else "android"
                    },
                userAgentDeviceType = BuildConfig.DEFAULT_UPDATE_USER_AGENT_DEVICE_TYPE,
                isChecking = true,
            )
        )

    @Composable
    private fun HomeContent() {
        // The cached auth state is synced first, so the refresh that follows works from it.
        LifecycleResumePause(onResume = {
            syncHomeAuthStateFromCache()
            getViewModel().refresh(false)
            getViewModel().refreshNotificationBadge()
        })
        val homeState by getViewModel().uiState.collectAsState()
        // Keying the effect on the request id cancels the loop and starts a new one whenever the
        // shown delivery changes or disappears.
        val activeRecipientDeliveryId = homeState.recipientDelivery?.requestId
        // Polls the active recipient delivery every 15 seconds while one is shown.
        LaunchedEffect(activeRecipientDeliveryId) {
            // With no delivery the effect ends at once, so no polling runs.
            if (homeState.recipientDelivery == null) return@LaunchedEffect
            // The first refresh waits 15 seconds rather than firing as soon as the delivery
            // appears. The loop then stops only when cancellation lands at a delay.
            delay(15_000)
            while (true) {
                getViewModel().refreshRecipientDelivery()
                delay(15_000)
            }
        }

        HomeTheme {
            // Callbacks are passed by position, so their order must match HomeScreen's parameter
            // list.
            HomeScreen(
                homeState,
                homeUpdateUiState.value,
                { switchToUserMode() },
                { switchToOperatorMode() },
                { openDialog(DemoDialog.MODE_PASSWORD) },
                { markHomeWelcomeShown(persistFlag = true) },
                { markHomeWelcomeShown(persistFlag = false) },
                { dismissNotificationPermissionPrompt() },
                { retryHomeUpdateCheck() },
                { selectMainTab(MainTab.ACCOUNT, persist = true) },
                { module: HomeModuleDto -> selectedHomeModule(module) },
                { selectMainTab(MainTab.NEWS, persist = true) },
                {
                    // The flight detail is dismissed before the next step opens.
                    dismissFlightDetail()
                    openRequestPhotos(returnTo = currentTab)
                },
                {
                    dismissFlightDetail()
                    openRequestDetails(
                        flightNumber = currentHomeState().recipientDelivery?.requestId,
                        returnTo = currentTab,
                    )
                },
                { closeRequestStep() },
                { item: NewsItemDto -> selectedNewsItem(item) },
                {
                    // Reads the latest state instead of the captured homeState, so repeated taps
                    // toggle correctly.
                    val nextDarkTheme = !currentHomeState().isDarkTheme
                    getViewModel().setDarkTheme(nextDarkTheme)
                    // Posting to the decor view defers the system-bar update until the view's
                    // message queue runs it.
                    window.decorView.post { window.updateSystemAppearance(nextDarkTheme) }
                },
                { selectMainTab(MainTab.REQUESTS, persist = true) },
                { openRequestRecipient(returnTo = currentTab) },
                { selectMainTab(MainTab.FLIGHT, persist = true) },
                { requestId: Int -> selectedFlight(requestId) },
                { hideCurrentRecipientDelivery() },
                { dismissFlightDetail() },
                { selectMainTab(MainTab.OPERATOR, persist = true) },
                { banner: HomeBannerDto -> selectedHomeBanner(banner) },
                { banner: HomeBannerDto -> getViewModel().deleteHomeBanner(banner) },
            )
        }
    }

}
