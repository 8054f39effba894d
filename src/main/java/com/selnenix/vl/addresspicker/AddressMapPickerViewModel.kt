/*
 * Drives an address picker screen in which a map pin, a search box and typed house details
 * together settle on one confirmed address inside an optional service zone. All screen data sits
 * in one state flow that every handler replaces through copies, and each map position is run
 * through withZone so the outside-zone flag follows the pin. Searches, suggestions and reverse
 * lookups run in coroutines and come back on the main thread. Each one carries a version counter
 * taken when it started, so results that a newer user action has overtaken can be told apart. The
 * pick counts as final only after the refinement step, when confirmAddress checks the current
 * state with isResolvedAddress.
 */
package com.selnenix.vl.addresspicker

import android.app.Application
import android.location.Address
import android.location.Geocoder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.errands.ErrandZoneGeometry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class AddressMapPickerViewModel(
    application: Application,
    private val initialAddress: String,
    private val fallbackAddress: String,
    fallbackLat: Double,
    fallbackLng: Double,
    zoneGeoJson: String? = null,
    zoneHint: String? = null,
    private val serviceCityId: Int? = null,
    private val initialLat: Double = Double.NaN,
    private val initialLng: Double = Double.NaN,
    private val initialSelection: ConfirmedPickerPoint? = null,
) : AndroidViewModel(application) {
    private val zone = ErrandZoneGeometry.parse(zoneGeoJson)
    /**
     * Kept only when the text parsed into a non-empty zone, so the screen gets zone geometry just
     * when withZone actually checks the pin against it.
     */
    private val zoneGeoJsonRaw = if (zoneGeoJson == null || zone.isEmpty) null else zoneGeoJson
    private val zoneHintText = zoneHint
    /**
     * Internal and mutable so that other handlers in this package can update the same state;
     * outside code reads it through state.
     */
    internal val _state = MutableStateFlow(AddressPickerState())
    val state: StateFlow<AddressPickerState> = _state
    /**
     * Raised by each action that makes a pending forward search or suggestion resolve out of date;
     * applySearchResult drops any result whose captured value no longer matches.
     */
    internal var resolveVersion = 0
    /**
     * Same idea as resolveVersion, but for reverse lookups started by reverseGeocode, whose
     * captured value goes to the reverse result handler.
     */
    internal var reverseVersion = 0
    /**
     * The last point sent for reverse lookup; NaN means none yet, and samePoint never matches NaN,
     * so the first lookup always runs.
     */
    internal var lastReverseLat = Double.NaN
    internal var lastReverseLng = Double.NaN

    /**
     * Raised on every keystroke and captured by reverseGeocode, so a reverse result can tell
     * whether the user typed while it was in flight.
     */
    internal var searchQueryVersion = 0
    /**
     * The controller owns suggestion fetching; its snapshots are copied field by field into the
     * shared state, and refreshAuth is its hook for renewing the session.
     */
    private val suggest = AddressSuggestController(
        scope = viewModelScope,
        loadConfig = { withContext(Dispatchers.IO) { AddressSearchApi.config() } },
        fetchSuggest = { q -> withContext(Dispatchers.IO) { AddressSearchApi.suggest(q, serviceCityId) } },
        refreshAuth = { refreshAuth() },
        onState = { snapshot ->
            _state.update {
                it.copy(
                    suggestions = snapshot.suggestions,
                    suggestLoading = snapshot.loading,
                    suggestUnavailable = snapshot.unavailable,
                    suggestEmpty = snapshot.empty,
                    suggestRetrying = snapshot.retrying,
                )
            }
        },
    )
    internal var searchFocused = false
    /**
     * Set to true by every user-driven handler below.
     */
    internal var userInteracted = false

    init {
        // Suggestions are started before the first state is built, so the controller is already
        // running when the plan below takes effect.
        suggest.start()
        val plan = planPickerStart(
            initialAddress = initialAddress,
            initialLat = initialLat,
            initialLng = initialLng,
            fallbackAddress = fallbackAddress,
            fallbackLat = fallbackLat,
            fallbackLng = fallbackLng,
            // map point used when neither an address nor coordinates are available
            cropLat = 55.6834,
            cropLng = 37.1968,
        )
        // Sets the whole initial state at once, with the search query, the address and the manual
        // address all taken from the plan and the house parsed out of that address.
        _state.value = withZone(
            AddressPickerState(
                lat = plan.lat,
                lng = plan.lng,
                address = plan.address,
                searchQuery = plan.searchQuery,
                zoneGeoJson = zoneGeoJsonRaw,
                zoneHint = zoneHint,
                manualAddress = plan.address,
                house = addressHouse(plan.address),
            )
        )
        // Only RESTORE trusts the plan's point as already resolved; every other branch starts a
        // forward or reverse lookup.
        when (plan.action) {
            PickerStartAction.RESTORE -> {
                // Marks the restored point as already reverse-geocoded, so a later reverseGeocode
                // at the same spot is skipped while the address is still usable.
                lastReverseLat = plan.lat
                lastReverseLng = plan.lng
                // The saved selection is reused only if it still matches the planned address and
                // point; otherwise a plain point is built from the plan, with house details taken
                // from it.
                val choice = initialSelection
                    ?.takeIf { it.matches(plan.address, plan.lat, plan.lng) }
                    ?: ConfirmedPickerPoint(address = plan.address, lat = plan.lat, lng = plan.lng)
                _state.update {
                    it.copy(
                        addressChoice = choice,
                        house = choice.house,
                        corpus = choice.corpus,
                        building = choice.building,
                        houseNumberMissing = choice.houseNumberMissing,
                    )
                }
                // Bumps recenterVersion so the map moves to the restored point.
                recenter()
            }

            PickerStartAction.GEOCODE_INITIAL_ADDRESS ->
                geocodeInitial(plan.searchQuery, plan.lat, plan.lng)

            PickerStartAction.GEOCODE_FALLBACK_ADDRESS ->
                geocodeInitial(fallbackAddress, plan.lat, plan.lng)

            // In both reverse cases the map is first centred on the planned point and that point
            // is then turned into an address.
            PickerStartAction.REVERSE_FALLBACK_POINT,
            PickerStartAction.REVERSE_DEFAULT_POINT -> {
                recenter()
                reverseGeocode(plan.lat, plan.lng)
            }
        }
    }

    /**
     * Runs the profile refresh off the main thread and turns any thrown error into false, so the
     * suggestion controller only ever sees true for an authorized session.
     */
    internal suspend fun refreshAuth(): Boolean = kotlinx.coroutines.withContext(Dispatchers.IO) {
        try {
            AuthRepositoryImpl(getApplication()).refreshProfileWithRetry() is AuthState.Authorized
        } catch (_: Throwable) {
            false
        }
    }

    fun onSearchQueryChange(value: String) {
        userInteracted = true
        // Both counters move on each keystroke, which turns a pending search result and the query
        // check of any running reverse lookup out of date.
        resolveVersion++
        searchQueryVersion++
        _state.update { it.copy(searchQuery = value, isSearching = false, errorMessage = null) }
        suggest.onQueryChanged(value)
    }

    fun onSearchFocusChanged(focused: Boolean) {
        searchFocused = focused
        if (!focused) {
            // When focus leaves, a blank query or one equal to the literal label gets the current
            // address put back in, but only if that address is usable and is neither the label nor
            // the loading text.
            _state.update { s ->
                if ((s.searchQuery.isBlank() || s.searchQuery == "Точка на карте") &&
                    usableAddressText(s.address) != null &&
                    s.address != "Точка на карте" &&
                    s.address != loadingText()
                ) s.copy(searchQuery = s.address) else s
            }
        }
    }

    fun dismissSuggestions() {
        suggest.dismiss()
    }

    /**
     * Enter picks the top suggestion if one is shown; otherwise it runs a full geocoder search on
     * the typed text.
     */
    fun onSearchAction() {
        val first = state.value.suggestions.firstOrNull()
        if (first != null) onSuggestionSelected(first) else search()
    }

    fun onSuggestionSelected(item: AddressSuggestionDto) {
        // Moves the reverse counter past any running reverse lookup and clears the nearby list and
        // the current choice before the suggestion takes over.
        reverseVersion++
        _state.update { it.copy(nearby = emptyList(), reverseLoading = false, addressChoice = null) }
        dismissSuggestions()
        userInteracted = true
        // A suggestion that is not a house narrows the search instead: for example "Lenina st"
        // becomes "Lenina st, " and suggestions are fetched again, with no lookup started.
        if (!item.isHouse) {
            val q = item.value.trimEnd() + ", "
            _state.update { it.copy(searchQuery = q, errorMessage = null) }
            suggest.onQueryChanged(q)
            return
        }
        // The version is captured here and handed to applySuggestion, so a later keystroke or map
        // move can mark this result as stale.
        val version = ++resolveVersion
        _state.update { it.copy(searchQuery = item.value, isSearching = true, errorMessage = null) }
        viewModelScope.launch { applySuggestion(version, item) }
    }

    fun onLocationUnavailable() {
        _state.update {
            it.copy(errorMessage = getApplication<Application>().getString(R.string.address_map_picker_location_unavailable))
        }
    }

    /**
     * A pin move that comes from the code rather than a drag; non-finite coordinates are ignored
     * and nothing changes.
     */
    fun moveTo(lat: Double, lng: Double) {
        if (!lat.isFinite() || !lng.isFinite()) return
        userInteracted = true
        resolveVersion++
        _state.update {
            // Resets every field that belonged to the old address and bumps recenterVersion so the
            // map follows the new point before the reverse lookup fills the address in.
            withZone(
                it.copy(
                    lat = lat,
                    lng = lng,
                    address = loadingText(),
                    errorMessage = null,
                    recenterVersion = it.recenterVersion + 1,
                    statusText = null,
                    pinRequired = false,
                    nearbyChosen = false,
                    nearby = emptyList(),
                    addressChoice = null,
                    manualAddress = "",
                    house = "",
                    corpus = "",
                    building = "",
                    houseNumberMissing = false,
                    refinementOpen = false,
                    manualEntry = false,
                )
            )
        }
        reverseGeocode(lat, lng)
    }

    /**
     * Same reset as moveTo but without bumping recenterVersion, because here the map is already at
     * the reported centre.
     */
    fun onMapCenterChanged(lat: Double, lng: Double, userGesture: Boolean) {
        val current = state.value
        // Changes rejected by shouldAcceptMapCenterChange leave the state and the counters
        // untouched.
        if (!shouldAcceptMapCenterChange(userGesture, lat, lng, current.lat, current.lng)) return
        userInteracted = true
        resolveVersion++
        _state.update {
            withZone(
                it.copy(
                    lat = lat,
                    lng = lng,
                    address = loadingText(),
                    errorMessage = null,
                    statusText = null,
                    pinRequired = false,
                    nearbyChosen = false,
                    nearby = emptyList(),
                    addressChoice = null,
                    manualAddress = "",
                    house = "",
                    corpus = "",
                    building = "",
                    houseNumberMissing = false,
                    refinementOpen = false,
                    manualEntry = false,
                )
            )
        }
        reverseGeocode(lat, lng)
    }

    /**
     * Forward-geocodes the typed query around the current pin and stops any reverse lookup still
     * running.
     */
    fun search() {
        val query = state.value.searchQuery.trim()
        if (query.isBlank()) return
        userInteracted = true
        reverseVersion++
        _state.update { it.copy(reverseLoading = false, addressChoice = null) }
        dismissSuggestions()
        // The version is taken after the reverse counter is raised and before the search starts;
        // applySearchResult compares it on return.
        val version = ++resolveVersion
        // The pin position before the search acts as the bias centre for the nearest-match choice
        // in findBestAddress.
        val biasLat = state.value.lat
        val biasLng = state.value.lng
        _state.update { it.copy(address = loadingText(), isSearching = true, errorMessage = null, statusText = null, pinRequired = false, nearbyChosen = false) }
        viewModelScope.launch(Dispatchers.IO) {
            val result = findBestAddress(query, biasLat, biasLng)
            withContext(Dispatchers.Main) { applySearchResult(version, result, query) }
        }
    }

    /**
     * Used only at startup; it hands its result to geocodeInitialPoint without passing a version.
     */
    private fun geocodeInitial(query: String, biasLat: Double, biasLng: Double) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = findBestAddress(query, biasLat, biasLng)
            withContext(Dispatchers.Main) { geocodeInitialPoint(result, query) }
        }
    }

    private fun reverseGeocodeCurrentPoint() {
        // Clearing the last point makes the samePoint check fail, so reverseGeocode always starts
        // a new lookup here.
        lastReverseLat = Double.NaN
        lastReverseLng = Double.NaN
        reverseGeocode(state.value.lat, state.value.lng)
    }

    /**
     * The map watches recenterVersion; bumping it asks the map to move to the state's point even
     * when the point itself has not changed.
     */
    internal fun recenter() {
        _state.update { it.copy(recenterVersion = it.recenterVersion + 1) }
    }

    internal fun reverseGeocode(lat: Double, lng: Double) {
        // Skips the work when the point is within samePoint's tolerance of the last lookup and the
        // address shown is already usable text rather than the loading text.
        if (samePoint(lat, lng, lastReverseLat, lastReverseLng) &&
            usableAddressText(state.value.address) != null &&
            state.value.address != loadingText()
        ) return
        lastReverseLat = lat
        lastReverseLng = lng
        // Both versions are taken before the coroutine starts, so the result handler can compare
        // them with the counters at the time the result arrives.
        val version = ++reverseVersion
        val queryVersion = searchQueryVersion
        _state.update { it.copy(reverseLoading = true) }
        viewModelScope.launch(Dispatchers.IO) {
            reverseGeocodeAt(version, lat, lng, queryVersion)
        }
    }

    /** The address service's nearby houses for the point; its address, else the map backend's. */
    private suspend fun reverseGeocodeAt(version: Int, lat: Double, lng: Double, queryVersion: Int) {
        // Any failure of the nearby call becomes null, and the fallback address lookup below then
        // supplies the text.
        val nearby = runCatching { AddressSearchApi.nearby(lat, lng, serviceCityId) }.getOrNull()
        // The backend reverse lookup runs only through resolveReverseAddress's lambda, and a null
        // from it becomes an empty string.
        val address = resolveReverseAddress(nearby?.address) { fetchYandexAddress(lat, lng).orEmpty() }
        withContext(Dispatchers.Main) { applyReverseGeocodeResult(version, nearby, lat, lng, address, queryVersion) }
    }

    /** A found place moves the pin there; nothing found keeps the point and says so. */
    private fun applySearchResult(version: Int, result: Address?, query: String) {
        // A result from a search that a newer action has overtaken is dropped without touching the
        // state.
        if (version != resolveVersion) return
        if (result == null) {
            _state.update { it.copy(isSearching = false, errorMessage = getApplication<Application>().getString(R.string.address_map_picker_search_not_found)) }
            // With nothing found, the state keeps its current point and that point is
            // reverse-geocoded again to replace the loading text set by search.
            reverseGeocodeCurrentPoint()
            return
        }
        // Uses the first address line, and falls back to the typed query when that line is missing
        // or blank.
        val addr = result.getAddressLine(0)?.trim().orEmpty().ifBlank { query }
        // Recording the found point stops a later reverseGeocode at the same spot from overwriting
        // the geocoder's address.
        lastReverseLat = result.latitude
        lastReverseLng = result.longitude
        _state.update {
            withZone(it.copy(lat = result.latitude, lng = result.longitude, address = addr, searchQuery = addr, isSearching = false,
                manualAddress = addr, house = addressHouse(addr), recenterVersion = it.recenterVersion + 1))
        }
    }

    /**
     * One GET to the backend reverse-geocode endpoint with an 8 s connect timeout and a 12 s read
     * timeout; any error, including bad JSON, gives null.
     */
    private fun fetchYandexAddress(lat: Double, lng: Double): String? {
        return runCatching {
            val url = URL("https://backend.example/api/map/reverse-geocode?lat=$lat&lng=$lng")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 12_000
            }
            try {
                // A status other than 200 returns null from the whole function, and the finally
                // block still disconnects.
                if (connection.responseCode != 200) return null
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(text)
                readReverseAddress(root)
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /**
     * Blocking geocoder calls, so callers run it on the IO dispatcher.
     */
    private fun findBestAddress(query: String, biasLat: Double, biasLng: Double): Address? {
        val geocoder = Geocoder(getApplication(), Locale.forLanguageTag("ru-RU"))
        val normalized = query.trim()
        // A blank query returns null before the geocoder is called.
        if (normalized.isBlank()) return null
        val candidates = mutableListOf<Address>()
        // Candidates come from two bounding boxes around the bias point, half a degree and one
        // degree across each way, plus the two unbounded queries below.
        candidates += geocodeInBounds(geocoder, normalized, biasLat, biasLng, 0.5)
        candidates += geocodeInBounds(geocoder, normalized, biasLat, biasLng, 1.0)
        // The plain query and the query with a fixed country suffix are sent as unbounded
        // searches, with up to five results each.
        val queries = listOf(
            normalized,
            "$normalized, Россия",
        ).distinct()
        queries.forEach { q ->
            candidates += runCatching { geocoder.getFromLocationName(q, 5).orEmpty() }.getOrDefault(emptyList())
        }
        // The candidate closest to the bias point wins, if it lies within
        // MAX_SEARCH_DISTANCE_METERS; a non-finite bias makes every distance Double.MAX_VALUE, so
        // the result is null.
        return candidates
            .filter { distanceMeters(biasLat, biasLng, it.latitude, it.longitude) <= MAX_SEARCH_DISTANCE_METERS }
            .minByOrNull { distanceMeters(biasLat, biasLng, it.latitude, it.longitude) }
    }

    private fun geocodeInBounds(
        geocoder: Geocoder,
        query: String,
        lat: Double,
        lng: Double,
        radiusDegrees: Double,
    ): List<Address> {
        // A non-finite centre cannot form a box, so no bounded search is made.
        if (!lat.isFinite() || !lng.isFinite()) return emptyList()
        return runCatching {
            // Box corners are clamped to valid ranges; for example lat 55.68 with radius 0.5 gives
            // 55.18 to 56.18, while lat 89.8 would be cut off at 90.
            geocoder.getFromLocationName(
                query,
                5,
                (lat - radiusDegrees).coerceIn(-90.0, 90.0),
                (lng - radiusDegrees).coerceIn(-180.0, 180.0),
                (lat + radiusDegrees).coerceIn(-90.0, 90.0),
                (lng + radiusDegrees).coerceIn(-180.0, 180.0),
            ).orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6,371 km; for example one degree of
     * latitude comes to about 111,195 m.
     */
    private fun distanceMeters(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
        // Any non-finite input returns the largest distance, so such a point always fails the
        // distance filter in findBestAddress.
        if (!fromLat.isFinite() || !fromLng.isFinite() || !toLat.isFinite() || !toLng.isFinite()) {
            return Double.MAX_VALUE
        }
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(toLat - fromLat)
        val dLng = Math.toRadians(toLng - fromLng)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(fromLat)) * cos(Math.toRadians(toLat)) *
            sin(dLng / 2) * sin(dLng / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadius * c
    }

    /**
     * Points within 0.00001 degrees on both axes, about 1.1 m of latitude, count as the same; a
     * non-finite other point never matches.
     */
    private fun samePoint(lat: Double, lng: Double, otherLat: Double, otherLng: Double): Boolean =
        otherLat.isFinite() && otherLng.isFinite() &&
            abs(lat - otherLat) < 0.00001 &&
            abs(lng - otherLng) < 0.00001

    private fun loadingText(): String =
        getApplication<Application>().getString(R.string.address_map_picker_address_loading)

    /**
     * With no zone, outsideZone is left as it was; otherwise it is recomputed from the state's own
     * point.
     */
    internal fun withZone(state: AddressPickerState): AddressPickerState =
        if (zone.isEmpty) state else state.copy(outsideZone = !zone.contains(state.lat, state.lng))

    /**
     * The gate for confirmation: no lookup may be pending, the pin must be inside the zone, and a
     * refined selection must match a usable address at a valid point.
     */
    fun isResolvedAddress(): Boolean {
        val value = state.value
        if (value.reverseLoading || value.isSearching || value.outsideZone || value.pinRequired) return false
        // Without manual entry, a picked address choice is required; typed fields alone are not
        // enough.
        if (!value.manualEntry && value.addressChoice == null) return false
        // A picked choice takes priority over a selection built from the manual fields, and either
        // must pass isRefined.
        val selection = (value.addressChoice ?: manualAddressSelection(
            address = value.manualAddress,
            lat = value.lat,
            lng = value.lng,
            house = value.house,
            corpus = value.corpus,
            building = value.building,
            noNumber = value.houseNumberMissing,
        ))?.takeIf { it.isRefined() } ?: return false
        // A picked choice no longer counts once the shown address or the pin has moved away from
        // it.
        if (value.addressChoice != null && !selection.matches(value.address, value.lat, value.lng)) return false
        val usableText = usableAddressText(value.address)
        if (usableText == null || usableText == loadingText()) return false
        // Also rejects points within 0.0001 degrees of 0,0 on both axes; for example lat 0.00005
        // and lng 0.00003 are treated as unset.
        if (!value.lat.isFinite() || !value.lng.isFinite() || value.lat !in -90.0..90.0 || value.lng !in -180.0..180.0 ||
            (abs(value.lat) <= 0.0001 && abs(value.lng) <= 0.0001)
        ) return false
        return true
    }

    fun chooseNearby(item: NearbyAddressDto) {
        userInteracted = true
        // Raising both counters means search and reverse results still in flight are treated as
        // out of date and cannot replace the nearby pick.
        resolveVersion++
        reverseVersion++
        val current = state.value
        // The nearby address is pinned to the current map center; it still has to go through
        // refinement before confirmation.
        val selection = item.selection.copy(lat = current.lat, lng = current.lng)
        // Fills both the picked choice and the manual fields from the selection, so refinement
        // opens with that house already filled in.
        _state.update {
            it.copy(
                address = selection.address,
                pinRequired = false,
                nearbyChosen = true,
                reverseLoading = false,
                addressChoice = selection,
                manualAddress = selection.address,
                house = selection.house,
                corpus = selection.corpus,
                building = selection.building,
                houseNumberMissing = selection.houseNumberMissing,
                manualEntry = false,
            )
        }
    }

    fun openRefinement() {
        _state.update { it.copy(refinementOpen = true) }
    }

    fun closeRefinement() {
        _state.update { it.copy(refinementOpen = false) }
    }

    /**
     * Switches to typed entry; isResolvedAddress then builds the selection from the manual fields,
     * since the choice is cleared.
     */
    fun enterManualAddress() {
        userInteracted = true
        resolveVersion++
        reverseVersion++
        _state.update {
            it.copy(
                isSearching = false,
                reverseLoading = false,
                addressChoice = null,
                manualEntry = true,
            )
        }
    }

    /**
     * Works only while refinement is open and confirmedSelection is not null; on success it stores
     * the confirmed point as the choice and closes refinement.
     */
    fun confirmAddress(): Boolean {
        if (!state.value.refinementOpen) return false
        val point = confirmedSelection() ?: return false
        // Raising the counter keeps a reverse lookup still in flight from overwriting the
        // confirmed address.
        reverseVersion++
        _state.update {
            it.copy(
                address = point.address,
                nearbyChosen = false,
                reverseLoading = false,
                addressChoice = point,
                refinementOpen = false,
            )
        }
        return true
    }

    /**
     * Each argument defaults to its current state value, so a caller can change a single field.
     */
    fun editManualAddress(
        address: String = state.value.manualAddress,
        house: String = state.value.house,
        corpus: String = state.value.corpus,
        building: String = state.value.building,
        noNumber: Boolean = state.value.houseNumberMissing,
    ) {
        userInteracted = true
        resolveVersion++
        reverseVersion++
        val nextAddress = address.take(450)
        val nextHouse = house.take(32)
        val nextCorpus = corpus.take(32)
        val nextBuilding = building.take(32)
        _state.update {
            it.copy(
                address = nextAddress,
                nearbyChosen = false,
                reverseLoading = false,
                addressChoice = null,
                manualAddress = nextAddress,
                house = nextHouse,
                corpus = nextCorpus,
                building = nextBuilding,
                houseNumberMissing = noNumber,
            )
        }
    }

    /**
     * Null unless isResolvedAddress passes; the returned point is always marked confirmed by the
     * user.
     */
    fun confirmedSelection(): ConfirmedPickerPoint? {
        if (!isResolvedAddress()) return null
        val value = state.value
        // Uses the same source order as isResolvedAddress: the picked choice first, then a
        // selection built from the manual fields.
        val selection = value.addressChoice ?: manualAddressSelection(
            address = value.manualAddress,
            lat = value.lat,
            lng = value.lng,
            house = value.house,
            corpus = value.corpus,
            building = value.building,
            noNumber = value.houseNumberMissing,
        ) ?: return null
        return selection.copy(confirmedByUser = true)
    }

    class Factory(
        private val application: Application,
        private val initialAddress: String,
        private val fallbackAddress: String,
        private val fallbackLat: Double,
        private val fallbackLng: Double,
        private val zoneGeoJson: String? = null,
        private val zoneHint: String? = null,
        private val serviceCityId: Int? = null,
        private val initialLat: Double = Double.NaN,
        private val initialLng: Double = Double.NaN,
        private val initialSelection: ConfirmedPickerPoint? = null,
    ) : ViewModelProvider.Factory {
        /**
         * Builds this view model whatever class is asked for, passing every constructor argument
         * through unchanged.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AddressMapPickerViewModel(
                application,
                initialAddress,
                fallbackAddress,
                fallbackLat,
                fallbackLng,
                zoneGeoJson,
                zoneHint,
                serviceCityId,
                initialLat,
                initialLng,
                initialSelection,
            ) as T
        }
    }

    private companion object {
        /**
         * 150 km is the search radius; it equals about 1.35 degrees of latitude.
         */
        const val MAX_SEARCH_DISTANCE_METERS = 150_000.0
        val WHITESPACE = Regex("\\s+")
    }
}
