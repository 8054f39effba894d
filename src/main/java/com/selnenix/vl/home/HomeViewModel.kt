/*
 * State of the home screen: greeting and city from the signed-in profile, the service tiles and
 * promo banners from the home server, the city news, the notification badge, the courier's line
 * status, the seller's storefront card and the resident's current delivery. Tiles, banners and
 * news are cached in "selnenix_mobile" (LogoutNavigation drops those keys), so a cold start shows
 * the last home at once. Each part loads on its own: one failing leaves the others on screen.
 */
package com.selnenix.vl.home

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.NewsApi
import com.selnenix.vl.NewsItemDto
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.courier.CourierPresence
import com.selnenix.vl.courier.CourierPresenceOwner
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every loader and helper in this package writes to one MutableStateFlow of HomeUiState. Helpers
 * such as the refresh tasks, CachedHomeStateUpdate and CourierPresenceCollector are handed this
 * view model, which is why several members are internal rather than private.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Package helpers that receive this view model update this flow directly; the screen only
     * reads the read-only uiState below.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    /**
     * Banner events wait in this queue. trackBanner adds to it, and both trackBanner and
     * retryBannerEvents drain it through flushBannerEvents.
     */
    internal val bannerEvents = BannerEventQueue(application)
    private val auth = AuthRepositoryImpl(application)
    /**
     * Stores the raw modules and banner JSON, one news array per city, and the storefront the user
     * last picked.
     */
    private val cache = application.getSharedPreferences("selnenix_mobile", Context.MODE_PRIVATE)

    /**
     * Stays 0 for a guest. The recipient, storefront and notification loaders return early when it
     * is 0 or less.
     */
    internal var currentUserId = 0
        private set
    /**
     * Null for a guest. It pairs the user id with the session revision and is passed to the
     * courier tracker on activate and beginRead.
     */
    internal var courierOwner: CourierPresenceOwner? = null
        private set
    /**
     * Stays 0 until a profile with a city arrives. It goes into the modules and banner URLs and
     * into the news cache key.
     */
    private var serviceCityId = 0
    /**
     * Stamped onto each banner event that is enqueued, so it stays empty until onAuthStateChanged
     * has run once.
     */
    private var appVersion = ""
    /**
     * Holds the refresh that is running; a forced refresh cancels it before starting a new one.
     */
    private var refreshJob: Job? = null
    private var bannerJob: Job? = null
    /**
     * Wall-clock time of the last refresh that started. It starts at 0 so the first unforced
     * refresh always passes the 30 s check.
     */
    private var lastRefreshAtMs = 0L

    init {
        // serviceCityId is still 0 here, so the news read below is the "home_news_cache_0" entry.
        // onAuthStateChanged rereads it once the real city is known.
        val cached = readBanners(cache.getString(BANNER_CACHE, null))
        CachedHomeStateUpdate(this, readModules(cache.getString(MODULES_CACHE, null)), readNews(cache.getString(newsCacheKey(), null)), cached.first.firstOrNull()).update()
        // readBanners gives an empty list and default settings when the cache is missing or
        // unreadable, so this update always sets both fields.
        _uiState.update { it.copy(banners = cached.first, bannerSettings = cached.second) }
        // The collector runs for as long as viewModelScope lives and passes each courier tracker
        // state to CourierPresenceCollector.
        viewModelScope.launch { CourierPresence.tracker.state.collect(CourierPresenceCollector(this@HomeViewModel)) }
    }

    /**
     * Any state other than Authorized is handled as a guest. For example, a profile with
     * serviceCityId 7 arriving after 0 marks the city as changed and loads the "home_news_cache_7"
     * entry.
     */
    fun onAuthStateChanged(state: AuthState, defaultCity: String, version: String) {
        appVersion = version
        val profile = (state as? AuthState.Authorized)?.profile
        currentUserId = profile?.id?.toInt() ?: 0
        // The old city is compared before serviceCityId is overwritten on the next line; reversing
        // these two lines would hide every city change.
        val cityChanged = serviceCityId != (profile?.serviceCityId ?: 0)
        serviceCityId = profile?.serviceCityId ?: 0
        // Only a non-empty cached list replaces the news, so a city with nothing cached keeps the
        // current news on screen until NewsRefreshTask loads it.
        if (cityChanged) readNews(cache.getString(newsCacheKey(), null)).takeIf { it.isNotEmpty() }?.let { news -> _uiState.update { it.copy(newsItems = news) } }
        // A new owner is built on every call, carrying the current sessionRevision. A guest gets
        // null, which is what activate receives.
        courierOwner = profile?.let { CourierPresenceOwner(currentUserId, AuthRepositoryImpl.sessionRevision) }
        CourierPresence.tracker.activate(courierOwner)
        // The greeting follows the local hour: 5–11 morning, 12–17 day, 18–22 evening, anything
        // else night. For example, at 04:30 the greeting is "Доброй ночи".
        val greeting = when (LocalTime.now().hour) { in 5..11 -> "Доброе утро"; in 12..17 -> "Добрый день"; in 18..22 -> "Добрый вечер"; else -> "Доброй ночи" }
        // A guest loses the courier card, the delivery, the storefront card and the badge, so
        // nothing from the previous user is left. A signed-in user keeps them until the loaders
        // replace them. For example, a first name of "Анна" at 9:00 gives "Доброе утро, Анна",
        // while a blank name gives the greeting alone.
        _uiState.update {
            it.copy(
                greetingText = profile?.firstName?.takeIf { name -> name.isNotBlank() }?.let { name -> "$greeting, $name" } ?: greeting,
                cityText = profile?.serviceCityName?.takeIf { city -> city.isNotBlank() } ?: defaultCity,
                versionText = "Версия $version",
                avatarUrl = profile?.avatarUrl,
                isGuest = profile == null,
                courierProfile = if (profile == null) null else it.courierProfile,
                recipientDelivery = if (profile == null) null else it.recipientDelivery,
                storefrontBanner = if (profile == null) null else it.storefrontBanner,
                notificationCount = if (profile == null) 0 else it.notificationCount,
            )
        }
    }

    /** A forced refresh always runs; otherwise one runs at most every 30 s and never over another. */
    fun refresh(force: Boolean) {
        val now = System.currentTimeMillis()
        // An unforced call returns if a refresh is still running or if the last one started under
        // 30 s ago. For example, a call 20 s after the last start does nothing, while a call at 31
        // s runs if the earlier job has finished.
        if (!force && (refreshJob?.isActive == true || now - lastRefreshAtMs < 30_000)) return
        // The time is taken when the refresh starts, so the 30 s window counts from the start of
        // the last refresh, not from its end.
        lastRefreshAtMs = now
        // Only a forced call can reach this line while the old job is still active.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            // The tasks run one after another in this order, not in parallel.
            val tasks = listOf<suspend () -> Unit>(
                { HomeModulesRefreshTask(this@HomeViewModel)() }, { NewsRefreshTask(this@HomeViewModel)() },
                { BannerRefreshTask(this@HomeViewModel)() }, { RecipientRefreshTask(this@HomeViewModel)() },
                { StorefrontRefreshTask(this@HomeViewModel)() }, { loadNotificationBadge() },
            )
            // Each task has its own runCatching, so one failing part leaves the others to load and
            // keeps its earlier state on screen.
            tasks.forEach { task -> runCatching { task() } }
            // The courier status is read last, and only for a signed-in user. It is skipped when
            // beginRead returns null.
            courierOwner?.let { owner -> CourierPresence.tracker.beginRead(owner)?.let { refreshCourierStatusRead(owner, this@HomeViewModel, CourierPresence.tracker, it) } }
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    /**
     * Reloads only the badge; a failure leaves the old count in place.
     */
    fun refreshNotificationBadge() { viewModelScope.launch { runCatching { loadNotificationBadge() } } }

    fun refreshRecipientDelivery() { viewModelScope.launch { runCatching { RecipientRefreshTask(this@HomeViewModel)() } } }

    fun setMaintenanceMode(enabled: Boolean) = _uiState.update { it.copy(showMaintenance = enabled) }

    /** Reloads the banners and sends the queued banner events once a minute while the home is shown. */
    fun startBannerUpdates() {
        // This guard keeps at most one banner loop running.
        if (bannerJob?.isActive == true) return
        bannerJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first reload happens a minute after start. The
                // initial banners come from refresh.
                delay(60_000)
                // A failed banner load does not stop the retry of queued events below.
                runCatching { BannerRefreshTask(this@HomeViewModel)() }
                retryBannerEvents()
            }
        }
    }

    /**
     * The job is set to null so the next startBannerUpdates launches a new loop.
     */
    fun stopBannerUpdates() { bannerJob?.cancel(); bannerJob = null }

    fun trackBanner(banner: HomeBannerDto, type: String) {
        // The event is enqueued before the flush, on the IO dispatcher, so the flush can send it
        // at once.
        viewModelScope.launch(Dispatchers.IO) { bannerEvents.enqueue(banner, type, appVersion); flushBannerEvents(this@HomeViewModel) }
    }

    fun retryBannerEvents() { viewModelScope.launch(Dispatchers.IO) { flushBannerEvents(this@HomeViewModel) } }

    internal suspend fun loadHomeModulesInternal() {
        try {
            // getText blocks, so it runs on IO. A non-2xx reply throws and lands in the catch
            // below.
            val raw = withContext(Dispatchers.IO) { getText("$HOME_API/home/modules?platform=android&service_city_id=$serviceCityId") }
            // readModules returns an empty list instead of throwing on a body it cannot parse, so
            // only network and HTTP errors reach the catch.
            val modules = readModules(raw)
            // The raw body is cached rather than the parsed list, and init parses it again on the
            // next cold start.
            cache.edit().putString(MODULES_CACHE, raw).apply()
            _uiState.update { it.copy(homeModules = modules, modulesError = null, modulesLoaded = true) }
        } catch (e: Exception) {
            // The error text appears only when no tiles are on screen; cached tiles stay with no
            // error. modulesLoaded becomes true either way.
            _uiState.update { it.copy(modulesError = if (it.homeModules.isEmpty()) "Не удалось загрузить сервисы. Потяните, чтобы обновить" else null, modulesLoaded = true) }
        }
    }

    /**
     * Unlike the modules loader, this loader does not catch errors. A failure propagates to the
     * caller's runCatching and leaves the current news in place.
     */
    internal suspend fun loadNewsInternal() {
        val items = withContext(Dispatchers.IO) { NewsApi.fetchNews(limit = 10, serviceCityId = serviceCityId).items }
        // Saved under the current city's key in the format readNews reads back. Only these six
        // fields are stored; readNews fills the rest with null and an empty list.
        cache.edit().putString(newsCacheKey(), JSONArray(items.map { news ->
            JSONObject().put("id", news.id).put("title", news.title).put("preview_text", news.previewText).put("cover_image_url", news.coverImageUrl)
                .put("published_at", news.publishedAt).put("priority", news.priority)
        }).toString()).apply()
        _uiState.update { it.copy(newsItems = items) }
    }

    internal suspend fun loadBannerInternal() {
        // A non-2xx reply throws before anything is cached or shown. An unreadable body instead
        // gives an empty list with default settings.
        val raw = withContext(Dispatchers.IO) { getText("$HOME_API/banner?platform=android&service_city_id=$serviceCityId") }
        val (banners, settings) = readBanners(raw)
        cache.edit().putString(BANNER_CACHE, raw).apply()
        // The single banner field is the first of the list, or null when the list is empty.
        _uiState.update { it.copy(banners = banners, banner = banners.firstOrNull(), bannerSettings = settings) }
    }

    /** The resident's delivery in progress; none for a guest or when nothing is on its way. */
    internal suspend fun loadRecipientInternal() {
        if (currentUserId <= 0) return
        val delivery = runCatching { withContext(Dispatchers.IO) { RecipientRequestLoader(currentUserId)() } }.getOrNull()
        // A delivery whose requestId is 0 or less counts as none.
        _uiState.update { it.copy(recipientDelivery = delivery?.takeIf { d -> d.requestId > 0 }) }
    }

    /** The seller's storefront card: the saved point or the best open one (chooseHomeStorefront). */
    internal suspend fun loadStorefrontInternal() {
        if (currentUserId <= 0) return
        // The loading flag is cleared on both paths below.
        _uiState.update { it.copy(storefrontLoading = true) }
        try {
            val choices = withContext(Dispatchers.IO) { FoodSellerApi.fetchHomeStorefrontChoices(currentUserId) }
            // A stored 0 means nothing was picked, so null goes to chooseHomeStorefront.
            val chosen = chooseHomeStorefront(choices, cache.getInt(STOREFRONT_KEY, 0).takeIf { it > 0 })
            // The card is loaded only for a chosen point. With no choice, banner stays null and
            // the old card is cleared on the next line.
            val banner = chosen?.let { withContext(Dispatchers.IO) { StorefrontBannerLoader(it.organizationId, currentUserId)() } }
            _uiState.update { it.copy(storefrontChoices = choices, selectedStorefrontOrgId = chosen?.organizationId, storefrontBanner = banner, storefrontLoading = false) }
        } catch (e: Exception) {
            // On failure only the loading flag is cleared; the previous choices and card stay on
            // screen.
            _uiState.update { it.copy(storefrontLoading = false) }
        }
    }

    fun setStorefrontPickerVisible(visible: Boolean) = _uiState.update { it.copy(showStorefrontPicker = visible) }

    /** Saves the picked storefront for the next start and loads its card. */
    fun selectStorefront(organizationId: Int) {
        // The id is saved before the reload because loadStorefrontInternal reads it from the cache
        // when choosing.
        cache.edit().putInt(STOREFRONT_KEY, organizationId).apply()
        _uiState.update { it.copy(showStorefrontPicker = false) }
        viewModelScope.launch { loadStorefrontInternal() }
    }

    internal suspend fun loadCourierProfile(owner: CourierPresenceOwner): CourierProfileDto? = CourierProfileLoader(owner)()

    internal fun applyCourierProfile(profile: CourierProfileDto?) {
        // Elapsed time is shown only for an online profile whose lastOnlineAt parses as an
        // Instant; otherwise the text is empty. For example, 2 h 5 min ago gives "2 ч 05 мин".
        val elapsed = profile?.takeIf { it.isOnline }?.lastOnlineAt
            ?.let { runCatching { Duration.between(Instant.parse(it), Instant.now()) }.getOrNull() }
            ?.let { "%d ч %02d мин".format(it.toHours(), it.toMinutesPart()) }.orEmpty()
        _uiState.update { it.copy(courierProfile = profile, courierOnlineElapsed = elapsed) }
    }

    private suspend fun loadNotificationBadge() {
        if (currentUserId <= 0) return
        // The limit is 1 because only unreadCount is used here.
        val count = withContext(Dispatchers.IO) { auth.fetchNotifications(limit = 1).unreadCount }
        _uiState.update { it.copy(notificationCount = count) }
    }

    /**
     * Each city has its own entry, for example city 7 uses "home_news_cache_7", so switching
     * cities never shows another city's news.
     */
    private fun newsCacheKey() = "home_news_cache_$serviceCityId"

    /**
     * This method blocks on the network, so every caller wraps it in Dispatchers.IO.
     */
    private fun getText(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Connecting and reading each wait at most 10 s.
            connectTimeout = 10_000; readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            // The bearer header is sent only when a token exists, so a guest's request goes out
            // without it.
            auth.accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            // Any status outside 200..299 throws with its code, for example "HTTP 503", so callers
            // treat it like a network error.
            if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}")
            // The finally block disconnects on both the success path and the error path.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }

    private companion object {
        const val HOME_API = "https://api.example/api/mobile"
        const val MODULES_CACHE = "home_modules_cache"
        const val BANNER_CACHE = "home_banner_cache"
        const val STOREFRONT_KEY = "home_storefront_org_id"

        /** Enabled and disabled tiles alike, in the server's order, ties broken by key. */
        fun readModules(raw: String?): List<HomeModuleDto> = runCatching {
            // A null cache value fails on !! and yields an empty list. So does any single item
            // without "key", because getString throws and the whole list is dropped.
            val items = JSONObject(raw!!).getJSONArray("items")
            List(items.length()) { items.getJSONObject(it) }.map { o ->
                HomeModuleDto(o.getString("key"), o.optString("title"), o.optString("icon_key"), o.optString("icon_url").ifBlank { null },
                    o.optString("screen_key"), o.optString("target_url").ifBlank { null }, o.optBoolean("enabled", true),
                    o.optString("disabled_message").ifBlank { null }, o.optInt("order"))
            }.sortedWith(ModuleKeyThenComparator(ModuleOrderComparator()))
        }.getOrDefault(emptyList())

        /**
         * As with modules, one banner without "id" or a null or broken body gives an empty list
         * with default settings.
         */
        fun readBanners(raw: String?): Pair<List<HomeBannerDto>, BannerCarouselSettings> = runCatching {
            val root = JSONObject(raw!!)
            val items = root.getJSONArray("items")
            val banners = List(items.length()) { items.getJSONObject(it) }.map { o ->
                HomeBannerDto(o.getInt("id"), o.optString("title"), o.optString("subtitle"), o.optString("image_url"), o.optString("cta_text"),
                    o.optString("target_type"), o.optString("target_value"), o.optString("food_point_title"), o.optString("delivery_token"),
                    o.optString("end_at").ifBlank { null })
            }
            // A missing "settings" object becomes empty, so every field falls back to its default.
            val s = root.optJSONObject("settings") ?: JSONObject()
            // This default instance supplies the fallback for each key read on its own.
            val d = BannerCarouselSettings()
            banners to BannerCarouselSettings(s.optBoolean("auto_play", d.autoPlay), s.optInt("interval_seconds", d.intervalSeconds),
                s.optString("transition", d.transition), s.optInt("duration_ms", d.durationMs), s.optBoolean("manual_swipe", d.manualSwipe),
                s.optBoolean("indicators", d.indicators), s.optBoolean("pause_on_interaction", d.pauseOnInteraction), s.optString("order", d.order))
        }.getOrDefault(emptyList<HomeBannerDto>() to BannerCarouselSettings())

        /**
         * The news cache is a bare JSON array, unlike the modules and banner caches, which are
         * objects with "items".
         */
        fun readNews(raw: String?): List<NewsItemDto> = runCatching {
            val items = JSONArray(raw!!)
            List(items.length()) { items.getJSONObject(it) }.map { o ->
                NewsItemDto(o.getInt("id"), o.optString("title"), o.optString("preview_text"), null, o.optString("cover_image_url").ifBlank { null },
                    emptyList(), o.optString("published_at").ifBlank { null }, o.optInt("priority"))
            }
        }.getOrDefault(emptyList())
    }
}
