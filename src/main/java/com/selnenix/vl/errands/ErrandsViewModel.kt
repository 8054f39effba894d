/*
 * Holds the state of the errands screen in one StateFlow and drives it from ErrandsApi calls that
 * run on the IO dispatcher. List loads go from reload or toggleMine through load into applyLoad. A
 * create wizard edits a draft, stepBlocker checks each step, and create submits it. Detail actions
 * go through action into onDetailOpened, which starts or stops chat polling, location polling, the
 * courier location service and a one-time rating prompt. Every failure goes through failWith into
 * the shared error field. Poll jobs are keyed by errand id and are cancelled in closeDetail and
 * onCleared.
 */
package com.selnenix.vl.errands

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * courierMode is fixed at construction. It picks the endpoints load uses and decides whether
 * syncTracking starts or stops ErrandLocationService.
 */
class ErrandsViewModel(app: Application, private val courierMode: Boolean) : AndroidViewModel(app) {
    /**
     * All writes use update {}, which retries until its compare-and-set succeeds, so the poll
     * coroutines on IO and the main-thread handlers do not overwrite each other's fields.
     */
    internal val _state = MutableStateFlow(ErrandsUiState(courierMode = courierMode))
    val state: StateFlow<ErrandsUiState> = _state.asStateFlow()

    private var chatPollJob: Job? = null
    private var locationPollJob: Job? = null
    /**
     * Errand ids the running chat and location jobs poll for. The start functions use them to skip
     * a restart when the same errand is opened again.
     */
    private var polledErrandId: Int? = null
    private var polledLocationErrandId: Int? = null
    /**
     * Errand ids already offered the rating dialog. It lives as long as the view model, so the
     * prompt comes at most once per errand per instance.
     */
    private val ratePromptShownFor = mutableSetOf<Int>()

    init {
        // Runs before the first reload, so the first load starts after it.
        ErrandsApi.syncSignedAuth(AuthRepositoryImpl(app))
        reload()
    }

    /**
     * With refreshing = true, loading stays false, so only the refresh indicator shows. Either way
     * the old error is cleared before the request.
     */
    fun reload(refreshing: Boolean = false) {
        viewModelScope.launch {
            _state.update { it.copy(loading = !refreshing, refreshing = refreshing, error = null) }
            // showMine is read inside the launched coroutine, so the list that loads is whichever
            // one is selected when the coroutine runs.
            runCatching { withContext(Dispatchers.IO) { load(mine = _state.value.showMine) } }
                .onSuccess(::applyLoad)
                .onFailure(::fail)
        }
    }

    fun refresh() = reload(refreshing = true)

    /**
     * Flips showMine in state before the request so the UI switches at once, and passes the new
     * value to load explicitly.
     */
    fun toggleMine() {
        val next = !_state.value.showMine
        _state.update { it.copy(loading = true, error = null, showMine = next) }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { load(mine = next) } }
                .onSuccess(::applyLoad)
                .onFailure(::fail)
        }
    }

    /**
     * Runs on IO and throws on failure. In customer mode, both config and my must succeed, and my
     * gets the inverted flag. In courier mode, a failing config becomes null and applyLoad keeps
     * the previous one. The "mine" tab uses courierMine, which has no balance block; otherwise
     * available supplies both the items and the courier balance and limit data.
     */
    internal fun load(mine: Boolean): LoadResult {
        if (!courierMode) {
            return LoadResult(ErrandsApi.config(), ErrandsApi.my(!mine), null)
        }
        val config = runCatching { ErrandsApi.config() }.getOrNull()
        if (mine) return LoadResult(config, ErrandsApi.courierMine(), null)
        val available = ErrandsApi.available()
        return LoadResult(config, available.items, available)
    }

    /**
     * items is always replaced. config and every courier balance or limit field change only when
     * the result carries them, so after switching a courier to "mine" the figures from the last
     * available load stay on screen.
     */
    private fun applyLoad(result: LoadResult) = _state.update {
        it.copy(
            loading = false,
            refreshing = false,
            config = result.config ?: it.config,
            items = result.items,
            feeTokens = result.available?.feeTokens ?: it.feeTokens,
            courierBalanceTokens = result.available?.balanceTokens ?: it.courierBalanceTokens,
            minimumBalanceTokens = result.available?.minimumBalanceTokens ?: it.minimumBalanceTokens,
            activeLimit = result.available?.activeLimit ?: it.activeLimit,
            activeCount = result.available?.activeCount ?: it.activeCount,
            courierHasPaymentDetails = result.available?.hasPaymentDetails ?: it.courierHasPaymentDetails,
            isOnLine = result.available?.isOnLine ?: it.isOnLine,
            linePriorityEnabled = result.available?.linePriorityEnabled ?: it.linePriorityEnabled,
            lineFeeTokens = result.available?.lineFeeTokens ?: it.lineFeeTokens,
            baseFeeTokens = result.available?.baseFeeTokens ?: it.baseFeeTokens,
        )
    }

    /**
     * What one load returns: available is set only for the courier's available list.
     */
    internal data class LoadResult(
        val config: ErrandConfigDto?,
        val items: List<ErrandDto>,
        val available: ErrandsAvailableDto?,
    )

    /* ----- create flow ----- */

    fun openCreate() {
        /**
         * Fills a default draft in the city's zone. With minLead 15 and a current time of
         * 10:07:42, from is 10:07:42 + 20 min = 10:27:42, cut to 10:27:00.
         */
        val cfg = _state.value.config
        val zone = zoneOf(cfg?.timezone)
        val now = LocalDateTime.now(zone)
        val minLead = cfg?.tariff?.minLeadMinutes ?: 15
        val from = now.plusMinutes(minLead.toLong() + 5).withSecond(0).withNano(0)
        /**
         * The interval is capped at 120 minutes even if the tariff allows more. From 10:27, until
         * is 12:27.
         */
        val maxInt = (cfg?.tariff?.maxIntervalMinutes ?: 120).coerceAtMost(120)
        val until = from.plusMinutes(maxInt.toLong())
        /**
         * If until crosses midnight (from 23:10 gives 01:10), the end is clamped to 23:59 on the
         * same date. LocalTime.toString prints "HH:mm" when the seconds are zero.
         */
        val to = if (until.toLocalDate() == from.toLocalDate()) until.toLocalTime() else LocalTime.of(23, 59)
        _state.update {
            it.copy(
                createKind = null,
                createStep = 0,
                draft = ErrandDraft(
                    date = from.toLocalDate().toString(),
                    fromTime = from.toLocalTime().toString(),
                    toTime = to.toString(),
                    rewardRubles = ((cfg?.tariff?.minRewardKopecks ?: 30000) / 100).toString(),
                ),
                showCreate = true,
                error = null,
            )
        }
    }

    /**
     * Leaves the draft as it is. openCreate overwrites it on the next open.
     */
    fun closeCreate() = _state.update {
        it.copy(error = null, showCreate = false, createKind = null, createStep = 0)
    }

    /**
     * Keeps the draft's current settlement if it is still listed, otherwise takes the first listed
     * one, and falls back to PREPAID_TRANSFER when the list is empty.
     */
    fun chooseKind(kind: ErrandKind) = _state.update { s ->
        val settlement = s.settlements.find { it.key == s.draft.purchaseSettlement }
            ?: s.settlements.firstOrNull()
            ?: ErrandSettlement.PREPAID_TRANSFER
        val draft = draftForKind(s, kind, settlement).let { next ->
            if (kind == ErrandKind.PURCHASE) next.copy(pickupContactName = "", pickupContactPhone = "") else next
        }
        s.copy(error = null, createKind = kind, createStep = 0, draft = draft)
    }

    private fun draftForKind(state: ErrandsUiState, kind: ErrandKind, settlement: ErrandSettlement) =
        state.draft.copy(category = kind.defaultCategory, purchaseSettlement = settlement.key)

    /**
     * Every draft edit also clears the visible error.
     */
    fun draft(change: (ErrandDraft) -> ErrandDraft) = _state.update {
        it.copy(error = null, draft = change(it.draft))
    }

    fun pickup(address: String, lat: Double, lng: Double) = draft {
        it.copy(pickupAddress = address, pickupLat = lat, pickupLng = lng)
    }

    fun dropoff(address: String, lat: Double, lng: Double) = draft {
        it.copy(dropoffAddress = address, dropoffLat = lat, dropoffLng = lng)
    }

    /**
     * Reads the cached auth state only, with no network call, and fails with a message when the
     * user is not authorized or has no profile.
     */
    fun fillFromProfile(pickup: Boolean) {
        val auth = AuthRepositoryImpl(getApplication<Application>()).cachedAuthState as? AuthState.Authorized
        val profile = auth?.profile ?: return failWith("Профиль пока не загружен")
        // Contact name is last then first name, with blank parts dropped: lastName " A " and an
        // empty firstName give "A".
        val addr = listOf(profile.lastName, profile.firstName)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .joinToString(" ")
        val text = profile.deliveryAddress.trim().ifBlank { profile.deliveryAddressFormatted.trim() }
        // Missing coordinates become NaN, so hasPoint is false and the address fields keep their
        // draft values.
        val lat = profile.deliveryLat ?: Double.NaN
        val lng = profile.deliveryLng ?: Double.NaN
        val hasPoint = text.isNotBlank() && lat.isFinite() && lng.isFinite()
        // Apartment, entrance, floor, intercom and comment are joined with ", ", skipping blanks.
        // An all-blank result keeps the existing instructions.
        val instructions = listOfNotNull(
            profile.deliveryApartment.trim().takeIf(String::isNotEmpty)?.let { "кв. $it" },
            profile.deliveryEntrance.trim().takeIf(String::isNotEmpty)?.let { "подъезд $it" },
            profile.deliveryFloor.trim().takeIf(String::isNotEmpty)?.let { "этаж $it" },
            profile.deliveryIntercom.trim().takeIf(String::isNotEmpty)?.let { "домофон $it" },
            profile.deliveryComment.trim().takeIf(String::isNotEmpty),
        ).joinToString(", ")
        draft {
            if (pickup) {
                // The contact name and phone are always overwritten, even with empty strings. The
                // address and point change only when hasPoint is true.
                it.copy(
                    pickupAddress = if (hasPoint) text else it.pickupAddress,
                    pickupLat = if (hasPoint) lat else it.pickupLat,
                    pickupLng = if (hasPoint) lng else it.pickupLng,
                    pickupInstructions = instructions.ifBlank { it.pickupInstructions },
                    pickupContactName = addr,
                    pickupContactPhone = profile.phone,
                )
            } else {
                it.copy(
                    dropoffAddress = if (hasPoint) text else it.dropoffAddress,
                    dropoffLat = if (hasPoint) lat else it.dropoffLat,
                    dropoffLng = if (hasPoint) lng else it.dropoffLng,
                    dropoffInstructions = instructions.ifBlank { it.dropoffInstructions },
                    dropoffContactName = addr,
                    dropoffContactPhone = profile.phone,
                )
            }
        }
        // Must come after draft {}, because draft {} clears error and would wipe this message.
        if (!hasPoint) failWith("В профиле не указан адрес доставки — выберите точку на карте")
    }

    /** Причина, по которой шаг мастера нельзя пройти, или null. */
    fun stepBlocker(step: Int): String? {
        val s = _state.value
        val draft = s.draft
        when (step) {
            0 -> {
                if (draft.pickupAddress.isBlank() || !isValidPoint(draft.pickupLat, draft.pickupLng)) {
                    return "Выберите на карте, откуда забрать"
                }
                if (draft.dropoffAddress.isBlank() || !isValidPoint(draft.dropoffLat, draft.dropoffLng)) {
                    return "Выберите на карте, куда доставить"
                }
                if (s.isPointOutsideArea(draft.pickupLat, draft.pickupLng)) {
                    return "Точка забора вне зоны обслуживания"
                }
                if (s.isPointOutsideArea(draft.dropoffLat, draft.dropoffLng)) {
                    return "Точка доставки вне зоны обслуживания"
                }
                if (!phoneValid(draft.pickupContactPhone)) return "Телефон отправителя указан не полностью"
                if (!phoneValid(draft.dropoffContactPhone)) return "Телефон получателя указан не полностью"
                return null
            }
            1 -> {
                if (draft.description.isBlank()) {
                    return if (isPurchase(draft)) "Перечислите, что купить" else "Опишите, что нужно сделать"
                }
                if (isPurchase(draft)) {
                    purchaseBudgetError(draft.purchaseBudgetRubles)?.let { return it }
                }
                return windowError(draft, s.config?.tariff, zoneOf(s.config?.timezone))
            }
            else -> return rewardError(draft.rewardRubles, s.config?.tariff)
        }
    }

    /**
     * Rejects NaN, infinite and out-of-range values, and any point within 0.0001 of (0,0) on both
     * axes, which counts as unset: (0.00005, 0.0) fails.
     */
    private fun isValidPoint(lat: Double, lng: Double) =
        lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0 &&
            (abs(lat) > 0.0001 || abs(lng) > 0.0001)

    /**
     * A phone with no digits passes, since the field is optional. Otherwise it needs at least 10
     * digits: "+7 (999) 12" has 6 and fails.
     */
    private fun phoneValid(raw: String): Boolean {
        val digits = raw.filter { it.isDigit() }
        return digits.isEmpty() || digits.length >= 10
    }

    /** Шаги мастера: 0 — точки, 1 — детали и время, дальше — вознаграждение. */
    fun nextStep() {
        // Validates only the current step. The step index never goes past lastCreateStep.
        val blocker = stepBlocker(_state.value.createStep)
        if (blocker != null) return failWith(blocker)
        _state.update {
            it.copy(error = null, createStep = (it.createStep + 1).coerceAtMost(it.lastCreateStep))
        }
    }

    /**
     * Back from step 0 returns to the kind chooser. Back from the kind chooser closes the wizard.
     */
    fun prevStep() {
        val s = _state.value
        if (s.createKind == null) return closeCreate()
        if (s.createStep == 0) _state.update { it.copy(error = null, createKind = null) }
        else _state.update { it.copy(error = null, createStep = it.createStep - 1) }
    }

    /** Проверяет все шаги и отправляет заявку. */
    fun create() {
        val s = _state.value
        val draft = s.draft
        // Without loaded config there is no tariff or zone to build the request with.
        val cfg = s.config ?: return failWith("Настройки города не загружены")
        // Страхуем все шаги, даже если пользователь что-то пропустил
        for (step in 0..s.lastCreateStep) {
            stepBlocker(step)?.let {
                _state.update { x -> x.copy(createStep = step) }
                return failWith(it)
            }
        }
        // Rubles to kopecks: "350" becomes 35000. The loop's rewardError check parses the same
        // text with toIntOrNull.
        val reward = draft.rewardRubles.trim().toInt() * 100
        val zone = zoneOf(cfg.timezone)
        // buildWindow has already set the error when it returns null.
        val (windowFrom, windowUntil) = buildWindow(draft, cfg.tariff, zone) ?: return
        viewModelScope.launch {
            _state.update { it.copy(creating = true, error = null) }
            runCatching {
                // draft and cfg are the values captured before the launch, so edits made while the
                // request runs are not sent.
                withContext(Dispatchers.IO) { CreateErrandCall(cfg, draft, windowFrom to windowUntil, reward, this@ErrandsViewModel)() }
            }
                .onSuccess { created ->
                    _state.update {
                        it.copy(
                            creating = false,
                            showCreate = false,
                            createKind = null,
                            createStep = 0,
                            selected = created,
                        )
                    }
                    // Starts the polling and the rating prompt for the new errand, as open does.
                    onDetailOpened(created)
                }
                .onFailure { fail(it) }
        }
    }

    /* ----- detail / actions ----- */

    fun open(id: Int) {
        viewModelScope.launch {
            // Uses the full-screen loading flag. fail clears it on error.
            _state.update { it.copy(loading = true, error = null) }
            runCatching { withContext(Dispatchers.IO) { ErrandsApi.get(id) } }
                .onSuccess { detail ->
                    _state.update { it.copy(loading = false, selected = detail) }
                    onDetailOpened(detail)
                }
                .onFailure { fail(it) }
        }
    }

    /**
     * Stops both poll jobs before clearing selected and chat, then reloads the list so it shows
     * changes made in the detail view.
     */
    fun closeDetail() {
        stopChatPolling()
        stopLocationPolling()
        _state.update {
            it.copy(
                selected = null,
                chat = null,
                chatText = "",
                courierLocation = null,
                showChat = false,
                dialog = ErrandDialog.NONE,
            )
        }
        reload()
    }

    fun openChat() {
        // Takes the id of the last message in the list as the newest seen.
        val maxId = _state.value.chat?.messages?.lastOrNull()?.id ?: 0
        _state.update {
            it.copy(
                error = null,
                showChat = true,
                lastSeenChatMessageId = maxId,
            )
        }
        // Marks read on the server only when the chat has at least one message.
        _state.value.selected?.let { if (maxId > 0) markRead(it.id, lastId = maxId) }
    }

    fun closeChat() {
        val maxId = _state.value.chat?.messages?.lastOrNull()?.id ?: 0
        _state.update {
            it.copy(
                showChat = false,
                lastSeenChatMessageId = maxOf(it.lastSeenChatMessageId, maxId),
            )
        }
    }

    fun openStats() {
        // Uses its own statsLoading flag, which failWith does not reset, so the failure branch
        // clears it before calling fail.
        _state.update { it.copy(showStats = true, statsLoading = true, error = null) }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { ErrandsApi.courierStats() } }
                .onSuccess { dto -> _state.update { it.copy(stats = dto, statsLoading = false) } }
                .onFailure { err -> _state.update { it.copy(statsLoading = false) }; fail(err) }
        }
    }

    fun closeStats() = _state.update { it.copy(showStats = false) }

    fun showDialog(dialog: ErrandDialog) = _state.update { it.copy(error = null, dialog = dialog) }

    fun dismissDialog() = _state.update { it.copy(dialog = ErrandDialog.NONE) }

    /**
     * A non-null courierAcceptBlockReason is shown as the error, and no request is sent.
     */
    fun accept() {
        _state.value.let { state ->
            state.courierAcceptBlockReason?.let { reason ->
                return failWith(reason)
            }
        }
        val id = _state.value.selected?.id ?: return
        action { ErrandsApi.accept(id) }
    }

    fun status(next: String) {
        val id = _state.value.selected?.id ?: return
        action { ErrandsApi.updateStatus(id, next) }
    }

    fun markPaymentSent(rubles: String) {
        val currentErrand = _state.value.selected ?: return
        val id = currentErrand.id
        // Budget in whole rubles, rounded down: 150050 kopecks gives 1500, so 1501 is rejected. A
        // missing or zero budget means no cap.
        val budget = currentErrand.purchaseBudgetKopecks?.let { it / 100 } ?: 0
        val value = rubles.trim().toIntOrNull() ?: return failWith("Укажите сумму перевода")
        if (value <= 0) return failWith("Сумма должна быть больше нуля")
        if (budget > 0 && value > budget) {
            return failWith("Больше согласованного бюджета ($budget ₽)")
        }
        // The dialog closes only after validation passes, so on bad input it stays open with the
        // error. cancel, increaseReward, openDispute and submitReview follow the same order.
        dismissDialog()
        action { ErrandsApi.markPaymentSent(id, value * 100) }
    }

    fun markPaymentReceived() {
        val id = _state.value.selected?.id ?: return
        action { ErrandsApi.markPaymentReceived(id) }
    }

    fun cancel(courier: Boolean, reason: String) {
        val id = _state.value.selected?.id ?: return
        // A blank reason is replaced with a fixed default text.
        val text = reason.trim().ifBlank { "Без указания причины" }
        dismissDialog()
        action { ErrandsApi.cancel(id, text, courier) }
    }

    fun increaseReward(rubles: String) {
        val s = _state.value
        val id = s.selected?.id ?: return
        val tariff = s.config?.tariff
        val value = rubles.trim().toIntOrNull() ?: return failWith("Укажите новую сумму")
        val kopecks = value * 100
        val current = s.selected.rewardKopecks
        // Must be strictly higher: with a current reward of 30000, "300" is rejected and "301"
        // (30100) passes.
        if (kopecks <= current) return failWith("Новая сумма должна быть больше текущей (${current / 100} ₽)")
        // The upper cap applies only while config is loaded.
        if (tariff != null && kopecks > tariff.maxRewardKopecks) {
            return failWith("Максимум ${tariff.maxRewardKopecks / 100} ₽")
        }
        dismissDialog()
        action { ErrandsApi.increase(id, kopecks) }
    }

    fun openDispute(reason: String) {
        val id = _state.value.selected?.id ?: return
        val text = reason.trim()
        if (text.isBlank()) return failWith("Опишите проблему")
        dismissDialog()
        // Replaces selected with the result but skips onDetailOpened, so polling and the rating
        // prompt are not re-evaluated here. submitReview does the same.
        viewModelScope.launch {
            _state.update { it.copy(creating = true, error = null) }
            runCatching { withContext(Dispatchers.IO) { ErrandsApi.dispute(id, text) } }
                .onSuccess { updated -> _state.update { it.copy(creating = false, selected = updated) } }
                .onFailure(::fail)
        }
    }

    fun submitReview(rating: Int, comment: String?) {
        val id = _state.value.selected?.id ?: return
        // Only 1 to 5 is accepted. A blank comment is sent as null.
        if (rating !in 1..5) return failWith("Поставьте оценку от 1 до 5")
        dismissDialog()
        val cleanComment = comment?.trim()?.takeIf(String::isNotBlank)
        viewModelScope.launch {
            _state.update { it.copy(creating = true, error = null) }
            runCatching { withContext(Dispatchers.IO) { ErrandsApi.review(id, rating, cleanComment) } }
                .onSuccess { updated -> _state.update { it.copy(creating = false, selected = updated) } }
                .onFailure(::fail)
        }
    }

    fun sendPhoto(uri: Uri) {
        val errand = _state.value.selected ?: return
        // The text in the chat input is sent as the caption and cleared on success.
        val caption = _state.value.chatText.trim()
        _state.update { it.copy(sendingPhoto = true, error = null) }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Needs the application context to read the file behind the content Uri.
                    ErrandsApi.sendPhoto(getApplication<Application>(), errand.id, uri, caption)
                }
            }
                .onSuccess { chat ->
                    _state.update { it.copy(sendingPhoto = false, chat = chat, chatText = "") }
                    // The message just sent is the last one, so its id marks the whole chat read.
                    chat.messages.lastOrNull()?.let { markRead(errand.id, lastId = it.id) }
                }
                .onFailure { err ->
                    _state.update { it.copy(sendingPhoto = false) }
                    fail(err)
                }
        }
    }

    /**
     * Shared path for detail actions: creating works as the busy flag, and the returned errand
     * replaces selected and goes through onDetailOpened.
     */
    private fun action(call: () -> ErrandDto) {
        viewModelScope.launch {
            _state.update { it.copy(creating = true, error = null) }
            runCatching { withContext(Dispatchers.IO) { call() } }
                .onSuccess { detail ->
                    _state.update { it.copy(creating = false, selected = detail) }
                    onDetailOpened(detail)
                }
                .onFailure(::fail)
        }
    }

    fun chatText(v: String) = _state.update { it.copy(chatText = v) }

    fun send() {
        val errand = _state.value.selected ?: return
        val text = _state.value.chatText.trim()
        // Blank text does nothing and shows no error.
        if (text.isBlank()) return
        viewModelScope.launch {
            // The server's returned chat replaces the local one.
            runCatching { withContext(Dispatchers.IO) { ErrandsApi.sendMessage(errand.id, text) } }
                .onSuccess { chat ->
                    _state.update { it.copy(chat = chat, chatText = "") }
                    chat.messages.lastOrNull()?.let { markRead(errand.id, lastId = it.id) }
                }
                .onFailure(::fail)
        }
    }

    /**
     * Chat polling runs only once a courier is assigned. Without one, any running chat poll is
     * stopped.
     */
    private fun onDetailOpened(item: ErrandDto) {
        maybePromptReview(item)
        syncTracking(item)
        if (item.courier == null) {
            stopChatPolling()
            return
        }
        startChatPolling(item.id)
    }

    /** Фоновая передача GPS в режиме курьера и опрос позиции, пока трекинг активен. */
    private fun syncTracking(item: ErrandDto) {
        if (courierMode) {
            val appContext = getApplication<Application>()
            if (item.trackingActive) {
                ErrandLocationService.start(appContext, item.id, item.publicCode)
            } else {
                ErrandLocationService.stop(appContext)
            }
        }
        if (item.trackingActive) {
            startLocationPolling(item.id)
        } else {
            stopLocationPolling()
        }
    }

    private fun startLocationPolling(errandId: Int) {
        // Opening the same errand again leaves a running job alone. A different id cancels the old
        // job first.
        if (locationPollJob?.isActive == true && polledLocationErrandId == errandId) return
        stopLocationPolling()
        polledLocationErrandId = errandId
        locationPollJob = viewModelScope.launch(Dispatchers.IO) {
            // Errors are swallowed, and the last courierLocation stays until a later poll
            // succeeds. The delay comes after each call, so the period is the interval plus the
            // call's duration.
            while (isActive) {
                runCatching { ErrandsApi.location(errandId) }
                    .onSuccess { location -> _state.update { it.copy(courierLocation = location) } }
                delay(LOCATION_POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopLocationPolling() {
        locationPollJob?.cancel()
        locationPollJob = null
        polledLocationErrandId = null
    }

    private fun maybePromptReview(item: ErrandDto) {
        // Промпт оценки — по флагу canReview, один раз на заявку.
        if (!item.canReview || !ratePromptShownFor.add(item.id)) return
        _state.update { s ->
            if (s.dialog == ErrandDialog.NONE) s.copy(dialog = ErrandDialog.RATE) else s
        }
    }

    /**
     * Фоновый опрос чата каждые [CHAT_POLL_INTERVAL_MS] мс пока заявка открыта
     * и у неё есть курьер.
     */
    private fun startChatPolling(errandId: Int) {
        // Same rules as startLocationPolling, using CHAT_POLL_INTERVAL_MS and replacing chat on
        // every successful poll.
        if (chatPollJob?.isActive == true && polledErrandId == errandId) return
        stopChatPolling()
        polledErrandId = errandId
        chatPollJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                runCatching { ErrandsApi.chat(errandId) }
                    .onSuccess { chat -> _state.update { it.copy(chat = chat) } }
                delay(CHAT_POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopChatPolling() {
        chatPollJob?.cancel()
        chatPollJob = null
        polledErrandId = null
    }

    /**
     * Fire-and-forget: its failures are ignored and never reach the error field.
     */
    private fun markRead(errandId: Int, lastId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { ErrandsApi.markRead(errandId, lastId) }
        }
    }

    /**
     * Cancels the polls before the scope ends. ErrandLocationService is not touched here.
     */
    override fun onCleared() {
        stopChatPolling()
        stopLocationPolling()
        super.onCleared()
    }

    /* ----- validation & window helpers ----- */

    fun isPurchase(draft: ErrandDraft) = draft.category == ErrandCategory.PURCHASE.key

    /**
     * Accepts whole rubles from 1 to MAX_PURCHASE_BUDGET_RUBLES. "12.5" fails toIntOrNull and gets
     * the same message as an empty field.
     */
    fun purchaseBudgetError(rubles: String): String? {
        val budget = rubles.trim().toIntOrNull() ?: return "Укажите бюджет на покупку"
        if (budget <= 0) return "Укажите бюджет на покупку"
        if (budget > MAX_PURCHASE_BUDGET_RUBLES) return "Максимум $MAX_PURCHASE_BUDGET_RUBLES ₽"
        return null
    }

    /**
     * Without a tariff, any whole number is accepted. With a minimum of 30000, "299" becomes 29900
     * and returns "Минимум 300 ₽".
     */
    fun rewardError(rubles: String, tariff: ErrandTariffDto?): String? {
        val kopecks = (rubles.trim().toIntOrNull() ?: return "Укажите сумму оплаты курьеру") * 100
        val min = tariff?.minRewardKopecks ?: 0
        val max = tariff?.maxRewardKopecks ?: Int.MAX_VALUE
        if (kopecks < min) return "Минимум ${min / 100} ₽"
        if (kopecks > max) return "Максимум ${max / 100} ₽"
        return null
    }

    private fun windowError(draft: ErrandDraft, tariff: ErrandTariffDto?, zone: ZoneId): String? {
        // "asap" has no user-chosen window to check. buildWindow computes it later.
        if (draft.timeMode == "asap") return null
        val minLead = tariff?.minLeadMinutes ?: 0
        val maxInterval = tariff?.maxIntervalMinutes ?: Int.MAX_VALUE
        val date = runCatching { LocalDate.parse(draft.date) }.getOrNull() ?: return "Выберите дату"
        val from = runCatching { LocalTime.parse(draft.fromTime) }.getOrNull() ?: return "Выберите время начала"
        val fromDt = LocalDateTime.of(date, from)
        // In "exact" mode the window has zero length, so only the lead time can fail.
        val toDt = if (draft.timeMode == "exact") fromDt else {
            val to = runCatching { LocalTime.parse(draft.toTime) }.getOrNull() ?: return "Выберите время окончания"
            LocalDateTime.of(date, to)
        }
        // Checked in order: end before start, then length, then lead. Both times share one date,
        // so 23:00 to 00:30 fails the first check. With a 15-minute lead and the zone's time at
        // 10:00, a start at 10:10 fails the last check.
        return when {
            toDt.isBefore(fromDt) -> "Время «До» должно быть позже времени «С»"
            Duration.between(fromDt, toDt).toMinutes() > maxInterval ->
                "Интервал не должен превышать $maxInterval мин."
            fromDt.isBefore(LocalDateTime.now(zone).plusMinutes(minLead.toLong())) ->
                "Начало должно быть не раньше чем через $minLead мин."
            else -> null
        }
    }

    /** Возвращает (from, until) в RFC3339 с таймзоной города или null + error. */
    private fun buildWindow(draft: ErrandDraft, tariff: ErrandTariffDto?, zone: ZoneId): Pair<String, String>? {
        // Validates again, because time has passed since the wizard step. failNull sets the error.
        windowError(draft, tariff, zone)?.let { return failNull(it) }
        val fromDt: LocalDateTime
        val untilDt: LocalDateTime
        if (draft.timeMode == "asap") {
            // ASAP starts at the zone's current time plus the lead plus 2 minutes, with seconds
            // cut, and ends at the same moment.
            val now = LocalDateTime.now(zone).plusMinutes((tariff?.minLeadMinutes ?: 0).toLong() + 2)
            fromDt = now.withSecond(0).withNano(0)
            untilDt = fromDt
        } else {
            val date = LocalDate.parse(draft.date)
            fromDt = LocalDateTime.of(date, LocalTime.parse(draft.fromTime))
            untilDt = if (draft.timeMode == "exact") fromDt else LocalDateTime.of(date, LocalTime.parse(draft.toTime))
        }
        // Each local time gets the zone's offset for that date, in ISO form such as
        // "…T10:27+03:00".
        return fromDt.atZone(zone).toOffsetDateTime().toString() to
            untilDt.atZone(zone).toOffsetDateTime().toString()
    }

    /**
     * A null or unknown zone id falls back to Europe/Moscow.
     */
    fun zoneOf(tz: String?): ZoneId = runCatching { ZoneId.of(tz ?: "Europe/Moscow") }.getOrDefault(ZoneId.of("Europe/Moscow"))

    /**
     * Uses the exception's message, or a generic text when it has none.
     */
    private fun fail(e: Throwable) = failWith(e.message ?: "Ошибка")

    /**
     * Clears loading, refreshing and creating together, so any busy spinner stops. sendingPhoto
     * and statsLoading are reset by their own callers.
     */
    private fun failWith(message: String) = _state.update {
        it.copy(loading = false, refreshing = false, creating = false, error = message)
    }

    /**
     * Generic so that `return failNull(...)` can type-check in a function returning any nullable
     * type.
     */
    private fun <T> failNull(message: String): T? {
        failWith(message)
        return null
    }

    class Factory(
        private val app: Application,
        private val courierMode: Boolean,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds ErrandsViewModel. The cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ErrandsViewModel(app, courierMode) as T
    }

    private companion object {
        /**
         * Chat is polled every 10 s, location every 20 s, and a purchase budget may be at most
         * 50000 rubles.
         */
        const val CHAT_POLL_INTERVAL_MS = 10_000L
        const val LOCATION_POLL_INTERVAL_MS = 20_000L
        const val MAX_PURCHASE_BUDGET_RUBLES = 50_000
    }
}
