/*
 * Drives the profile screen: it holds the Compose state for the guest login form and the
 * authorized profile, runs logins with an optional captcha retry, and saves contacts, passport,
 * address, delivery point, password and avatar. Each network call runs on a plain background
 * thread. Its result comes back through postSessionUpdate, which runs on the main looper and is
 * dropped once logout has started. After a successful save, the cached auth state from
 * AuthRepositoryImpl is rendered again. renderAuthState then starts the courier, moderation,
 * organization and legal-document refreshes, and each of those uses its own counters or keys to
 * skip duplicate requests and late ones.
 */
package com.selnenix.vl.profile

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.LegalDocumentsApi
import com.selnenix.vl.ProfileBalanceController
import com.selnenix.vl.ProfileCoordinator
import com.selnenix.vl.PushTokenRegistrar
import com.selnenix.vl.accountaccess.normalizePhoneEdit
import com.selnenix.vl.accountaccess.phoneInputValue
import com.selnenix.vl.address.DeliveryDetails
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.auth.LogoutNavigation
import com.selnenix.vl.auth.PasswordRules
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * ViewModel экрана профиля: состояние экрана, вход, выход и редактирование данных пользователя.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One repository instance is shared with the coordinator, the push registrar and the balance
     * controller, so the cachedAuthState read after each save reflects what that save just wrote.
     */
    private val authRepository = AuthRepositoryImpl(application.applicationContext)
    val profileCoordinator = ProfileCoordinator(authRepository)
    /**
     * Registers the push token after a successful login and unregisters it on logout.
     */
    private val pushTokenRegistrar = PushTokenRegistrar(application.applicationContext, authRepository)
    /**
     * Every background result is posted through this handler, so all writes to the Compose state
     * fields below happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Balance updates from the socket arrive through postSessionUpdate. After logout they are
     * dropped rather than rendered.
     */
    private val balanceController = ProfileBalanceController(
        authRepository = authRepository,
        wsUserUrl = WS_USER_URL,
        onStateUpdate = { state -> postSessionUpdate { handleBalanceRefreshState(state) } },
    )

    /**
     * Nothing in this class sets the flag back to false. Once it is set, postSessionUpdate
     * discards every pending and later result, and onStart no longer restarts the balance
     * controller.
     */
    private var loggedOut = false
    val isLoggingOut: Boolean
        get() = loggedOut

    /**
     * Observed by Compose. It is replaced as a whole through copy(), never mutated in place, so
     * every change triggers recomposition.
     */
    var uiState by mutableStateOf(ProfileUiState())
        private set
    var bottomSheetState by mutableStateOf<ProfileBottomSheetState>(ProfileBottomSheetState.None)
        private set
    var loginForm by mutableStateOf(LoginFormState())
        private set
    /**
     * Set to true after a successful save, login, logout, avatar change or organization edit. This
     * class never resets it to false.
     */
    var hasChanges by mutableStateOf(false)
        private set

    /**
     * Together, the user id and loading flag stop a second courier fetch for the same user while
     * one is in flight. The id is also compared when the response arrives, to discard answers for
     * a different user.
     */
    private var courierStateUserId = 0
    private var courierStateLoading = false
    /**
     * Holds "slug:<slug>" or "id:<cityId>" for the city whose documents were last requested. An
     * empty value forces the next render to fetch.
     */
    private var legalDocumentsKey = ""
    private var legalDocumentsLoading = false
    /**
     * Increases on every organizations request. A response is applied only if its id still equals
     * this value, so only the newest request wins.
     */
    private var organizationsRequestId = 0
    /**
     * The six permission fields mirror what the coordinator callbacks reported.
     * updateModerationInState copies them into the Authorized screen whenever any single callback
     * arrives.
     */
    private var canModerateDirectory = false
    private var canModerateCarpool = false
    private var canModerateCourier = false
    private var canModerateCommunity = false
    private var canCourierDispatch = false
    private var canModerateTopups = false

    /**
     * Shows the cached session at once so the screen is not empty, then replaces it with the
     * result of a network refresh.
     */
    init {
        renderAuthState(authRepository.cachedAuthState)
        refreshProfileInBackground()
    }

    /**
     * The loggedOut check runs when the block executes, not when it is posted. A response that was
     * already queued before logout is therefore still discarded.
     */
    private fun postSessionUpdate(block: () -> Unit) {
        mainHandler.post {
            if (!loggedOut) block()
        }
    }

    /**
     * After logout the balance socket stays stopped, even if the screen becomes visible again.
     */
    fun onStart() {
        if (loggedOut) return
        balanceController.onStart()
    }

    fun onStop() = balanceController.onStop()
    /**
     * Releases the balance controller when the ViewModel is destroyed. onStop only pauses it.
     */
    override fun onCleared() {
        balanceController.onDestroy()
        super.onCleared()
    }

    /**
     * Any edit clears the previous login error, so a stale message does not stay under a corrected
     * field.
     */
    fun onPhoneInput(value: TextFieldValue) {
        loginForm = loginForm.copy(phoneInput = normalizePhoneEdit(loginForm.phoneInput, value), errorMessage = null)
    }

    fun onPasswordInput(value: String) {
        loginForm = loginForm.copy(password = value, errorMessage = null)
    }

    /**
     * The phone digits are normalized before the attempt. "8 900 123 45 67" becomes "79001234567",
     * while a 9-digit input yields null and only sets the form error, with no network call.
     */
    fun onLoginClick() {
        val phone = normalizeGuestLoginPhoneDigits(loginForm.phoneInput.text)
        if (phone == null) {
            loginForm = loginForm.copy(errorMessage = "Введите корректный номер телефона (+7XXXXXXXXXX)")
            return
        }
        runLoginAttempt(phone = phone, password = loginForm.password, captchaId = null, captchaAnswer = null)
    }

    /**
     * Works only while the captcha sheet is open. The phone, password and captchaId come from that
     * sheet, not from the form, so edits made since the first attempt are ignored.
     */
    fun onLoginCaptchaAnswer(answer: String) {
        val captcha = bottomSheetState as? ProfileBottomSheetState.Captcha ?: return
        if (answer.isBlank()) return
        bottomSheetState = ProfileBottomSheetState.None
        runLoginAttempt(captcha.phoneDigits, captcha.password, captcha.captchaId, answer)
    }

    /**
     * Local state is cleared first and the guest screen is shown. Then the push token
     * unregistration starts without waiting for it, and navigation completes the logout. The
     * loggedOut guard makes a second tap do nothing.
     */
    fun onLogoutClick() {
        if (loggedOut) return
        loggedOut = true
        balanceController.onStop()
        bottomSheetState = ProfileBottomSheetState.None
        loginForm = LoginFormState()
        uiState = ProfileUiState(screen = ProfileScreenContent.Guest)
        hasChanges = true
        // Выход завершается сразу, не дожидаясь отмены регистрации push-токена.
        pushTokenRegistrar.unregisterForLogoutAsync { }
        LogoutNavigation.completeLogout(getApplication())
    }

    fun setGuestLoginPhone(phone: String) {
        loginForm = loginForm.copy(phoneInput = phoneInputValue(phone))
    }

    /**
     * The three edit sheets open only on the Authorized screen, and each receives the profile it
     * will prefill from. A tap on the guest screen does nothing.
     */
    fun onEditContactsClick() { (uiState.screen as? ProfileScreenContent.Authorized)?.let { bottomSheetState = ProfileBottomSheetState.Contacts(it.profile) } }
    fun onEditPassportClick() { (uiState.screen as? ProfileScreenContent.Authorized)?.let { bottomSheetState = ProfileBottomSheetState.Passport(it.profile) } }
    fun onEditAddressClick() { (uiState.screen as? ProfileScreenContent.Authorized)?.let { bottomSheetState = ProfileBottomSheetState.Address(it.profile) } }
    fun onEditDeliveryAddressClick() = Unit
    /**
     * Unlike the editors above, the password sheet opens without checking which screen is shown.
     */
    fun onChangePasswordClick() { bottomSheetState = ProfileBottomSheetState.Password }
    fun onDismissBottomSheet() { bottomSheetState = ProfileBottomSheetState.None }

    /**
     * The phone is reduced to "+" followed by its digits, and 10 to 15 digits are accepted. For
     * example, "8 (900) 123-45-67" gives "+89001234567", which has 11 digits. The email is trimmed
     * and lowercased before the simple regex check. Validation errors go to onError synchronously,
     * without setting isBusy.
     */
    fun saveContacts(phone: String, email: String, onError: (String) -> Unit) {
        val normalizedPhone = normalizePhone(phone)
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        when {
            normalizedPhone.filter { it.isDigit() }.length !in 10..15 -> onError("Введите корректный номер телефона")
            !normalizedEmail.matches(Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")) -> onError("Введите корректный email")
            else -> {
                setBusy(true)
                // On success the sheet closes and the profile is rendered from the repository
                // cache. On failure the sheet stays open, and the message, or "Ошибка сети", goes
                // to onError.
                thread {
                    val result = authRepository.updateContacts(phone = normalizedPhone, email = normalizedEmail)
                    postSessionUpdate {
                        setBusy(false)
                        if (!result.success) onError(result.errorMessage ?: "Ошибка сети") else {
                            hasChanges = true
                            bottomSheetState = ProfileBottomSheetState.None
                            renderAuthState(authRepository.cachedAuthState)
                        }
                    }
                }
            }
        }
    }

    /**
     * preserveExistingDetails is true when the picked address matches the saved one, ignoring
     * case, outer spaces and repeated whitespace. For example, " Lenina   1 " and "lenina 1" both
     * normalize to "lenina 1".
     */
    fun openDeliveryDetails(address: String, lat: Double, lng: Double) {
        val screen = uiState.screen as? ProfileScreenContent.Authorized ?: return
        fun normalize(value: String) = value.trim().lowercase(Locale.getDefault()).replace(Regex("\\s+"), " ")
        bottomSheetState = ProfileBottomSheetState.DeliveryAddress(
            profile = screen.profile,
            address = address,
            lat = lat,
            lng = lng,
            preserveExistingDetails = normalize(address) == normalize(screen.profile.deliveryAddress),
        )
    }

    /**
     * The checks run in this order: delivery detail errors, then a blank address, then
     * coordinates. Only the first failing check is reported.
     */
    fun saveDeliveryLocation(
        address: String,
        lat: Double?,
        lng: Double?,
        apartment: String,
        entrance: String,
        floor: String,
        intercom: String,
        comment: String,
        addressType: String,
        onError: (String) -> Unit,
    ) {
        // Only the first entry of the returned error map is shown, even when several fields are
        // invalid.
        val validationErrors = DeliveryDetails.errors(addressType, apartment, entrance, floor)
        if (validationErrors.isNotEmpty()) {
            onError(validationErrors.values.first())
            return
        }
        if (address.isBlank()) {
            onError("Укажите адрес доставки")
            return
        }
        // The coordinates must be both present or both absent. A lone latitude or longitude is
        // rejected.
        if ((lat == null) != (lng == null)) {
            onError("Не удалось определить координаты точки")
            return
        }
        setBusy(true)
        thread {
            // Free-text fields are trimmed and cut to fixed lengths before sending: 32 characters
            // for apartment, entrance and floor, 64 for intercom and 500 for the comment.
            val result = authRepository.updateDeliveryAddress(
                deliveryAddress = address.trim(),
                deliveryLat = lat,
                deliveryLng = lng,
                apartment = apartment.trim().take(32),
                entrance = entrance.trim().take(32),
                floor = floor.trim().take(32),
                intercom = intercom.trim().take(64),
                comment = comment.trim().take(500),
                addressType = addressType,
            )
            postSessionUpdate {
                setBusy(false)
                if (!result.success) onError(result.errorMessage ?: "Ошибка сети") else {
                    hasChanges = true
                    bottomSheetState = ProfileBottomSheetState.None
                    renderAuthState(authRepository.cachedAuthState)
                }
            }
        }
    }

    /**
     * Series and number keep only their digits, cut to 4 and 6, so "45 06" becomes "4506". The
     * code is reshaped by normalizePassportCode, and the checks run top to bottom with only the
     * first failure reported.
     */
    fun savePassport(series: String, number: String, issuer: String, issueDate: String, code: String, onError: (String) -> Unit) {
        val sDigits = series.digitsOnly().take(4); val nDigits = number.digitsOnly().take(6)
        val issuerClean = issuer.trim(); val issueDateClean = issueDate.trim(); val codeFormatted = normalizePassportCode(code)
        when {
            !Regex("^\\d{4}$").matches(sDigits) -> onError("Серия должна быть 4 цифры")
            !Regex("^\\d{6}$").matches(nDigits) -> onError("Номер должен быть 6 цифр")
            issuerClean.length < 5 -> onError("Введите орган выдачи (мин. 5 символов)")
            !Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(issueDateClean) -> onError("Дата в формате ГГГГ-ММ-ДД")
            // A plain string comparison is enough here. Both sides are fixed-width yyyy-MM-dd
            // strings, so "2030-01-01" > "2024-05-10" orders the same way as the dates.
            issueDateClean > todayIso() -> onError("Дата выдачи не может быть в будущем")
            !Regex("^\\d{3}-\\d{3}$").matches(codeFormatted) -> onError("Код подразделения в формате ХХХ-ХХХ")
            else -> {
                setBusy(true)
                thread { val result = authRepository.updatePassport(sDigits, nDigits, issuerClean, issueDateClean, codeFormatted); postSessionUpdate { setBusy(false); if (!result.success) onError(result.errorMessage ?: "Ошибка сети") else { hasChanges = true; bottomSheetState = ProfileBottomSheetState.None; renderAuthState(authRepository.cachedAuthState) } } }
            }
        }
    }

    /**
     * Region, city, street and house must be non-blank after trimming. The flat may be empty.
     */
    fun saveAddress(region: String, city: String, street: String, house: String, flat: String, onError: (String) -> Unit) {
        val r = region.trim(); val c = city.trim(); val s = street.trim(); val h = house.trim(); val f = flat.trim()
        when {
            r.isBlank() -> onError("Укажите регион"); c.isBlank() -> onError("Укажите город"); s.isBlank() -> onError("Укажите улицу"); h.isBlank() -> onError("Укажите дом")
            else -> { setBusy(true); thread { val result = authRepository.updateAddress(r, c, s, h, f); postSessionUpdate { setBusy(false); if (!result.success) onError(result.errorMessage ?: "Ошибка сети") else { hasChanges = true; bottomSheetState = ProfileBottomSheetState.None; renderAuthState(authRepository.cachedAuthState) } } } }
        }
    }

    /**
     * Blank current password is checked first, and the rest is left to PasswordRules. A successful
     * change only closes the sheet and shows a toast. It does not set hasChanges or re-render the
     * profile.
     */
    fun savePassword(current: String, new: String, confirm: String, onError: (String) -> Unit) {
        val err = if (current.isBlank()) "Введите текущий пароль" else PasswordRules.validateNewPassword(new, confirm)
        if (err != null) onError(err) else {
            setBusy(true)
            thread { val result = authRepository.changePassword(current, new); postSessionUpdate { setBusy(false); if (!result.success) onError(result.errorMessage ?: "Ошибка сети") else { bottomSheetState = ProfileBottomSheetState.None; showToast(getApplication(), "Пароль обновлён") } } }
        }
    }

    /**
     * Only JPEG, PNG and WebP types reported by the content resolver are accepted. The whole file
     * is read into memory before the size check, and an empty or unreadable stream aborts without
     * an upload.
     */
    fun onAvatarSelected(context: Context, uri: Uri) {
        val mime = context.contentResolver.getType(uri).orEmpty().lowercase(Locale.ROOT)
        if (mime !in setOf("image/jpeg", "image/jpg", "image/png", "image/webp")) {
            showToast(context, "Допустимые форматы: JPEG, PNG, WebP"); return
        }
        val data = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: byteArrayOf() }.getOrElse { showToast(context, "Не удалось прочитать файл"); return }
        if (data.isEmpty()) return
        // For example, a 6,000,000-byte file exceeds the 5,242,880-byte limit and is rejected with
        // a toast.
        if (data.size > MAX_AVATAR_BYTES) { showToast(context, "Файл слишком большой (макс. 5 МБ)"); return }
        setBusy(true)
        thread {
            val result = authRepository.uploadAvatar("avatar_upload", data, mime.ifBlank { "image/jpeg" })
            postSessionUpdate {
                setBusy(false)
                if (!result.success) showToast(context, result.errorMessage ?: "Ошибка загрузки") else {
                    hasChanges = true; renderAuthState(authRepository.cachedAuthState)
                }
            }
        }
    }

    /**
     * The confirmation sheet is closed before the request starts. Errors are shown as a toast
     * rather than in the sheet.
     */
    fun onDeleteAvatar(context: Context) {
        setBusy(true); bottomSheetState = ProfileBottomSheetState.None
        thread { val result = authRepository.deleteAvatar(); postSessionUpdate { setBusy(false); if (!result.success) showToast(context, result.errorMessage ?: "Ошибка удаления") else { hasChanges = true; renderAuthState(authRepository.cachedAuthState) } } }
    }

    /**
     * Tapping the avatar opens the delete confirmation rather than a picker.
     */
    fun onConfirmDeleteAvatar() { bottomSheetState = ProfileBottomSheetState.DeleteAvatar }
    fun onAvatarClick() = onConfirmDeleteAvatar()
    fun onDismissAvatarDelete() { bottomSheetState = ProfileBottomSheetState.None }
    fun onGuest(context: Context) = com.selnenix.vl.profile.components.welcomeUnlessLoggingOut(this, context)
    // Город выбирается на главном экране; поддержка (и удаление аккаунта через неё) открывается там же.
    fun onCityClick() = openMain(null)
    fun onSupportClick() = openMain("support")
    fun onDeleteAccountClick() = openMain("support")
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
     * from an activity. With CLEAR_TOP, an existing MainActivity is reused, and "nav_target" is
     * added only when a target is given.
     */
    private fun openMain(target: String?) = getApplication<Application>().startActivity(
        android.content.Intent(getApplication(), com.selnenix.vl.MainActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .apply { if (target != null) putExtra("nav_target", target) },
    )
    /**
     * Both toggles flip a flag only on the Authorized screen. renderAuthState carries the flags
     * over as long as the profile id stays the same.
     */
    fun toggleOrganizations() { (uiState.screen as? ProfileScreenContent.Authorized)?.let { s -> uiState = uiState.copy(screen = s.copy(organizationsExpanded = !s.organizationsExpanded)) } }
    fun toggleDocuments() { (uiState.screen as? ProfileScreenContent.Authorized)?.let { s -> uiState = uiState.copy(screen = s.copy(documentsExpanded = !s.documentsExpanded)) } }
    /**
     * isRefreshing is cleared in the same posted block that renders the refreshed state.
     */
    fun refresh() { uiState = uiState.copy(isRefreshing = true); refreshProfileInBackground() }
    /**
     * Forces a new organizations request, even if one is loading. The requestId check discards the
     * older response.
     */
    fun onOrganizationEditResult() { hasChanges = true; refreshOrganizations(force = true) }

    /**
     * The retrying refresh runs off the main thread. Its state replaces the screen only if no
     * logout happened in the meantime.
     */
    private fun refreshProfileInBackground() {
        thread { val state = authRepository.refreshProfileWithRetry(); postSessionUpdate { renderAuthState(state); uiState = uiState.copy(isRefreshing = false) } }
    }

    /**
     * A Guest state resets the courier tracking. An Authorized state rebuilds the screen, then
     * starts the four dependent refreshes, each of which skips itself if a matching request is
     * already running or done.
     */
    private fun renderAuthState(state: AuthState) {
        when (state) {
            AuthState.Guest -> { uiState = uiState.copy(screen = ProfileScreenContent.Guest); courierStateUserId = 0; courierStateLoading = false }
            is AuthState.Authorized -> {
                val profile = state.profile
                // Expanded flags, loaded lists and permissions carry over only when the profile id
                // matches. Switching users starts from empty values.
                val previous = (uiState.screen as? ProfileScreenContent.Authorized)?.takeIf { it.profile.id == profile.id }
                uiState = uiState.copy(screen = ProfileScreenContent.Authorized(
                    profile = profile,
                    displayName = buildDisplayName(profile),
                    organizationsExpanded = previous?.organizationsExpanded ?: false,
                    organizations = previous?.organizations ?: emptyList(),
                    organizationsLoading = previous?.organizationsLoading ?: false,
                    documentsExpanded = previous?.documentsExpanded ?: false,
                    courierProfile = previous?.courierProfile,
                    courierVerification = previous?.courierVerification,
                    courierLoading = previous?.courierLoading ?: false,
                    canModerateDirectory = previous?.canModerateDirectory ?: false,
                    canModerateCarpool = previous?.canModerateCarpool ?: false,
                    canModerateCourier = previous?.canModerateCourier ?: false,
                    canModerateCommunity = previous?.canModerateCommunity ?: false,
                    canCourierDispatch = previous?.canCourierDispatch ?: false,
                    canModerateTopups = previous?.canModerateTopups ?: false,
                    legalDocuments = previous?.legalDocuments ?: emptyList(),
                    legalDocumentsLoading = previous?.legalDocumentsLoading ?: false,
                    legalDocumentsError = previous?.legalDocumentsError,
                ))
                // For a new user, the dedupe keys are cleared, so the refreshes below always fetch
                // instead of reusing another user's state.
                if (previous == null) {
                    courierStateUserId = 0
                    courierStateLoading = false
                    legalDocumentsKey = ""
                    legalDocumentsLoading = false
                    canModerateDirectory = false
                    canModerateCarpool = false
                    canModerateCourier = false
                    canModerateCommunity = false
                    canCourierDispatch = false
                    canModerateTopups = false
                }
                // This runs on every Authorized render, including after each save. Each refresh
                // relies on its own guard to avoid repeat requests.
                refreshCourierState(profile)
                refreshModerationAccess(profile)
                refreshOrganizations()
                refreshLegalDocuments(profile)
            }
        }
    }

    /**
     * Five independent permission queries start together, and their callbacks can arrive in any
     * order. Each callback posts to the main thread, updates its own field and pushes all six
     * fields into the screen. Until a callback arrives, the screen keeps the values it already
     * showed.
     */
    private fun refreshModerationAccess(profile: com.selnenix.vl.auth.UserProfile) {
        // Права модерации сбрасываются и запрашиваются заново при каждом обновлении профиля.
        canModerateDirectory = false
        canModerateCarpool = false
        canModerateCourier = false
        canModerateCommunity = false
        canCourierDispatch = false
        canModerateTopups = false

        profileCoordinator.refreshTopupModerationAccess(profile) { canModerate ->
            postSessionUpdate {
                canModerateTopups = canModerate
                updateModerationInState()
            }
        }
        profileCoordinator.refreshDirectoryModerationAccess(profile) { canModerate ->
            postSessionUpdate {
                canModerateDirectory = canModerate
                updateModerationInState()
            }
        }
        profileCoordinator.refreshCarpoolModerationAccess(profile) { canModerate ->
            postSessionUpdate {
                canModerateCarpool = canModerate
                updateModerationInState()
            }
        }
        profileCoordinator.refreshCourierModerationAccess(profile) { canModerate, canDispatch ->
            postSessionUpdate {
                canModerateCourier = canModerate
                canCourierDispatch = canDispatch
                updateModerationInState()
            }
        }
        profileCoordinator.refreshCommunityModerationAccess(profile) { canModerate ->
            postSessionUpdate {
                canModerateCommunity = canModerate
                updateModerationInState()
            }
        }
    }

    /**
     * Does nothing if the screen is no longer Authorized, for example after logout or a switch to
     * guest.
     */
    private fun updateModerationInState() {
        val screen = uiState.screen as? ProfileScreenContent.Authorized ?: return
        uiState = uiState.copy(screen = screen.copy(
            canModerateDirectory = canModerateDirectory,
            canModerateCarpool = canModerateCarpool,
            canModerateCourier = canModerateCourier,
            canModerateCommunity = canModerateCommunity,
            canCourierDispatch = canCourierDispatch,
            canModerateTopups = canModerateTopups,
        ))
    }

    /**
     * The Long id is narrowed to Int. A missing or non-positive id clears the courier data and
     * makes no request.
     */
    private fun refreshCourierState(profile: com.selnenix.vl.auth.UserProfile) {
        val userId = (profile.id ?: 0L).toInt()
        if (userId <= 0) { (uiState.screen as? ProfileScreenContent.Authorized)?.let { uiState = uiState.copy(screen = it.copy(courierProfile = null, courierVerification = null, courierLoading = false)) }; return }
        // A request for the same user that is already in flight is not repeated. A different user
        // id replaces the tracked id, so the older response is ignored when it arrives.
        if (courierStateLoading && courierStateUserId == userId) return
        courierStateLoading = true; courierStateUserId = userId
        val current = uiState.screen as? ProfileScreenContent.Authorized ?: return
        uiState = uiState.copy(screen = current.copy(courierLoading = true))
        thread {
            // Both fetches share one runCatching, so if either throws, the profile and the
            // verification are both cleared.
            val loaded = runCatching { CourierMobileApi.fetchProfile(userId) to CourierMobileApi.fetchMyVerification(userId).request }
            postSessionUpdate { courierStateLoading = false; if (courierStateUserId != userId) return@postSessionUpdate; val screen = uiState.screen as? ProfileScreenContent.Authorized ?: return@postSessionUpdate; if (loaded.isSuccess) loaded.getOrThrow().let { (courierProfile, verification) -> uiState = uiState.copy(screen = screen.copy(courierProfile = courierProfile, courierVerification = verification, courierLoading = false)) } ; if (loaded.isFailure) uiState = uiState.copy(screen = screen.copy(courierProfile = null, courierVerification = null, courierLoading = false)) }
        }
    }

    /**
     * Organizations are loaded only when the profile allows them and has a positive id. Otherwise
     * the list is emptied.
     */
    private fun refreshOrganizations(force: Boolean = false) {
        val screen = uiState.screen as? ProfileScreenContent.Authorized ?: return; val profile = screen.profile
        if (!profile.allowOrganizations || (profile.id ?: 0L) <= 0L) { uiState = uiState.copy(screen = screen.copy(organizations = emptyList(), organizationsLoading = false)); return }
        if (screen.organizationsLoading && !force) return
        uiState = uiState.copy(screen = screen.copy(organizationsLoading = true))
        // For example, a normal refresh gets id 1 and a forced one gets id 2. When the id-1
        // response arrives later, it no longer matches and is dropped.
        val requestId = ++organizationsRequestId
        thread {
            val loaded = runCatching { authRepository.fetchUserOrganizations() }
            postSessionUpdate { if (requestId != organizationsRequestId) return@postSessionUpdate; val current = uiState.screen as? ProfileScreenContent.Authorized ?: return@postSessionUpdate; if (loaded.isSuccess) uiState = uiState.copy(screen = current.copy(organizations = loaded.getOrThrow(), organizationsLoading = false)); if (loaded.isFailure) uiState = uiState.copy(screen = current.copy(organizations = emptyList(), organizationsLoading = false)) }
        }
    }

    /**
     * The key prefers the city slug. A slug "msk" gives "slug:msk", while a blank slug with cityId
     * 5 gives "id:5".
     */
    private fun refreshLegalDocuments(profile: com.selnenix.vl.auth.UserProfile, force: Boolean = false) {
        val slug = profile.serviceCitySlug.trim(); val cityId = profile.serviceCityId
        val key = if (slug.isNotBlank()) "slug:$slug" else "id:$cityId"
        // Документы загружаются только для авторизованного профиля.
        if (legalDocumentsLoading && !force) return
        // Repeated renders for the same city do not refetch. Only force or a changed key triggers
        // a new request; a failed load clears the key, so the next render tries again.
        if (!force && legalDocumentsKey == key) return
        legalDocumentsKey = key; legalDocumentsLoading = true
        val current = uiState.screen as? ProfileScreenContent.Authorized ?: return
        uiState = uiState.copy(screen = current.copy(legalDocumentsLoading = true, legalDocumentsError = null))
        thread {
            val result = runCatching { LegalDocumentsApi.fetchDocuments(serviceCitySlug = slug, serviceCityId = cityId) }
            postSessionUpdate {
                // The loading flag is cleared before the screen check, so a logout or screen
                // change during the request does not leave it stuck.
                legalDocumentsLoading = false; if (result.isFailure) legalDocumentsKey = ""; val screen = uiState.screen as? ProfileScreenContent.Authorized ?: return@postSessionUpdate
                // Only documents that have a published version are kept for display.
                result.onSuccess { documents -> uiState = uiState.copy(screen = screen.copy(legalDocuments = documents.documents.filter { it.hasPublishedVersion }, legalDocumentsLoading = false, legalDocumentsError = null)) }
                result.onFailure { error -> uiState = uiState.copy(screen = screen.copy(legalDocuments = emptyList(), legalDocumentsLoading = false, legalDocumentsError = error.message ?: "\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u00b7\u0420\u00b0\u0420\u0456\u0421\u0402\u0421\u0453\u0420\u00b7\u0420\u0451\u0421\u201a\u0421\u040a \u0420\u0491\u0420\u0455\u0420\u0454\u0421\u0453\u0420\u0458\u0420\u00b5\u0420\u0405\u0421\u201a\u0421\u2039")) }
            }
        }
    }

    /**
     * A Guest state from the balance socket stops the controller and shows the guest screen. An
     * Authorized state replaces the profile only when the token balance or the recent operations
     * differ, so other profile fields are not overwritten by this path.
     */
    private fun handleBalanceRefreshState(state: AuthState) {
        when (state) {
            AuthState.Guest -> { balanceController.onStop(); renderAuthState(AuthState.Guest) }
            is AuthState.Authorized -> {
                val screen = uiState.screen as? ProfileScreenContent.Authorized ?: return
                val newProfile = state.profile
                if (screen.profile.tokens != newProfile.tokens || screen.profile.recentTokenOperations != newProfile.recentTokenOperations) uiState = uiState.copy(screen = screen.copy(profile = newProfile, displayName = buildDisplayName(newProfile)))
            }
        }
    }

    /**
     * The returned state is rendered whether or not the login succeeded. A captcha response opens
     * the captcha sheet with the phone and password for the retry. Any other failure shows its
     * message under the form.
     */
    private fun runLoginAttempt(phone: String, password: String, captchaId: String?, captchaAnswer: String?) {
        setBusy(true); loginForm = loginForm.copy(errorMessage = null)
        thread {
            val result = authRepository.login(phone, password, captchaId, captchaAnswer)
            postSessionUpdate {
                setBusy(false); renderAuthState(result.state)
                if (!result.isSuccess) {
                    val c = result.captcha
                    // Only a successful login starts the balance controller, registers the push
                    // token and sets hasChanges.
                    if (c != null) bottomSheetState = ProfileBottomSheetState.Captcha(phone, password, c.captchaId, c.prompt, c.message, c.expiresInSec) else loginForm = loginForm.copy(errorMessage = result.errorMessage ?: "Ошибка входа")
                } else { balanceController.onLoginSuccess(); pushTokenRegistrar.registerCurrentTokenAsync("profile_login_success"); hasChanges = true }
            }
        }
    }

    /**
     * A single flag is shared by every operation in this class.
     */
    private fun setBusy(busy: Boolean) { uiState = uiState.copy(isBusy = busy) }
    /**
     * The name falls back in order: full name, then trimmed phone, then trimmed email, then
     * "Пользователь".
     */
    private fun buildDisplayName(profile: com.selnenix.vl.auth.UserProfile) = profile.fullName.ifBlank { profile.phone.trim().ifBlank { profile.email.trim() }.ifBlank { "Пользователь" } }
    private fun String.digitsOnly() = filter { it.isDigit() }
    /**
     * Accepts 10 digits, which get a leading 7, or 11 digits starting with 7 or 8, where the first
     * digit becomes 7. "9001234567" and "89001234567" both give "79001234567". Any other length
     * returns null.
     */
    private fun normalizeGuestLoginPhoneDigits(raw: String): String? {
        val d = raw.digitsOnly(); if (d.isBlank()) return null
        val n = when { d.length == 11 && (d.startsWith("7") || d.startsWith("8")) -> "7" + d.drop(1); d.length == 10 -> "7$d"; else -> return null }
        return n.takeIf { it.length == 11 && it.startsWith("7") }
    }
    /**
     * Keeps only digits and prefixes "+". Input without digits gives an empty string.
     */
    private fun normalizePhone(raw: String): String { val digits = raw.digitsOnly(); return if (digits.isBlank()) "" else "+$digits" }
    /**
     * The code is cut to 6 digits with a dash inserted after the third. "7700012" becomes
     * "770-001", while "77" stays "77" and then fails the savePassport regex.
     */
    private fun normalizePassportCode(raw: String): String { val digits = raw.digitsOnly().take(6); return if (digits.length <= 3) digits else "${digits.substring(0, 3)}-${digits.substring(3)}" }
    /**
     * Uses the device's default time zone, so the boundary for "future" follows local midnight.
     */
    private fun todayIso(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    companion object {
        private const val API_BASE = "https://backend.example"
        // 5 MiB, which is 5,242,880 bytes.
        private const val MAX_AVATAR_BYTES = 5 * 1024 * 1024
        // Posting to the main looper lets background threads call this directly.
        private fun showToast(context: Context, message: String) { Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() } }
        // An https base becomes a wss address, and any other base becomes ws. The scheme is
        // stripped before the new one is prepended, and "/ws?role=user" is appended.
        private val WS_USER_URL = (if (API_BASE.startsWith("https://")) "wss://" else "ws://") + API_BASE.removePrefix("https://").removePrefix("http://") + "/ws?role=user"
    }
}
