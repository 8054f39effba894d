/*
 * Hosts the Compose home screen and keeps auth, network, update and routing state in
 * Compose-observable fields that HomeRoot reads, so assigning any of them recomposes the screen.
 * Child screens are launched through activity-result launchers whose callbacks re-render auth,
 * refresh the view model and re-register the push token. onCreate runs in a fixed order: splash,
 * restore the saved route, render the locally verified session, set content with a default-network
 * callback, refresh data, set up push and telemetry, set up the APK updater, then load the first
 * screen. The incoming intent is routed only on a fresh start.
 */
package com.selnenix.vl

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.accountaccess.ConnectionScreen
import com.selnenix.vl.accountaccess.WelcomeScreen
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.connectivity.ConnectionMonitor
import com.selnenix.vl.courier.CourierJobEvents
import com.selnenix.vl.home.HomeAccessDecision
import com.selnenix.vl.home.HomeBannerDto
import com.selnenix.vl.home.HomeEntry
import com.selnenix.vl.home.HomeModuleDto
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.home.HomeUpdateUiState
import com.selnenix.vl.home.HomeViewModel
import com.selnenix.vl.home.ThemedScreenSurface
import com.selnenix.vl.home.ThemedSystemBars
import com.selnenix.vl.home.components.HomeScreen
import com.selnenix.vl.home.foodPointRoute
import com.selnenix.vl.home.homeAccessDecision
import com.selnenix.vl.ui.LifecycleResumePause
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class MainActivity : AppCompatActivity() {

    /**
     * The viewModels() delegate keeps the same HomeViewModel across configuration changes, so
     * refresh calls here act on state that outlives the activity.
     */
    internal val viewModel: HomeViewModel by viewModels()
    /**
     * Lazy with applicationContext, so the repository is built on first use inside onCreate and
     * holds no reference to this activity; the registrar and telemetry client below share this one
     * instance.
     */
    private val authRepository by lazy { AuthRepositoryImpl(applicationContext) }
    private val pushTokenRegistrar by lazy { PushTokenRegistrar(applicationContext, authRepository) }
    private val androidTelemetry by lazy { AndroidTelemetryClient(applicationContext, authRepository) }

    /** MainActivity's own update dialog; while a forced one shows, the 426 gate's dialog stays away (AppUpdateDialog). */
    internal var activeUpdateDialog: AlertDialog? = null
        private set
    private var activeUpdateDialogHint: TextView? = null
    private var activeUpdateDialogPrimary: TextView? = null
    internal lateinit var apkUpdater: ApkUpdater
    internal var currentUpdateResult: UpdateCheckResult? = null
    private var homeNetworkJob: Job? = null
    private var lastProfilePrefetchAtMs: Long = 0L
    private var pendingOpenKppAfterAuth = false
    internal var pendingPushUpdateFlow = false
    private var profileSyncGeneration = 0
    private var savedInstanceStateRef: Bundle? = null
    internal var updateCheckInFlight = false
    private lateinit var updateChecker: UpdateChecker
    private var updateDialogPending = false

    /**
     * Each by-mutableStateOf field is read inside setContent, so assigning it from callbacks or
     * launchers recomposes HomeRoot.
     */
    private var editWelcomePhone by mutableStateOf(false)
    private var currentAuthState by mutableStateOf<AuthState>(AuthState.Guest)
    private var isNetworkOnline by mutableStateOf(false)

    /**
     * Starts true, so the first frame shows auth as loading.
     */
    private var authLoading by mutableStateOf(true)
    private var sessionValidated by mutableStateOf(false)
    private var profileAvailable by mutableStateOf(false)

    private var lastApkUpdateState: ApkUpdateState = ApkUpdateState.Idle
    internal val homeUpdateUiState: MutableState<HomeUpdateUiState> = mutableStateOf(HomeUpdateUiState())
    /**
     * Restored from the saved bundle in onCreate and cleared by HomeRoot through
     * onPendingRouteConsumed, so a route is delivered once.
     */
    internal val pendingRoute: MutableState<AppRoute?> = mutableStateOf(null)

    /**
     * Registered as a field initializer so registration happens during construction; a denial does
     * nothing, and a grant immediately re-registers the push token.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            pushTokenRegistrar.registerCurrentTokenAsync(reason = "notification_permission_granted")
        }
    }

    /**
     * On RESULT_OK the auth shown on screen is re-read from the cache and the home data, profile
     * sync and push token are all refreshed.
     */
    private val profileLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            renderHomeAuthState(authRepository.getCachedAuthState())
            viewModel.refresh(true)
            bootstrapAuthProfileSync()
            pushTokenRegistrar.registerCurrentTokenAsync(reason = "profile_result_ok")
            // The flag is cleared before openStandaloneKpp, so the deferred KPP screen opens only
            // once for one sign-in.
            if (pendingOpenKppAfterAuth) {
                pendingOpenKppAfterAuth = false
                renderHomeAuthState(authRepository.getCachedAuthState())
                openStandaloneKpp()
            }
        } else {
            // Cleared on any non-OK result as well, so a later unrelated sign-in does not open
            // KPP.
            pendingOpenKppAfterAuth = false
            // Экран профиля просит вернуться к редактированию телефона на приветственном экране
            if (result.data?.getBooleanExtra("onboarding_edit_phone", false) == true) {
                editWelcomePhone = true
            }
        }
    }

    private val notificationsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The badge is refreshed only when the notifications screen reports RESULT_OK.
            viewModel.refreshNotificationBadge()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        savedInstanceStateRef = savedInstanceState

        // Локальная сессия — синхронно, без сетевой проверки.
        renderHomeAuthState(authRepository.getOfflineVerifiedAuthState())
        isNetworkOnline = isNetworkAvailable()

        // Missing or malformed JSON decodes to null through runCatching, so a bad saved route is
        // dropped instead of crashing onCreate.
        pendingRoute.value = savedInstanceState
            ?.getString("pending_app_route")
            ?.let { raw ->
                runCatching { Json.decodeFromString(AppRoute.serializer(), raw) }.getOrNull()
            }

        setContent {
            // TextFieldValue.Saver keeps both the text and the cursor selection across recreation.
            // The welcome screen's phone field.
            val searchQuery = rememberSaveable(stateSaver = TextFieldValue.Saver) {
                mutableStateOf(TextFieldValue())
            }
            HomeTheme {
                // Keyed on Unit, so the callback is registered once when this enters composition
                // and unregistered in onDispose when it leaves.
                DisposableEffect(Unit) {
                    isNetworkOnline = isNetworkAvailable()
                    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    // With no ConnectivityManager there is nothing to undo, so the dispose block
                    // is empty and isNetworkOnline keeps its initial value.
                    if (cm == null) {
                        onDispose { }
                    } else {
                        val callback = object : ConnectivityManager.NetworkCallback() {
                            override fun onAvailable(network: Network) {
                                runOnUiThread {
                                    isNetworkOnline = isNetworkAvailable()
                                    renderHomeAuthState(authRepository.getOfflineVerifiedAuthState())
                                    bootstrapAuthProfileSync()
                                    viewModel.refresh(true)
                                }
                            }

                            override fun onLost(network: Network) {
                                runOnUiThread {
                                    isNetworkOnline = isNetworkAvailable()
                                    renderHomeAuthState(authRepository.getOfflineVerifiedAuthState())
                                }
                            }

                            override fun onCapabilitiesChanged(
                                network: Network,
                                networkCapabilities: NetworkCapabilities
                            ) {
                                runOnUiThread {
                                    isNetworkOnline = isNetworkAvailable()
                                    renderHomeAuthState(authRepository.getOfflineVerifiedAuthState())
                                    // A network must be both INTERNET-capable and VALIDATED before a
                                    // sync runs; capability changes without validation only update the
                                    // online flag and the auth shown.
                                    if (
                                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                                    ) {
                                        bootstrapAuthProfileSync()
                                        viewModel.refresh(true)
                                    }
                                }
                            }
                        }
                        // Tracks only the default network; if one already exists, onAvailable
                        // fires shortly after registration and triggers a sync.
                        cm.registerDefaultNetworkCallback(callback)
                        onDispose {
                            // Wrapped in runCatching because unregistering a callback that is not
                            // registered throws.
                            runCatching { cm.unregisterNetworkCallback(callback) }
                        }
                    }
                }
                MainContent(this@MainActivity, searchQuery)
            }
        }

        // Repeats the pre-setContent check so that the flag and auth state match connectivity as
        // it stands once setup is done.
        isNetworkOnline = isNetworkAvailable()
        renderHomeAuthState(authRepository.getOfflineVerifiedAuthState())

        viewModel.refresh(force = true)
        bootstrapAuthProfileSync()

        PushNotifications.ensureDefaultChannel(this)
        // The notification permission is only requested when currentAuthState is already
        // Authorized at this point; guests are not prompted at start.
        if (currentAuthState is AuthState.Authorized) {
            requestPostNotificationsPermissionIfNeeded()
        }
        // Runs for guests too; the reason string only tags which trigger caused the registration.
        pushTokenRegistrar.registerCurrentTokenAsync(reason = "app_start")
        androidTelemetry.startAsync()

        // Инициализация APK updater
        updateChecker = UpdateChecker(UPDATE_JSON_URL)
        // The authority is built from the package name, e.g. com.selnenix.vl.fileprovider.
        apkUpdater = ApkUpdater(this, "$packageName.fileprovider")
        // Receives the installed version code, so it is called before any update state is
        // observed.
        apkUpdater.clearIfCurrentVersion(getCurrentVersionCode())
        apkUpdater.setCallback(object : ApkUpdater.Callback {
            override fun onStateChanged(state: ApkUpdateState) {
                // Posted to the UI thread so applyApkUpdateState always runs on the main thread,
                // whichever thread the updater calls back on.
                runOnUiThread { applyApkUpdateState(state) }
            }
            override fun onNeedPermission() {
                runOnUiThread {
                    // Tells the user that the install resumes once they grant permission and come
                    // back.
                    Toast.makeText(this@MainActivity, "Разрешите установку из этого источника — после возврата установка продолжится", Toast.LENGTH_LONG).show()
                }
            }
        })

        loadInitialScreen(savedInstanceState)
        // On recreation the intent was already handled and any pending route comes from the bundle
        // instead, so it is only routed on a fresh start.
        if (savedInstanceState == null) {
            routeIncomingIntent(intent)
        }
    }

    companion object {
        private const val UPDATE_JSON_URL = "https://portal.example/mobile/update.json"

        // Tries offset, zoned and local ISO forms in turn; unparseable input is returned unchanged.
        @JvmStatic
        fun formatNewsDate(raw: String?, timezoneRaw: String? = null): String {
            if (raw.isNullOrBlank()) return ""
            // ZoneId.of throws on an unknown zone id, so a null, blank or invalid timezoneRaw
            // falls back to Europe/Moscow.
            val zone = runCatching {
                val tzName = timezoneRaw?.trim().orEmpty()
                ZoneId.of(if (tzName.isBlank()) "Europe/Moscow" else tzName)
            }.getOrElse { ZoneId.of("Europe/Moscow") }

            // Offset and zoned inputs are shifted to the target zone, while a local input keeps
            // its own clock time. For example, 09:00 with offset Z shows as 12:00 for Moscow.
            val parsed =
                runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zone).toLocalDateTime() }.getOrNull()
                    ?: runCatching { ZonedDateTime.parse(raw).withZoneSameInstant(zone).toLocalDateTime() }.getOrNull()
                    ?: runCatching { LocalDateTime.parse(raw) }.getOrNull()
                    ?: return raw
            return parsed.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        }

    }

    internal val currentVersionCode: Long get() = getCurrentVersionCode()

    // The JVM already has setProfileAvailable: the setter of the delegated field.
    @JvmName("applyProfileAvailable")
    private fun setProfileAvailable(value: Boolean) {
        profileAvailable = value
    }

    internal fun setNetworkOnline(value: Boolean) {
        isNetworkOnline = value
    }

    private fun retryHomeAccess() {
        isNetworkOnline = isNetworkAvailable()
        bootstrapAuthProfileSync()
    }

    /** Home reached: the welcome screen's phone field starts empty after a later sign-out. */
    private fun applyHomeDecision(decision: HomeAccessDecision, phone: MutableState<TextFieldValue>) {
        if (decision.entry == HomeEntry.HOME) {
            phone.value = TextFieldValue()
            editWelcomePhone = false
        }
    }

    /**
     * The request that a public delivery code names: among the courier's jobs, or the customer's
     * awaited and own requests; null when none matches.
     */
    private fun requestPushTarget(courier: Boolean, type: String, userId: Int, code: String): Int? =
        if (courier) {
            CourierMobileApi.fetchMyJobs(userId).items.firstOrNull { it.publicCode == code }?.id
        } else {
            CourierMobileApi.fetchRecipientCurrentRequest(userId).takeIf { it.publicCode == code && it.requestId > 0 }?.requestId
                ?: CourierMobileApi.fetchMyRequests(userId).items.firstOrNull { it.publicCode == code }?.id
        }

    private fun getCurrentVersionCode(): Long {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // Uses longVersionCode from API 28 onward, and widens the deprecated int versionCode
            // on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        } catch (e: Exception) {
            Log.e("Updater", "Unable to resolve current versionCode", e)
            1L
        }
    }

    private fun getCurrentVersionName(): String {
        return try {
            // A null or blank versionName becomes "unknown", the same value returned when the
            // lookup fails.
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
                .ifBlank { "unknown" }
        } catch (e: Exception) {
            Log.e("Updater", "Unable to resolve current versionName", e)
            "unknown"
        }
    }

    @Composable
    private fun MainContent(activity: MainActivity, state: MutableState<TextFieldValue>) {
        val accessToken = activity.authRepository.accessToken
        val sessionCookie = activity.authRepository.webSessionCookie
        // Either credential is enough, and blank strings count as absent: an empty token with a
        // non-blank cookie still gives true.
        val hasSessionToken = !accessToken.isNullOrBlank() || !sessionCookie.isNullOrBlank()
        val accountIsKnown = activity.currentAuthState is AuthState.Authorized
        val validationFinished = activity.sessionValidated
        val isLoading = activity.authLoading
        val isOnline = activity.isNetworkOnline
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
            signedIn = accountIsKnown,
            hasCredentials = hasSessionToken,
            validated = validationFinished,
            loading = isLoading,
            online = isOnline,
            profileFresh = profileIsAvailable,
            verifiedOfflineSession = sameAuthenticatedProfile,
        )
        // Keying remember on the view model keeps one mapped flow across recompositions, and
        // distinctUntilChanged ignores uiState changes that leave the overlay flag unchanged.
        val overlayVisible by remember(activity.viewModel) {
            activity.viewModel.uiState
                .map { it.showStorefrontPicker }
                .distinctUntilChanged()
        }.collectAsState(initial = false)
        ThemedSystemBars(
            statusBarHidden = decision.entry == HomeEntry.HOME &&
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
                HomeAccessContent(decision, activity, state)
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
                    navigateToPendingRoute(requestedRoute, navController, activity)
                }
                NavHost(
                    navController = navController,
                    startDestination = AppRoute.Home,
                    enterTransition = { homeEnterTransition() },
                    exitTransition = { homeExitTransition() },
                    popEnterTransition = { homePopEnterTransition() },
                    popExitTransition = { homePopExitTransition() },
                ) {
                    addHomeDestination(navController, activity)
                }
            }
        }
    }

    // Picks the home screen content from the current access decision.
    @Composable
    private fun HomeAccessContent(
        decision: HomeAccessDecision,
        activity: MainActivity,
        state: MutableState<TextFieldValue>,
    ) {
        // Any entry other than WELCOME, OFFLINE or LOADING falls to the else branch. That branch
        // shows the connection screen with noConnection false and the same retry action as
        // OFFLINE.
        when (decision.entry) {
            HomeEntry.WELCOME -> {
                // Each callback is wrapped in remember keyed on state or activity. This keeps the
                // same lambda instance across recompositions, and a new one is built only when
                // that key changes.
                WelcomeScreen(
                    phone = state.value,
                    onPhoneChange = remember(state) { { value -> state.value = value } },
                    requestPhoneFocus = activity.editWelcomePhone,
                    onPhoneFocusRequested = remember(activity) { { activity.editWelcomePhone = false } },
                    onMaxLogin = remember(activity) {
                        {
                            // Max login sends only the onboarding_max_login flag. The phone path
                            // below sends the typed number under onboarding_phone instead.
                            activity.profileLauncher.launch(
                                Intent(activity, MobileOnboardingActivity::class.java)
                                    .putExtra("onboarding_max_login", true),
                            )
                        }
                    },
                    onContinue = remember(activity) {
                        { phone ->
                            activity.profileLauncher.launch(
                                Intent(activity, MobileOnboardingActivity::class.java)
                                    .putExtra("onboarding_phone", phone),
                            )
                        }
                    },
                )
            }
            HomeEntry.OFFLINE -> ConnectionScreen(noConnection = true, onRetry = remember(activity) { activity::retryHomeAccess })
            // The spinner is centred in a Box that fills the whole screen.
            HomeEntry.LOADING -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> ConnectionScreen(noConnection = false, onRetry = remember(activity) { activity::retryHomeAccess })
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


    @Composable
    private fun HomeContent() {
        // The cached auth state is synced first, so the refresh that follows works from it.
        LifecycleResumePause(onResume = {
            syncHomeAuthStateFromCache()
            viewModel.refresh(false)
            viewModel.refreshNotificationBadge()
        })
        val homeState by viewModel.uiState.collectAsState()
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
                viewModel.refreshRecipientDelivery()
                delay(15_000)
            }
        }

        HomeTheme {
            HomeScreen(
                state = homeState,
                updateState = homeUpdateUiState.value,
                onUpdateClick = ::openManualUpdateFlow,
                onRefresh = { viewModel.refresh(true) },
                onKpp = { if (currentAuthState is AuthState.Authorized) openStandaloneKpp() else showKppAuthRequiredDialog() },
                onCourier = ::openCourierCustomerFlow,
                onCarpool = { startActivity(Intent(this, CarpoolActivity::class.java)) },
                onDirectory = ::openDirectoryCategories,
                onFood = ::openFoodCustomerFlow,
                onCommunity = ::openCommunityFeed,
                onModuleClick = ::openHomeModule,
                // The code names no screen for a long press on the community tile.
                onCommunityHold = {},
                onAvatarClick = { profileLauncher.launch(Intent(this, ProfileActivity::class.java)) },
                onNotificationClick = { notificationsLauncher.launch(Intent(this, NotificationsActivity::class.java)) },
                onSeeAllNews = ::openNewsFeed,
                onNewsClick = { item: NewsItemDto ->
                    startActivity(Intent(this, NewsDetailActivity::class.java).putExtra(NewsDetailActivity.EXTRA_NEWS_ID, item.id))
                },
                onCourierCardClick = { pendingRoute.value = AppRoute.CourierCabinet(resolveCurrentUserId()) },
                onStorefrontCardClick = ::openHomeStorefrontCabinet,
                onStorefrontDeliveriesClick = ::openHomeStorefrontDeliveries,
                onStorefrontSwitchClick = { viewModel.setStorefrontPickerVisible(true) },
                onStorefrontSelected = viewModel::selectStorefront,
                onStorefrontPickerDismiss = { viewModel.setStorefrontPickerVisible(false) },
                onDeliveryCardClick = ::openHomeDelivery,
                onDeliveryChatClick = ::openHomeRecipientDeliveryChat,
                onPromoClick = ::onPromoClick,
                onPromoImpression = { banner: HomeBannerDto -> viewModel.trackBanner(banner, "impression") },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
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
                errandId = intent.getIntExtra("nav_errand_id", 0).takeIf { it > 0 },
            )
            "directory" -> AppRoute.Directory(
                listingId = intent.getIntExtra("nav_listing_id", 0),
                moderationListingId = intent.getIntExtra("nav_moderation_listing_id", -1),
            )
            "food_customer" -> AppRoute.FoodCustomer(
                userId = userId,
                orderId = intent.getIntExtra("nav_order_id", 0),
            )
            "courier_dispatch" -> AppRoute.CourierDispatch(
                userId = userId,
                requestId = intent.getIntExtra("nav_request_id", 0),
                photoCheckId = intent.getIntExtra("nav_photo_check_id", 0),
            )
            "courier_call" -> AppRoute.CourierCall(
                userId = userId,
                requestId = intent.getIntExtra("nav_request_id", 0),
                allowOfferFallback = intent.getBooleanExtra("nav_allow_offer_fallback", false),
                useCourierPlannedApi = intent.getBooleanExtra("nav_use_planned_api", false),
            )
            "courier_cabinet" -> AppRoute.CourierCabinet(
                userId = userId,
                openJob = intent.getBooleanExtra("nav_open_job", false),
                requestId = intent.getIntExtra("nav_request_id", 0),
                newsId = intent.getIntExtra("nav_news_id", 0),
                taskId = intent.getIntExtra("nav_task_id", 0),
                openPhotoControl = intent.getBooleanExtra("nav_open_photo_control", false),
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
        viewModel.onAuthStateChanged(state, defaultCity, getCurrentVersionName())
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

    /**
     * Dispatches one intent to at most one destination. Every branch ends in return, and the when
     * is the last statement, so the method does nothing after the first branch that matches.
     */
    private fun handlePushNavigationIntent(sourceIntent: Intent?) {
        // A null intent or an intent without extras means there is nothing to route, so both cases
        // return without side effects.
        val intent = sourceIntent ?: return
        val extras = intent.extras ?: return
        // Prefers the plain "type" key and falls back to the prefixed key, then to an empty
        // string, before trimming and lowercasing. For example, " Courier_Task " becomes
        // "courier_task" and matches the courier_task branch.
        val type = (extras.getString("type")
            ?: extras.getString("gcm.notification.type")
            ?: "").trim().lowercase()
        // A missing type, or one already cleared by an earlier pass over the same intent, ends
        // handling here.
        if (type.isBlank()) return
        // app_update is handled before any id parsing, and only its type extra is cleared before
        // the update flow opens.
        if (type == "app_update") {
            clearPushIntentExtras(intent, "type")
            openUpdateFlowFromPush()
            return
        }
        // All ids are parsed eagerly whatever the type. Each branch then requires only the ones it
        // needs with != null checks, and a branch whose id is missing falls through to later
        // conditions.
        val rideId = parsePushRideId(extras)
        val responseId = parsePushResponseId(extras)
        val directoryListingId = parsePushListingId(extras)
        val communityPostId = parsePushPostId(extras)
        val communityCommentId = parsePushCommentId(extras)
        val courierRequestId = parsePushRequestId(extras)
        val foodOrderPushId = parsePushFoodOrderId(extras)
        val foodOrgPushId = parsePushOrganizationId(extras)
        val courierChatMessageId = parsePushMessageId(extras)
        val courierNewsId = parsePushCourierNewsId(extras)
        val courierTaskId = parsePushCourierTaskId(extras)
        val courierOfferTimeoutSeconds = parsePushOfferTimeoutSeconds(extras)
        val courierOfferExpiresAt = parsePushOfferExpiresAt(extras)
        // Captured once so that every route built below carries the same user id. The asynchronous
        // delivery path compares against this snapshot after its request returns.
        val currentUserId = resolveCurrentUserId()
        val publicPushType = type

        // Every type except the public delivery ones records "push_opened" before branch
        // selection, including types that later end in the fallback branch.
        if (publicPushType !in PUBLIC_DELIVERY_PUSH_TYPES) {
            trackCommunityPushEventAsync(
                eventType = "push_opened",
                pushType = publicPushType,
                postId = communityPostId,
                commentId = communityCommentId,
                source = "main_intent",
            )
        }

        when {
            // Публичные типы доставки: заявка ищется по коду смарт-заказа.
            publicPushType in PUBLIC_DELIVERY_PUSH_TYPES -> {
                // Reads the public code from the plain key first, then from the prefixed key.
                val publicCode = extras.getString("public_code")
                    ?: extras.getString("gcm.notification.public_code")
                // The extras are cleared before the code is validated, so a push that fails the
                // checks below is still consumed and will not be retried on this intent.
                clearPushIntentExtras(intent, "type", "public_code", "smart_order_event")
                // Requires a positive user id and a code that fully matches SMART_ORDER_CODE. If
                // either check fails the branch ends without navigation. Since the when has
                // already matched, no later branch or the fallback runs.
                if (currentUserId > 0 && publicCode != null && SMART_ORDER_CODE.matches(publicCode)) {
                    // Only smart_order_number opens the courier side. The other public delivery
                    // types open the customer courier-call screen.
                    val courier = publicPushType == "smart_order_number"
                    // Runs in lifecycleScope, so the lookup is cancelled with the activity's
                    // lifecycle. The network call itself is moved to Dispatchers.IO, while the
                    // route assignment and toast below run back on the launching context.
                    lifecycleScope.launch {
                        val requestId = try {
                            withContext(Dispatchers.IO) {
                                requestPushTarget(
                                    courier,
                                    publicPushType,
                                    currentUserId,
                                    publicCode,
                                )
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that lifecycle teardown stops the
                            // coroutine instead of being treated as a failed lookup.
                            throw e
                        } catch (e: Exception) {
                            // Any other failure is reduced to null, so an exception and a lookup
                            // that finds no request lead to the same toast.
                            null
                        }
                        // Пользователь мог смениться, пока шёл запрос.
                        if (resolveCurrentUserId() != currentUserId) return@launch
                        // A null request id, from either the lookup or a caught exception, only
                        // shows a short toast and leaves pendingRoute unchanged.
                        if (requestId == null) {
                            Toast.makeText(
                                this@MainActivity,
                                "Доставка недоступна. Проверьте соединение и актуальный статус.",
                                Toast.LENGTH_SHORT,
                            ).show()
                        } else {
                            if (courier) {
                                // Opens the courier cabinet with the request task overlay, hinted
                                // at the resolved request id.
                                pendingRoute.value = AppRoute.CourierCabinet(
                                    userId = currentUserId,
                                    openJob = true,
                                    requestId = requestId,
                                )
                                // Asks for courier job data for this request to be refreshed
                                // alongside the navigation.
                                CourierJobEvents.requestRefresh(requestId)
                            } else {
                                pendingRoute.value = AppRoute.CourierCall(
                                    userId = currentUserId,
                                    requestId = requestId,
                                )
                            }
                        }
                    }
                    // Returns right after launching, so the route is assigned later, when the
                    // coroutine resumes, not during this call.
                    return
                }
            }
            // Matches any type with this prefix, but only with a listing id. A prefixed type
            // without an id passes through the later conditions and usually reaches the fallback.
            publicPushType.startsWith("directory_listing_") && directoryListingId != null -> {
                pendingRoute.value = AppRoute.Directory(listingId = directoryListingId)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_directory_detail",
                )
                // Both the plain and the prefixed copies of each consumed key are removed, because
                // the parsers above may have read either one.
                intent.removeExtra("type")
                intent.removeExtra("listing_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.listing_id")
                return
            }
            // Opens directory moderation even without a listing id. In that case the focus id
            // becomes 0.
            publicPushType == "directory_moderation" -> {
                pendingRoute.value = AppRoute.Directory(
                    moderationListingId = directoryListingId ?: 0,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_directory_moderation",
                )
                intent.removeExtra("type")
                intent.removeExtra("listing_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.listing_id")
                return
            }
            publicPushType == "community_moderation_post_submitted" && communityPostId != null -> {
                // Community moderation is a separate activity started directly, not a route in
                // pendingRoute.
                val moderationIntent = Intent(this, CommunityModerationActivity::class.java).apply {
                    putExtra("community_moderation_post_id", communityPostId)
                }
                startActivity(moderationIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    postId = communityPostId,
                    source = "main_community_moderation",
                )
                intent.removeExtra("type")
                intent.removeExtra("post_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.post_id")
                return
            }
            publicPushType == "community_post_new_comment" && communityPostId != null -> {
                // Post text and author are passed as empty strings, so the comments screen gets
                // only ids from the push. The focus comment extra is added only when the push
                // carried one.
                val openComments = Intent(this, CommunityPostCommentsComposeActivity::class.java).apply {
                    putExtra("community_post_id", communityPostId)
                    putExtra("community_post_text", "")
                    putExtra("community_post_author", "")
                    if (communityCommentId != null) {
                        putExtra("community_focus_comment_id", communityCommentId)
                    }
                }
                startActivity(openComments)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    postId = communityPostId,
                    commentId = communityCommentId,
                    source = "main_community_comments",
                )
                intent.removeExtra("type")
                intent.removeExtra("post_id")
                intent.removeExtra("comment_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.post_id")
                intent.removeExtra("gcm.notification.comment_id")
                return
            }
            publicPushType == "community_post_published" && communityPostId != null -> {
                startActivity(
                    Intent(this, CommunityComposeActivity::class.java).apply {
                        putExtra("extra_open_post_id", communityPostId)
                    },
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    postId = communityPostId,
                    source = "main_community_feed",
                )
                intent.removeExtra("type")
                intent.removeExtra("post_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.post_id")
                return
            }
            // These four courier profile and invite types need no id. They open the cabinet with
            // default options for the current user.
            publicPushType == "courier_urgent_offline_invite" ||
                publicPushType == "courier_profile_approved" ||
                publicPushType == "courier_profile_blocked" ||
                publicPushType == "courier_profile_suspended" -> {
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_cabinet",
                )
                intent.removeExtra("type")
                intent.removeExtra("gcm.notification.type")
                return
            }
            // City news reuses the value parsed by parsePushCourierNewsId and opens a standalone
            // news screen. Unlike most branches, it records no deeplink event.
            publicPushType == "city_news" && courierNewsId != null -> {
                val newsIntent = Intent(this, NewsDetailActivity::class.java).apply {
                    putExtra("extra_news_id", courierNewsId)
                }
                startActivity(newsIntent)
                intent.removeExtra("type")
                intent.removeExtra("news_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.news_id")
                return
            }
            // Courier news stays inside the cabinet route, passing the news id as a hint rather
            // than opening the news screen.
            publicPushType == "courier_news" && courierNewsId != null -> {
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                    newsId = courierNewsId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_news",
                )
                intent.removeExtra("type")
                intent.removeExtra("news_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.news_id")
                return
            }
            // Requires both a news id and an organization id. If either is missing, this type
            // falls through to the fallback.
            publicPushType == "technical_point_news" && courierNewsId != null && foodOrgPushId != null -> {
                val newsIntent = Intent(this, FoodSellerNewsDetailActivity::class.java).apply {
                    putExtra("food_user_id", currentUserId)
                    putExtra("food_organization_id", foodOrgPushId)
                    putExtra("food_seller_news_id", courierNewsId)
                }
                startActivity(newsIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_technical_point_news",
                )
                intent.removeExtra("type")
                intent.removeExtra("news_id")
                intent.removeExtra("organization_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.news_id")
                intent.removeExtra("gcm.notification.organization_id")
                return
            }
            publicPushType == "courier_photo_check_required" ||
                publicPushType == "courier_photo_check_rejected" -> {
                // Both "required" and "rejected" photo-check pushes open the cabinet with the
                // photo-check sheet already shown.
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                    openPhotoControl = true,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_photo_check",
                )
                intent.removeExtra("type")
                intent.removeExtra("gcm.notification.type")
                return
            }
            publicPushType == "courier_photo_check_shift_closed" ||
                publicPushType == "courier_photo_check_approved" ||
                publicPushType == "courier_photo_check_overdue" -> {
                // The remaining photo-check outcomes open the cabinet without the sheet, even
                // though they record the same event source as the branch above.
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_photo_check",
                )
                intent.removeExtra("type")
                intent.removeExtra("gcm.notification.type")
                return
            }
            publicPushType == "courier_task" && courierTaskId != null -> {
                // Opens the cabinet with the task from the push selected through taskId.
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                    taskId = courierTaskId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_task",
                )
                intent.removeExtra("type")
                intent.removeExtra("task_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.task_id")
                return
            }
            // Both types require a request id and lead to the same cabinet overlay. Only the robot
            // notification also checks who the push is addressed to.
            publicPushType in setOf(
                "courier_robot_notification",
                "courier_delivery_link_opened",
            ) && courierRequestId != null -> {
                // Уведомление робота открывается только у адресата.
                if (publicPushType == "courier_robot_notification") {
                    // A missing or non-numeric target becomes null, which never equals an Int user
                    // id. Such a push is therefore dropped too.
                    val targetUserId = extras.getString("target_user_id")?.toIntOrNull()
                    // For example, target "42" with current user 7 returns here without
                    // navigation, after removing only the plain type and request_id extras.
                    if (targetUserId != currentUserId) {
                        intent.removeExtra("type")
                        intent.removeExtra("request_id")
                        return
                    }
                }
                // Same cabinet overlay and refresh as the courier public delivery path, but the
                // request id comes straight from the push, and no deeplink event is recorded.
                pendingRoute.value = AppRoute.CourierCabinet(
                    userId = currentUserId,
                    openJob = true,
                    requestId = courierRequestId,
                )
                CourierJobEvents.requestRefresh(courierRequestId)
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                return
            }
            publicPushType == "courier_request_new_offer" && courierRequestId != null -> {
                // The incoming-offer screen always receives the request id. The timeout and expiry
                // extras are added only when present, with a blank expiry treated as absent.
                val offerIntent = Intent(this, CourierIncomingOfferActivity::class.java).apply {
                    putExtra("courier_request_id", courierRequestId)
                    if (courierOfferTimeoutSeconds != null) {
                        putExtra("courier_offer_timeout_seconds", courierOfferTimeoutSeconds)
                    }
                    if (!courierOfferExpiresAt.isNullOrBlank()) {
                        putExtra("courier_offer_expires_at", courierOfferExpiresAt)
                    }
                }
                startActivity(offerIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_offer",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("offer_timeout_seconds")
                intent.removeExtra("offer_expires_at")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                intent.removeExtra("gcm.notification.offer_timeout_seconds")
                intent.removeExtra("gcm.notification.offer_expires_at")
                return
            }
            // Any errand_-prefixed type matches, with or without ids. The tab comes from
            // parsePushErrandCourierMode, which receives the type, and the request hint from
            // parsePushErrandId. No deeplink event is recorded.
            publicPushType.startsWith("errand_") -> {
                val errId = parsePushErrandCourierMode(
                    extras,
                    publicPushType,
                )
                pendingRoute.value = AppRoute.Errands(
                    userId = currentUserId,
                    courierMode = errId,
                    errandId = parsePushErrandId(extras),
                )
                intent.removeExtra("type")
                intent.removeExtra("errand_id")
                intent.removeExtra("role")
                intent.removeExtra("gcm.notification.role")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.errand_id")
                return
            }
            (publicPushType == "courier_request_accepted" ||
                publicPushType == "courier_request_delivered" ||
                publicPushType == "courier_request_canceled") && courierRequestId != null -> {
                // All three request outcomes open the customer courier-call screen on the request.
                pendingRoute.value = AppRoute.CourierCall(
                    userId = currentUserId,
                    requestId = courierRequestId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_request",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                return
            }
            (publicPushType == "courier_storefront_request_accepted" ||
                publicPushType == "courier_storefront_request_to_pickup" ||
                publicPushType == "courier_storefront_request_delivered"
                ) && courierRequestId != null && foodOrgPushId != null -> {
                // The organization name is looked up in the current UI state's storefront choices
                // by organization id, and becomes an empty string if no choice matches.
                val orgName = viewModel.uiState.value.storefrontChoices
                    .firstOrNull { it.organizationId == foodOrgPushId }
                    ?.organizationName
                    .orEmpty()
                // Storefront delivery updates open the seller deliveries screen focused on the
                // request, so both the request id and the organization id are required.
                val brokerIntent = Intent(this, FoodSellerDeliveriesActivity::class.java).apply {
                    putExtra("food_user_id", currentUserId)
                    putExtra("food_organization_id", foodOrgPushId)
                    putExtra("food_organization_name", orgName)
                    putExtra("food_seller_deliveries_open_request_id", courierRequestId)
                }
                startActivity(brokerIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_storefront_courier_request",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("organization_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                intent.removeExtra("gcm.notification.organization_id")
                return
            }
            // A new food order goes to the seller's order detail and needs both ids. The
            // organization name is resolved the same way as in the storefront branch.
            publicPushType == "food_order_new" && foodOrderPushId != null && foodOrgPushId != null -> {
                val orgName = viewModel.uiState.value.storefrontChoices
                    .firstOrNull { it.organizationId == foodOrgPushId }
                    ?.organizationName
                    .orEmpty()
                startActivity(
                    Intent(this, FoodSellerOrderDetailActivity::class.java).apply {
                        putExtra("food_user_id", currentUserId)
                        putExtra("food_organization_id", foodOrgPushId)
                        putExtra("food_organization_name", orgName)
                        putExtra("food_seller_order_id", foodOrderPushId)
                    },
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_food_order_new",
                )
                intent.removeExtra("type")
                intent.removeExtra("order_id")
                intent.removeExtra("organization_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.order_id")
                intent.removeExtra("gcm.notification.organization_id")
                return
            }
            publicPushType == "food_order_updated" && foodOrderPushId != null -> {
                // Order updates are meant for the customer side, so they use a route instead of a
                // seller activity.
                pendingRoute.value = AppRoute.FoodCustomer(
                    userId = currentUserId,
                    orderId = foodOrderPushId,
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_food_order_updated",
                )
                // The order id may have arrived under "order_id" or "food_order_id", so both keys
                // are removed in plain and prefixed form.
                intent.removeExtra("type")
                intent.removeExtra("order_id")
                intent.removeExtra("food_order_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.order_id")
                intent.removeExtra("gcm.notification.food_order_id")
                return
            }
            publicPushType == "courier_chat_message" && courierRequestId != null -> {
                startActivity(
                    Intent(this, CourierRequestChatActivity::class.java).apply {
                        putExtra("courier_chat_user_id", currentUserId)
                        putExtra("courier_chat_request_id", courierRequestId)
                        // A missing message id is passed as 0 instead of leaving the extra out, so
                        // the chat always receives a focus value.
                        putExtra("courier_chat_focus_message_id", courierChatMessageId ?: 0)
                    },
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_chat",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("message_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                intent.removeExtra("gcm.notification.message_id")
                return
            }
            // Same chat screen as above, marked with the "storefront" chat kind. The two branches
            // differ only in that extra and the event source.
            publicPushType == "courier_storefront_chat_message" && courierRequestId != null -> {
                startActivity(
                    Intent(this, CourierRequestChatActivity::class.java).apply {
                        putExtra("courier_chat_user_id", currentUserId)
                        putExtra("courier_chat_request_id", courierRequestId)
                        putExtra("courier_chat_focus_message_id", courierChatMessageId ?: 0)
                        putExtra("courier_chat_kind", "storefront")
                    },
                )
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_courier_storefront_chat",
                )
                intent.removeExtra("type")
                intent.removeExtra("request_id")
                intent.removeExtra("message_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.request_id")
                intent.removeExtra("gcm.notification.message_id")
                return
            }
            // Four carpool types share one activity, and all of them require a ride id. The
            // extra_open_source value records which push led there.
            publicPushType == "carpool_promo" ||
                publicPushType == "carpool_response_incoming" ||
                publicPushType == "carpool_response_decision" ||
                publicPushType == "carpool_response_completed_rate_driver" -> {
                val carpoolIntent = Intent(this, CarpoolActivity::class.java)
                when (publicPushType) {
                    "carpool_response_decision", "carpool_response_completed_rate_driver" -> {
                        // Without a ride id the method returns before starting the activity or
                        // clearing extras.
                        if (rideId == null) return
                        carpoolIntent.putExtra("extra_open_ride_id", rideId)
                        carpoolIntent.putExtra(
                            "extra_open_source",
                            if (publicPushType == "carpool_response_completed_rate_driver") {
                                "push_carpool_response_completed_rate_driver_main"
                            } else {
                                "push_carpool_response_decision_main"
                            },
                        )
                    }
                    else -> {
                        if (rideId == null) return
                        carpoolIntent.putExtra("extra_open_ride_id", rideId)
                        // For example, carpool_response_incoming gives
                        // "push_carpool_response_main", and carpool_promo gives
                        // "push_carpool_promo_main".
                        carpoolIntent.putExtra(
                            "extra_open_source",
                            if (publicPushType == "carpool_response_incoming") "push_carpool_response_main"
                            else "push_carpool_promo_main",
                        )
                    }
                }
                // The response id is optional and is forwarded only when the push carried one.
                if (responseId != null) {
                    carpoolIntent.putExtra("extra_open_response_id", responseId)
                }
                // The action is normalized the same way as the type, and is forwarded only when it
                // is not blank.
                val action = (extras.getString("action")
                    ?: extras.getString("gcm.notification.action")
                    ?: "")
                    .trim()
                    .lowercase()
                if (action.isNotBlank()) {
                    carpoolIntent.putExtra("extra_open_action", action)
                }
                startActivity(carpoolIntent)
                trackCommunityPushEventAsync(
                    eventType = "deeplink_opened",
                    pushType = publicPushType,
                    source = "main_carpool",
                )
                intent.removeExtra("type")
                intent.removeExtra("ride_id")
                intent.removeExtra("response_id")
                intent.removeExtra("gcm.notification.type")
                intent.removeExtra("gcm.notification.ride_id")
                intent.removeExtra("gcm.notification.response_id")
                intent.removeExtra("action")
                intent.removeExtra("gcm.notification.action")
                return
            }
            else -> {
                // Reached by unknown types and by known types whose required ids were missing. The
                // type and ids are recorded as "deeplink_fallback", and the extras are left in
                // place. Public delivery types never get here, because their branch matches even
                // when validation fails.
                trackCommunityPushEventAsync(
                    eventType = "deeplink_fallback",
                    pushType = publicPushType,
                    postId = communityPostId,
                    commentId = communityCommentId,
                    source = "main_unknown_type",
                )
                return
            }
        }
    }

    /**
     * Keys are tried in order, so the plain key beats the prefixed one; for example, with a
     * "ride_id" string of " 42 ", getLong yields the default 0, and the trimmed string then parses
     * to 42.
     */
    private fun parsePushRideId(extras: Bundle): Long? {
        val keys = listOf("ride_id", "gcm.notification.ride_id")
        for (key in keys) {
            val fromLong = extras.getLong(key, 0L).takeIf { it > 0L }
            if (fromLong != null) return fromLong
            val fromString = extras.getString(key)?.trim().orEmpty().toLongOrNull()
            if (fromString != null && fromString > 0L) return fromString
        }
        return null
    }

    /**
     * Same lookup as parsePushRideId; a value of 0, a negative value or non-numeric text falls
     * through to the next key, and then to null.
     */
    private fun parsePushResponseId(extras: Bundle): Long? {
        val keys = listOf("response_id", "gcm.notification.response_id")
        for (key in keys) {
            val fromLong = extras.getLong(key, 0L).takeIf { it > 0L }
            if (fromLong != null) return fromLong
            val fromString = extras.getString(key)?.trim().orEmpty().toLongOrNull()
            if (fromString != null && fromString > 0L) return fromString
        }
        return null
    }

    /**
     * Int variant of the same lookup; a string such as "-5" parses but fails the positive check,
     * so the next key is tried.
     */
    private fun parsePushListingId(extras: Bundle): Int? {
        val keys = listOf("listing_id", "gcm.notification.listing_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Same Int lookup as parsePushListingId, over the errand keys.
     */
    private fun parsePushErrandId(extras: Bundle): Int? {
        val keys = listOf("errand_id", "gcm.notification.errand_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    // An explicit role decides; without one, only published errands open in courier mode.
    private fun parsePushErrandCourierMode(extras: Bundle, rawType: String?): Boolean {
        // The plain "role" key wins over the prefixed one; trimming and lowercasing make " Courier
        // " match, while any other non-blank role such as "client" gives false even for
        // errand_published.
        val role = (
            extras.getString("role")
                ?: extras.getString("gcm.notification.role")
            )
            ?.trim()
            ?.lowercase()
        return when {
            !role.isNullOrBlank() -> role == "courier"
            rawType == "errand_published" -> true
            else -> false
        }
    }

    /**
     * Same Int lookup as parsePushListingId, over the request keys.
     */
    private fun parsePushRequestId(extras: Bundle): Int? {
        val keys = listOf("request_id", "gcm.notification.request_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Four keys, in order: "order_id" beats "food_order_id", and both beat the prefixed forms.
     */
    private fun parsePushFoodOrderId(extras: Bundle): Int? {
        val keys = listOf(
            "order_id",
            "food_order_id",
            "gcm.notification.order_id",
            "gcm.notification.food_order_id",
        )
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Same Int lookup as parsePushListingId, over the organization keys.
     */
    private fun parsePushOrganizationId(extras: Bundle): Int? {
        val keys = listOf("organization_id", "gcm.notification.organization_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Same Int lookup as parsePushListingId, over the message keys.
     */
    private fun parsePushMessageId(extras: Bundle): Int? {
        val keys = listOf("message_id", "gcm.notification.message_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Tries the plain keys before the prefixed ones, as parsePushFoodOrderId does.
     */
    private fun parsePushCourierNewsId(extras: Bundle): Int? {
        val keys = listOf(
            "news_id",
            "courier_news_id",
            "gcm.notification.news_id",
            "gcm.notification.courier_news_id",
        )
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Same four-key order as parsePushCourierNewsId, over the task keys.
     */
    private fun parsePushCourierTaskId(extras: Bundle): Int? {
        val keys = listOf(
            "task_id",
            "courier_task_id",
            "gcm.notification.task_id",
            "gcm.notification.courier_task_id",
        )
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * The clamp runs only after the positive check, so 0 or a missing value still yields null
     * instead of 15; 5 becomes 15 and 1000 becomes 300.
     */
    private fun parsePushOfferTimeoutSeconds(extras: Bundle): Int? {
        val keys = listOf("offer_timeout_seconds", "gcm.notification.offer_timeout_seconds")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt.coerceIn(15, 300)
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString.coerceIn(15, 300)
        }
        return null
    }

    /**
     * Returns the trimmed text without parsing it as a time; a non-string value under these keys
     * reads as null and is skipped.
     */
    private fun parsePushOfferExpiresAt(extras: Bundle): String? {
        val keys = listOf("offer_expires_at", "gcm.notification.offer_expires_at")
        for (key in keys) {
            val raw = extras.getString(key)?.trim().orEmpty()
            if (raw.isNotBlank()) return raw
        }
        return null
    }

    private fun parsePushPostId(extras: Bundle): Int? {
        val keys = listOf("post_id", "gcm.notification.post_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    private fun parsePushCommentId(extras: Bundle): Int? {
        val keys = listOf("comment_id", "gcm.notification.comment_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * The flag is fetched off the main thread and the result is handled on it; only true enters
     * maintenance mode, while false or null goes on to the update gate.
     */
    private fun loadInitialScreen(savedInstanceState: Bundle?) {
        Thread {
            val maintenanceFlag = fetchForceMaintenanceFlag()
            runOnUiThread {
                when (maintenanceFlag) {
                    true -> viewModel.setMaintenanceMode(true)
                    else -> runStartupUpdateGate(savedInstanceState)
                }
            }
        }.start()
    }

    private fun runStartupUpdateGate(savedInstanceState: Bundle?) {
        requestUpdateCheck(savedInstanceState, openedFromPush = false)
    }

    /**
     * Ends the gate by leaving maintenance mode off; applyApkUpdateState also calls it when
     * installation begins.
     */
    internal fun continueStartup(savedInstanceState: Bundle?) {
        viewModel.setMaintenanceMode(false)
    }

    /**
     * Marks the push origin before the check, so an up-to-date result stays silent and a failure
     * shows a toast instead of continuing startup.
     */
    private fun openUpdateFlowFromPush() {
        pendingPushUpdateFlow = true
        requestUpdateCheck(savedInstanceState = null, openedFromPush = true)
    }

    private fun requestUpdateCheck(
        savedInstanceState: Bundle?,
        openedFromPush: Boolean,
    ) {
        // A second call while a check is running is dropped, not queued, so its openedFromPush
        // behaviour never takes effect.
        if (updateCheckInFlight) return
        updateCheckInFlight = true
        val currentVersionCode = getCurrentVersionCode()
        updateChecker.checkForUpdate(
            currentVersionCode = currentVersionCode,
            callback = RequestUpdateCheckCallback(this, openedFromPush, savedInstanceState),
        )
    }

    /**
     * Reuses the cached result when there is one. Otherwise it runs a check with
     * openedFromPush=true: an up-to-date answer changes nothing, and a failure only shows a toast.
     */
    private fun openManualUpdateFlow() {
        val result = currentUpdateResult
        if (result == null) {
            requestUpdateCheck(savedInstanceState = null, openedFromPush = true)
            return
        }
        showStartupUpdateDialog(result, null)
    }

    internal fun applyApkUpdateState(state: ApkUpdateState) {
        lastApkUpdateState = state
        // Labels are mapped only while an update is known; without one, the state is still
        // recorded and passed to the dialog.
        if (currentUpdateResult != null) {
            homeUpdateUiState.value = when (state) {
                ApkUpdateState.Idle -> HomeUpdateUiState(actionLabel = "Обновить")
                is ApkUpdateState.Downloading -> HomeUpdateUiState(
                    actionLabel = when {
                        // Waiting for network takes priority over the percentage; for example,
                        // progressPercent 37 with waitingForNetwork false gives the download label
                        // ending in "37%", and a null percent gives the ellipsis label.
                        state.waitingForNetwork -> "Ожидание Wi-Fi"
                        state.progressPercent != null -> "Скачивание ${state.progressPercent}%"
                        else -> "Скачивание…"
                    },
                    progressPercent = state.progressPercent,
                )
                ApkUpdateState.Verifying -> HomeUpdateUiState(actionLabel = "Проверка…")
                ApkUpdateState.Ready -> HomeUpdateUiState(actionLabel = "Установить")
                ApkUpdateState.Installing -> HomeUpdateUiState(actionLabel = "Установка…")
                is ApkUpdateState.Error -> HomeUpdateUiState(actionLabel = "Повторить")
            }
        }
        // Runs for every state, whether or not an update result is cached.
        updateActiveDialogForState(state)
        // Once installation starts, the dialog is closed and startup continues using
        // savedInstanceStateRef.
        if (state is ApkUpdateState.Installing) {
            activeUpdateDialog?.dismiss()
            clearActiveUpdateDialog()
            continueStartup(savedInstanceStateRef)
        }
    }

    /**
     * Sets the primary button's label and enabled flag, and the hint text, for each update state;
     * the Idle and Installing branches leave the hint showing its previous text.
     */
    private fun updateActiveDialogForState(state: ApkUpdateState) {
        val primary = activeUpdateDialogPrimary ?: return
        val hint = activeUpdateDialogHint ?: return
        when (state) {
            ApkUpdateState.Idle -> {
                primary.isEnabled = true
                primary.text = "Установить"
            }

            is ApkUpdateState.Downloading -> {
                // While a download runs, the button can be tapped only when it is waiting for
                // network, to start over the current connection. For example,
                // waitingForNetwork=false with progressPercent=42 gives a disabled button reading
                // "Скачивание 42%".
                primary.isEnabled = state.waitingForNetwork
                primary.text = when {
                    state.waitingForNetwork -> "Скачать сейчас"
                    // A null percent falls through to a label that ends in an ellipsis and shows
                    // no number.
                    state.progressPercent != null -> "Скачивание ${state.progressPercent}%"
                    else -> "Скачивание…"
                }
                hint.text = if (state.waitingForNetwork) {
                    "Ожидание Wi-Fi. Нажмите «Скачать сейчас», чтобы использовать текущую сеть."
                } else {
                    "Не закрывайте системное уведомление о загрузке. После проверки откроется установка."
                }
            }

            ApkUpdateState.Verifying -> {
                primary.isEnabled = false
                primary.text = "Проверка…"
                hint.text = "Проверяем целостность и версию загруженного APK."
            }

            ApkUpdateState.Ready -> {
                primary.isEnabled = true
                primary.text = "Установить"
                hint.text = "Обновление уже скачано и проверено. Установка начнётся сразу."
            }

            ApkUpdateState.Installing -> {
                primary.isEnabled = false
                primary.text = "Открываем установку…"
            }

            is ApkUpdateState.Error -> {
                primary.isEnabled = true
                primary.text = "Повторить"
                hint.text = "Не удалось подготовить обновление: ${state.message}"
            }
        }
    }

    private fun clearActiveUpdateDialog() {
        activeUpdateDialog = null
        activeUpdateDialogPrimary = null
        activeUpdateDialogHint = null
    }

    /**
     * Each key is removed in its plain form and again with the "gcm.notification." prefix, so both
     * spellings of that extra leave the intent; a null intent is skipped.
     */
    private fun clearPushIntentExtras(sourceIntent: Intent?, vararg keys: String) {
        sourceIntent?.run {
            keys.forEach { key ->
                removeExtra(key)
                removeExtra("gcm.notification.$key")
            }
        }
    }

    private fun trackCommunityPushEventAsync(
        eventType: String,
        pushType: String,
        postId: Int? = null,
        commentId: Int? = null,
        source: String? = null
    ) {
        // The type is trimmed and lowercased before matching, so " Community_Post_New_Comment " is
        // accepted as community_post_new_comment. Any other type returns without tracking.
        val normalizedPushType = pushType.trim().lowercase()
        if (normalizedPushType != "community_post_published" &&
            normalizedPushType != "community_moderation_post_submitted" &&
            normalizedPushType != "community_post_new_comment"
        ) {
            return
        }
        val userId = resolveCurrentUserId()
        // Users whose resolved id is zero or negative are not tracked.
        if (userId <= 0) {
            return
        }
        // The network call runs off the main thread and nobody waits for it; a failure is only
        // logged and never reaches the user.
        Thread {
            runCatching {
                CommunityApi.trackPushEvent(
                    userId,
                    eventType,
                    normalizedPushType,
                    postId,
                    commentId,
                    source
                )
            }.onFailure { throwable ->
                Log.w(
                    "Updater",
                    "community push event track failed event=$eventType type=$normalizedPushType: ${throwable.message}"
                )
            }
        }.start()
    }

    private fun openStandaloneKpp() {
        val authState = authRepository.getCachedAuthState()
        // The home screen is re-rendered only when the cached auth state differs from the one last
        // shown.
        if (authState != currentAuthState) {
            renderHomeAuthState(authState)
        }
        // Only an authorized profile with allowKppRequest false is blocked here; any other auth
        // state goes on to the cookie lookup.
        if (authState is AuthState.Authorized && !authState.profile.allowKppRequest) {
            showKppRestrictedDialog()
            return
        }
        Thread {
            val webCookies = resolveWebSessionCookie(authRepository)
            runOnUiThread {
                if (!webCookies.isNullOrBlank()) {
                    // Setting and flushing the cookie before the screen starts means its web
                    // content is loaded with the session already stored in the shared
                    // CookieManager; a null or blank cookie shows a toast and opens nothing.
                    CookieManager.getInstance().setCookie("https://portal.example", webCookies)
                    CookieManager.getInstance().flush()
                    openKppApplicationScreen()
                } else {
                    Toast.makeText(
                        this,
                        "Не удалось подготовить авторизацию для веб-раздела",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    private fun openKppApplicationScreen() {
        startActivity(
            Intent(this, KppApplicationActivity::class.java)
                .putExtra("extra_url", "https://portal.example/frontend/mobile.html?standalone=1&platform=android")
        )
    }

    private fun openWebViewScreen(url: String) {
        startActivity(WebViewActivity.newIntent(this, url))
    }

    private fun openCourierCustomerFlow() {
        // The route takes the resolved user id as it is, even zero or negative, with no sign-in
        // check at this point.
        pendingRoute.value = AppRoute.CourierCall(resolveCurrentUserId())
    }

    private fun openFoodCustomerFlow() {
        pendingRoute.value = AppRoute.FoodCustomer(
            resolveCurrentUserId()
        )
    }

    private fun openHomeStorefrontCabinet() {
        // A user who is not signed in is sent to ProfileActivity through profileLauncher instead.
        // Otherwise the storefront must match selectedStorefrontOrgId, and if none matches the tap
        // does nothing.
        val userId = resolveCurrentUserId()
        if (userId <= 0) {
            profileLauncher.launch(Intent(this, ProfileActivity::class.java))
            return
        }
        val homeState = viewModel.uiState.value
        val storefront = homeState.storefrontChoices
            .firstOrNull { it.organizationId == homeState.selectedStorefrontOrgId }
            ?: return
        startActivity(
            Intent(this, FoodSellerStorefrontActivity::class.java)
                .putExtra("food_user_id", userId)
                .putExtra("food_organization_id", storefront.organizationId)
                .putExtra("food_organization_name", storefront.organizationName)
        )
    }

    private fun openHomeStorefrontDeliveries() {
        // Uses the same sign-in and storefront checks as the cabinet shortcut, but opens the
        // deliveries screen.
        val userId = resolveCurrentUserId()
        if (userId <= 0) {
            profileLauncher.launch(Intent(this, ProfileActivity::class.java))
            return
        }
        val homeState = viewModel.uiState.value
        val storefront = homeState.storefrontChoices
            .firstOrNull { it.organizationId == homeState.selectedStorefrontOrgId }
            ?: return
        startActivity(
            Intent(this, FoodSellerDeliveriesActivity::class.java)
                .putExtra("food_user_id", userId)
                .putExtra("food_organization_id", storefront.organizationId)
                .putExtra("food_organization_name", storefront.organizationName)
        )
    }

    private fun openHomeDelivery() {
        val delivery = viewModel.uiState.value.recipientDelivery ?: return
        val publicCode = delivery.publicCode
        // A customer delivery that has a public code goes through the same handler as push
        // navigation; a non-customer delivery, or one with no code, opens the delivery chat.
        if (delivery.isCustomer && publicCode != null) {
            handlePushNavigationIntent(customerDeliveryIntent(this, publicCode))
        } else {
            openHomeRecipientDeliveryChat()
        }
    }

    private fun openHomeRecipientDeliveryChat() {
        val userId = resolveCurrentUserId()
        val delivery = viewModel.uiState.value.recipientDelivery ?: return
        // Both the user id and the request id must be positive, or no chat is opened.
        if (userId <= 0 || delivery.requestId <= 0) return
        startActivity(
            Intent(this, CourierRequestChatActivity::class.java)
                .putExtra("courier_chat_user_id", userId)
                .putExtra("courier_chat_request_id", delivery.requestId)
        )
    }

    private fun openNewsFeed() {
        startActivity(Intent(this, NewsFeedActivity::class.java))
    }

    private fun openDirectoryCategories() {
        pendingRoute.value = AppRoute.Directory()
    }

    private fun openCommunityFeed() {
        startActivity(Intent(this, CommunityComposeActivity::class.java))
    }

    private fun openHomeModule(module: HomeModuleDto) {
        // A disabled module shows its explanation dialog and never reaches the screenKey dispatch.
        if (!module.enabled) {
            showMobileModuleDisabledDialog(module)
            return
        }
        // Any screenKey not listed here falls to the same "unavailable" toast as a rejected web
        // URL.
        when (module.screenKey) {
            "checkpoint_application" -> openStandaloneKpp()
            "food_home" -> openFoodCustomerFlow()
            "carpool_home" -> startActivity(Intent(this, CarpoolActivity::class.java))
            "courier_request" -> openCourierCustomerFlow()
            "errands_home" -> pendingRoute.value = AppRoute.Errands(
                resolveCurrentUserId()
            )
            "support_home" -> pendingRoute.value = AppRoute.Support
            "directory_home" -> openDirectoryCategories()
            "community_feed" -> openCommunityFeed()
            "webview_url" -> {
                val rawUri = module.targetUrl?.trim()
                // A missing targetUrl is parsed as an empty string instead of null, so it is
                // isTrustedWebUri that decides whether anything opens; a parse exception becomes
                // null and shows the toast.
                val uri = runCatching { Uri.parse(rawUri ?: "") }.getOrNull()
                if (uri != null && isTrustedWebUri(uri)) {
                    openWebViewScreen(uri.toString())
                } else {
                    Toast.makeText(this, "Экран модуля временно недоступен", Toast.LENGTH_SHORT).show()
                }
            }
            else -> Toast.makeText(this, "Экран модуля временно недоступен", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showMobileModuleDisabledDialog(module: HomeModuleDto) {
        // A blank title or disabled message is replaced by a generic fallback text.
        AlertDialog.Builder(this)
            .setTitle(module.title.ifBlank { "Сервис" })
            .setMessage(
                module.disabledMessage?.takeIf { it.isNotBlank() }
                    ?: "Сервис временно не доступен"
            )
            .setPositiveButton("Понятно", null)
            .show()
    }

    private fun onPromoClick(banner: HomeBannerDto) {
        // A banner with a blank target is dropped before tracking, so no click is recorded for it.
        if (banner.targetValue.isBlank()) {
            return
        }
        viewModel.trackBanner(banner, "click")
        // For a food_point banner, a null route from foodPointRoute shows a toast; a non-null
        // route is assigned to pendingRoute.
        when (banner.targetType) {
            "food_point" -> banner.foodPointRoute(resolveCurrentUserId())?.let { route ->
                pendingRoute.value = route
            } ?: Toast.makeText(this, "Витрина временно недоступна", Toast.LENGTH_SHORT).show()
            else -> {
                val uri = runCatching { Uri.parse(banner.targetValue) }.getOrNull() ?: return
                // Only a webview_url banner that passes isTrustedWebUri opens inside the app; an
                // untrusted webview_url goes on to the checks below like any other type.
                if (banner.targetType == "webview_url" && isTrustedWebUri(uri)) {
                    openWebViewScreen(uri.toString())
                    return
                }
                // Links that can't be shown in-app fall back to the external browser.
                if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank()) {
                    // Targets such as "mailto:x" or a relative path with no host are dropped
                    // without any message.
                    return
                }
                openExternalUrl(uri)
            }
        }
    }

    private fun isTrustedWebUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        return scheme == "https" && host == "portal.example"
    }

    /**
     * Any exception from startActivity, such as no app handling ACTION_VIEW for the URI, is only
     * logged and nothing else happens.
     */
    private fun openExternalUrl(uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            Log.w("Updater", "No external handler for uri=$uri", e)
        }
    }

    private fun showKppAuthRequiredDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_kpp_auth_required, null)
        val primaryBtn = dialogView.findViewById<Button>(R.id.kppAuthDialogPrimaryBtn)
        val secondaryBtn = dialogView.findViewById<Button>(R.id.kppAuthDialogSecondaryBtn)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        primaryBtn.setOnClickListener {
            dialog.dismiss()
            // The flag is set before the launch so it already holds when the profile screen
            // returns.
            pendingOpenKppAfterAuth = true
            profileLauncher.launch(Intent(this, ProfileActivity::class.java))
        }

        secondaryBtn.setOnClickListener {
            dialog.dismiss()
            pendingOpenKppAfterAuth = false
        }

        dialog.show()
        // The window background is cleared after show() so only the inflated layout draws the
        // dialog's frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * A cancelable notice whose only button dismisses it.
     */
    private fun showKppRestrictedDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_kpp_restricted, null)
        val okBtn = dialogView.findViewById<Button>(R.id.kppRestrictedDialogOkBtn)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        okBtn.setOnClickListener { dialog.dismiss() }

        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    internal fun showStartupUpdateDialog(result: UpdateCheckResult, savedInstanceState: Bundle?) {
        // A dialog cannot be shown on a finishing, destroyed or not started activity, so the
        // request is only remembered and the method returns.
        if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            updateDialogPending = true
            return
        }
        updateDialogPending = false

        // A second call while a dialog is showing creates no new one; the open dialog is just
        // refreshed with the current state.
        if (activeUpdateDialog?.isShowing == true) {
            updateActiveDialogForState(lastApkUpdateState)
            return
        }

        val isForce = result.force
        // A forced update is one dialog: this one replaces the 426 gate's dialog for the same answer.
        if (isForce) AppUpdateDialog.dismissFor(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_update, null)
        val kickerView = dialogView.findViewById<TextView>(R.id.updateDialogKicker)
        val titleView = dialogView.findViewById<TextView>(R.id.updateDialogTitle)
        val versionView = dialogView.findViewById<TextView>(R.id.updateDialogVersion)
        val messageView = dialogView.findViewById<TextView>(R.id.updateDialogMessage)
        val notesCard = dialogView.findViewById<View>(R.id.updateDialogNotesCard)
        val changelogLabel = dialogView.findViewById<TextView>(R.id.updateDialogChangelogTitle)
        val changelogView = dialogView.findViewById<TextView>(R.id.updateDialogChangelog)
        val hintView = dialogView.findViewById<TextView>(R.id.updateDialogHint)
        val laterBtn = dialogView.findViewById<TextView>(R.id.updateDialogSecondaryBtn)
        val updateBtn = dialogView.findViewById<TextView>(R.id.updateDialogPrimaryBtn)

        kickerView.text = if (isForce) {
            "Обязательное обновление"
        } else {
            "Обновление"
        }

        titleView.text = if (isForce) "Требуется обновление" else "Доступно обновление"
        versionView.text = if (result.latestVersionName.isNullOrBlank()) {
            "Версия неизвестна"
        } else {
            "Версия ${result.latestVersionName}"
        }
        messageView.text = if (isForce) {
            "Чтобы продолжить работу, установите актуальную версию приложения."
        } else {
            "Новую версию можно скачать сейчас или установить после фоновой загрузки."
        }

        // Lines are trimmed, blank ones dropped, and a leading •, * or - with the spaces after it
        // becomes "• ". For example "- Fix\n\n  *Speed" gives "• Fix" and "• Speed"; lines without
        // a marker stay as they are.
        val notesLines = result.changelog
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { it.replace(Regex("^(•|\\*|-)\\s*"), "• ") }
        // An empty or all-blank changelog hides the notes card, its label and its text.
        if (notesLines.isEmpty()) {
            notesCard.visibility = View.GONE
            changelogLabel.visibility = View.GONE
            changelogView.visibility = View.GONE
        } else {
            notesCard.visibility = View.VISIBLE
            changelogLabel.visibility = View.VISIBLE
            changelogView.visibility = View.VISIBLE
            changelogView.text = notesLines.joinToString("\n")
        }

        hintView.visibility = View.VISIBLE
        hintView.text = if (isForce) {
            "Обязательное обновление. Установка займет меньше минуты."
        } else {
            "Установка займет меньше минуты."
        }

        laterBtn.text = if (isForce) "Выход" else "Позже"
        updateBtn.text = "Установить"

        // In forced mode neither back nor an outside touch closes the dialog, leaving only the two
        // buttons.
        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(!isForce)

        val dialog = builder.create()

        // The install button does not dismiss the dialog, so it stays open while the install is
        // requested.
        updateBtn.setOnClickListener {
            installStartupUpdate(result, isForce, savedInstanceState)
        }

        // Forced: the secondary button closes the activity. Optional: startup goes on without
        // updating.
        laterBtn.setOnClickListener {
            dialog.dismiss()
            if (isForce) finish() else continueStartup(savedInstanceState)
        }

        // Cancel is only possible when not forced and then continues startup just like the later
        // button.
        if (!isForce) {
            dialog.setOnCancelListener {
                continueStartup(savedInstanceState)
            }
        }

        // Every way of closing, including the buttons' dismiss calls, runs
        // clearActiveUpdateDialog.
        dialog.setOnDismissListener {
            clearActiveUpdateDialog()
        }

        dialog.setCanceledOnTouchOutside(!isForce)
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // References are stored only after show() and then synced at once, so the dialog reflects
        // any update state recorded before it opened.
        activeUpdateDialog = dialog
        activeUpdateDialogPrimary = updateBtn
        activeUpdateDialogHint = hintView
        updateActiveDialogForState(lastApkUpdateState)
    }

    private fun installStartupUpdate(result: UpdateCheckResult, isForce: Boolean, savedInstanceState: Bundle?) {
        // Without an APK URL or checksum nothing can be installed: a forced update shows a toast
        // and closes the activity, an optional one just continues startup.
        if (result.apkUrl.isNullOrBlank() || result.sha256.isNullOrBlank()) {
            if (isForce) {
                Toast.makeText(this, "Не удалось подготовить обновление", Toast.LENGTH_LONG).show()
                finish()
            } else {
                continueStartup(savedInstanceState)
            }
            return
        }

        // Any exception from requestInstall becomes an ApkUpdateState.Error, with a fallback text
        // when the exception has no message, and goes to applyApkUpdateState.
        runCatching {
            apkUpdater.requestInstall(result.apkUrl, result.sha256, result.latestVersionCode)
        }.onFailure { error ->
            applyApkUpdateState(ApkUpdateState.Error(error.message ?: "Ошибка обновления"))
        }
    }

    private fun requestPostNotificationsPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions return at once; newer ones are prompted only while it is not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun registerHomeNetworkCallback() {
        // A non-null job makes repeat calls no-ops, so at most one collector runs; it lives in
        // lifecycleScope and so also ends when the activity is destroyed.
        if (homeNetworkJob != null) return
        homeNetworkJob = lifecycleScope.launch {
            // The collector re-syncs the profile and the banner events when the network returns.
            ConnectionMonitor.get(this@MainActivity).state.collect(NetworkStateCollector(this@MainActivity, Ref.BooleanRef()))
        }
    }

    /**
     * Clearing the field after cancelling lets a later register call start a fresh collector.
     */
    private fun unregisterHomeNetworkCallback() {
        homeNetworkJob?.cancel()
        homeNetworkJob = null
    }

    private fun isNetworkAvailable(): Boolean {
        // Reads the monitor's current state value directly instead of waiting on the flow.
        return ConnectionMonitor.get(this).state.value.available
    }

    /**
     * Returns the force_mobile_maintenance boolean from the config response, or null on failure,
     * timeout, or a missing or non-boolean field. It blocks the calling thread for up to about 3 s
     * to connect plus 3 s to read.
     */
    private fun fetchForceMaintenanceFlag(): Boolean? {
        return try {
            val connection = (URL("https://portal.example/api/mobile-config").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000
                readTimeout = 3000
                useCaches = false
            }
            // Sends the WebView cookie store's cookies for this URL, if any, so the request
            // carries the same session as the web content.
            CookieManager.getInstance().getCookie("https://portal.example/api/mobile-config")?.let { cookie ->
                connection.setRequestProperty("Cookie", cookie)
            }
            val payload = connection.inputStream.bufferedReader().use { it.readText() }
            // The JSON is not parsed; a case-insensitive regex takes the value, so
            // "force_mobile_maintenance": TRUE gives "true" after lowercasing, while a quoted
            // "true" does not match and yields null.
            val match = Regex("\"force_mobile_maintenance\"\\s*:\\s*(true|false)", RegexOption.IGNORE_CASE)
                .find(payload)
                ?.groupValues
                ?.getOrNull(1)
                ?.lowercase(Locale.ROOT)
            when (match) {
                "true" -> true
                "false" -> false
                else -> null
            }
        } catch (e: Exception) {
            // Any exception, including the one inputStream throws for an HTTP status of 400 or
            // above, gives null, the same as a missing flag.
            null
        }
    }
}
