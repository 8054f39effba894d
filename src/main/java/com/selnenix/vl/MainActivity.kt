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

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.home.HomeUpdateUiState
import com.selnenix.vl.home.HomeViewModel
import kotlinx.coroutines.Job
import kotlinx.serialization.json.Json

class MainActivity : AppCompatActivity() {

    /**
     * The viewModels() delegate keeps the same HomeViewModel across configuration changes, so
     * refresh calls here act on state that outlives the activity.
     */
    private val viewModel: HomeViewModel by viewModels()
    /**
     * Lazy with applicationContext, so the repository is built on first use inside onCreate and
     * holds no reference to this activity; the registrar and telemetry client below share this one
     * instance.
     */
    private val authRepository by lazy { AuthRepositoryImpl(applicationContext) }
    private val pushTokenRegistrar by lazy { PushTokenRegistrar(applicationContext, authRepository) }
    private val androidTelemetry by lazy { AndroidTelemetryClient(applicationContext, authRepository) }

    private var activeUpdateDialog: AlertDialog? = null
    private var activeUpdateDialogHint: TextView? = null
    private var activeUpdateDialogPrimary: TextView? = null
    private lateinit var apkUpdater: ApkUpdater
    private var currentUpdateResult: UpdateCheckResult? = null
    private var homeNetworkJob: Job? = null
    private var lastProfilePrefetchAtMs: Long = 0L
    private var pendingOpenKppAfterAuth = false
    private var pendingPushUpdateFlow = false
    private var profileSyncGeneration = 0
    private var savedInstanceStateRef: Bundle? = null
    private var updateCheckInFlight = false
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
    private val homeUpdateUiState: MutableState<HomeUpdateUiState> = mutableStateOf(HomeUpdateUiState())
    /**
     * Restored from the saved bundle in onCreate and cleared by HomeRoot through
     * onPendingRouteConsumed, so a route is delivered once.
     */
    private val pendingRoute: MutableState<AppRoute?> = mutableStateOf(null)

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
            var searchQuery by rememberSaveable(stateSaver = TextFieldValue.Saver) {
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
                                isNetworkOnline = isNetworkAvailable()
                                renderHomeAuthState(authRepository.getOfflineVerifiedAuthState())
                                bootstrapAuthProfileSync()
                                viewModel.refresh(true)
                            }

                            // Cancels the in-flight home network job and nulls it so that a stale
                            // request does not finish after connectivity is gone.
                            override fun onLost(network: Network) {
                                isNetworkOnline = isNetworkAvailable()
                                renderHomeAuthState(authRepository.getOfflineVerifiedAuthState())
                                homeNetworkJob?.cancel()
                                homeNetworkJob = null
                            }

                            override fun onCapabilitiesChanged(
                                network: Network,
                                networkCapabilities: NetworkCapabilities
                            ) {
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
                HomeRoot(
                    viewModel = viewModel,
                    authState = currentAuthState,
                    isNetworkOnline = isNetworkOnline,
                    authLoading = authLoading,
                    sessionValidated = sessionValidated,
                    profileAvailable = profileAvailable,
                    pendingRoute = pendingRoute.value,
                    onPendingRouteConsumed = { pendingRoute.value = null },
                    editWelcomePhone = editWelcomePhone,
                    onEditWelcomePhoneChange = { editWelcomePhone = it },
                    searchQuery = searchQuery,
                    onSearchQueryChange = { searchQuery = it },
                    onRequestAuth = ::openProfileAuth,
                    onLogout = ::openProfileLogout,
                    onOpenWeb = { url -> openWebActivity(url) },
                    onOpenProfile = ::openProfile,
                    onOpenAdCreate = ::openAdCreate,
                    onOpenNotifications = ::openNotifications,
                    onOpenCategory = { category -> openCategory(category) },
                    onOpenKpp = ::openStandaloneKpp,
                    onOpenKppVehicle = { vehicleId -> openStandaloneKpp(vehicleId = vehicleId) },
                    onOpenKppRequestTab = { vehicleId -> openStandaloneKpp(vehicleId = vehicleId.orEmpty(), openRequestTab = true) },
                    onOpenAdListing = { adId -> openAdListing(adId) },
                    onOpenErrand = { taskId -> openErrand(taskId) },
                    onOpenRestaurantMenu = { shopId -> openRestaurantMenu(shopId) },
                    onAddToCart = ::addToCart,
                    onUpdateCartQty = ::updateCartItemQty,
                    onRemoveCartItem = ::removeCartItem,
                    onClearCart = ::clearCart,
                    onCheckoutNeedsAuth = ::openProfileCheckoutAuth,
                    onApiError = ::handleApiError,
                )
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

}
