/*
 * Shows one onboarding step chosen by the "next" field of the onboarding JSON in the UI state. The
 * "location" step asks for location permission and fetches a device fix. The "profile" step
 * collects the name fields and one consent per legal document. The "secure_login" and "authorize"
 * steps hand off through callbacks, and any other value offers only a restart. Values come in
 * through AuthAccessUiState and leave through the callbacks, while location progress, location
 * errors and consent choices stay in local Compose state. The locate helper starts a coroutine
 * that waits, for up to 25 seconds, for the first fix from currentRegistrationLocation.
 */
package com.selnenix.vl.accountaccess

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.selnenix.vl.LegalDocumentActivity
import com.selnenix.vl.LegalDocumentsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Stateless about names and session data: every edit goes back out through onLast, onFirst,
 * onPatronymic, onLocation and onFinish, and the screen redraws from the next state it receives.
 */
@Composable
fun RegistrationForm(
    state: AccountAccessUiState,
    onLast: (String) -> Unit,
    onFirst: (String) -> Unit,
    onPatronymic: (String) -> Unit,
    onLocation: (Location) -> Unit,
    onFinish: (List<Int>, Boolean) -> Unit,
    onSecureLogin: () -> Unit,
    onRestart: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds only location failures. It is shown only when state.errorMessage is null, so a state
    // error hides it.
    val locationError = remember { mutableStateOf<String?>(null) }
    val locating = remember { mutableStateOf(false) }
    val onboarding = state.onboarding
    // With no onboarding object, next is empty, so the title and the step switch fall through to
    // their else branches.
    val next = onboarding?.optString("next").orEmpty()
    val legal = onboarding?.optJSONObject("legal")
    val items = legal?.optJSONArray("items")
    // Missing items give an empty range, and entries that are not JSON objects are dropped by
    // mapNotNull.
    val documents = (0 until (items?.length() ?: 0)).mapNotNull { items?.optJSONObject(it) }
    // A city id of 0 means no confirmed city. It hides the city message and disables the in-screen
    // document buttons.
    val serviceCityId = onboarding?.optInt("service_city_id", 0) ?: 0
    // Consent choices are reset whenever the session, city or document versions change.
    val consentKey = state.verificationSessionId + ":" + serviceCityId +
        ":" + documents.joinToString(",") { it.optInt("version_id").toString() }
    // Keys like "s1:5:10,11" (session s1, city 5, versions 10 and 11) give fresh, unchecked state
    // when any part changes. IntArray is used because rememberSaveable's default saver can store
    // it in a Bundle.
    val acceptedVersions = rememberSaveable(consentKey) { mutableStateOf(intArrayOf()) }
    val adsEnabled = rememberSaveable(consentKey) { mutableStateOf(false) }
    // Counts coarse access alone as a grant, so locating goes ahead even if the user declines
    // precise location.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        val granted = permissions[android.Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            permissions[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (granted) {
            locate(scope, onLocation, locating, locationError, context)
        } else {
            locationError.value = "Без геолокации нужна ручная проверка регистрации через поддержку."
        }
    }
    // Only "location" changes the subtitle, icon and eyebrow. "secure_login" changes only the
    // title.
    AuthScreen(
        title = when (next) {
            "location" -> "Ваш сервисный город"
            "secure_login" -> "Вход в КУПОЛ"
            else -> "Давайте познакомимся!"
        },
        subtitle = if (next == "location") "Найдём доступные услуги рядом с вами." else "Проверьте данные и завершите настройку аккаунта.",
        icon = if (next == "location") Icons.Outlined.LocationOn else Icons.Outlined.PersonOutline,
        modifier = Modifier.testTag("registration-screen"),
        eyebrow = if (next == "location") "ОПРЕДЕЛЕНИЕ ГОРОДА" else "ВАШ ПРОФИЛЬ",
        onSignOut = onBack,
    ) {
        // Covers both the external busy flag and the local locating flag, because locate runs
        // outside the state holder.
        if (state.isBusy || locating.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        (state.errorMessage ?: locationError.value)?.let { AuthMessage(it, Modifier.testTag("registration-error"), true) }
        when (next) {
            "location" -> AuthCard {
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f),
                ) {
                    Row(
                        Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.LocationOn, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Text("Сервисный город", style = MaterialTheme.typography.titleSmall)
                    }
                }
                Text(
                    "Геолокация нужна, чтобы определить сервисный город и доступные услуги. Она не меняет ваш адрес доставки.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                AuthPrimaryButton(
                    if (locating.value) "Ищем ваш город…" else "Определить город",
                    {
                        // Permission is requested only when neither fine nor coarse location is
                        // granted. If either is already granted, locate runs directly.
                        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        ) {
                            permissionLauncher.launch(
                                arrayOf(
                                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        } else {
                            locate(scope, onLocation, locating, locationError, context)
                        }
                    },
                    !locating.value && !state.isBusy,
                    locating.value || state.isBusy,
                    Modifier.testTag("registration-locate"),
                )
                // Lets the user reload the onboarding data, for example after a city was assigned
                // elsewhere. It is disabled while a request is busy.
                TextButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), enabled = !state.isBusy) { Text("Обновить") }
            }

            "profile" -> {
                // optString returns the text "null" for a JSON null, so both that and blank names
                // fall back to the generic confirmation text.
                if (serviceCityId > 0) {
                    val cityName = onboarding?.optString("service_city_name")?.takeIf { it.isNotBlank() && it != "null" }
                    AuthMessage(cityName?.let { "Ваш сервисный город: $it" } ?: "Сервисный город подтверждён. Проверьте ваши данные.")
                }
                AuthCard {
                    Text("Личные данные", style = MaterialTheme.typography.titleLarge)
                    RegistrationNameField(state.lastName, onLast, "Фамилия")
                    RegistrationNameField(state.firstName, onFirst, "Имя")
                    // Passing true makes the patronymic field end the IME chain with Done instead
                    // of Next.
                    RegistrationNameField(state.patronymic, onPatronymic, "Отчество", true)
                    Text("Отчество заполнять необязательно.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                AuthCard {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.FactCheck, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Text("Согласия и документы", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    }
                    Text(
                        "Каждое подтверждение — отдельно. Документы открываются внутри приложения.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A missing or false "ready" flag shows the warning. The same check also keeps
                    // the finish button disabled.
                    if (legal?.optBoolean("ready") != true) {
                        AuthMessage("Документы города ещё не опубликованы. Обратитесь в поддержку.", Modifier, true)
                    }
                    for (document in documents) {
                        val versionId = document.optInt("version_id")
                        Row(Modifier.fillMaxWidth()) {
                            // Toggling goes through a Set so a version id is never stored twice.
                            // For example, [10] checked on 11 gives [10, 11], and then unchecking
                            // 10 gives [11].
                            Checkbox(
                                checked = versionId in acceptedVersions.value,
                                onCheckedChange = { checked ->
                                    acceptedVersions.value = (
                                        if (checked) acceptedVersions.value.toSet() + versionId
                                        else acceptedVersions.value.toSet() - versionId
                                        ).toIntArray()
                                },
                                modifier = Modifier.testTag("registration-consent-$versionId"),
                            )
                            // Opens the exact version the checkbox refers to, using the document's
                            // type, title, city and version number from the same JSON entry.
                            TextButton(
                                onClick = {
                                    context.startActivity(
                                        LegalDocumentActivity.newIntent(
                                            context,
                                            document.optString("type"),
                                            document.optString("title"),
                                            serviceCityId,
                                            "",
                                            versionId,
                                            document.optInt("version_number"),
                                        ),
                                    )
                                },
                                modifier = Modifier.weight(1f).testTag("registration-document-$versionId"),
                                enabled = serviceCityId > 0,
                                shape = MaterialTheme.shapes.medium,
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                            ) {
                                Column(Modifier.fillMaxWidth()) {
                                    // Documents with action "acknowledged" read as
                                    // read-and-understood. Every other action reads as acceptance.
                                    Text(
                                        (if (document.optString("action") == "acknowledged") "Ознакомлен(а): " else "Принимаю: ") +
                                            document.optString("title"),
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    Text(
                                        "Версия " + document.optInt("version_number"),
                                        Modifier.padding(top = 4.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                    // Advertising consent is kept apart from document consents: it is not required
                    // for finishing and is sent as a separate flag.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Row(Modifier.fillMaxWidth()) {
                        Checkbox(
                            checked = adsEnabled.value,
                            onCheckedChange = { adsEnabled.value = it },
                            modifier = Modifier.testTag("registration-advertising"),
                        )
                        Column(Modifier.weight(1f).padding(top = 10.dp)) {
                            Text("Новости и предложения", style = MaterialTheme.typography.titleSmall)
                            Text(
                                "Согласен(на) получать рекламные сообщения (необязательно)",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    TextButton(onClick = onRefresh, enabled = !state.isBusy) { Text("Обновить") }
                }
                // Finishing needs no busy request, non-blank first and last names, ready documents
                // and every listed version checked. The patronymic is optional. With zero
                // documents, all() is true, so only the ready flag guards that case.
                AuthPrimaryButton(
                    "Продолжить",
                    { onFinish(acceptedVersions.value.toList(), adsEnabled.value) },
                    !state.isBusy && state.firstName.isNotBlank() && state.lastName.isNotBlank() &&
                        legal?.optBoolean("ready") == true && documents.all { it.optInt("version_id") in acceptedVersions.value },
                    state.isBusy,
                    Modifier.testTag("registration-finish"),
                )
            }

            "secure_login" -> AuthCard {
                // This step only forwards to onSecureLogin and collects nothing.
                AuthMessage("Для аккаунта с дополнительными правами используйте вход с паролем. Дополнительные проверки сохраняются.")
                AuthPrimaryButton("Продолжить защищённый вход", onSecureLogin)
            }
            "authorize" -> AuthPrimaryButton("Продолжить", { onFinish(emptyList(), false) }, !state.isBusy, state.isBusy)
            else -> TextButton(onClick = onRestart, enabled = !state.isBusy) { Text("Начать заново") }
        }
        // Shown below every step. The documents list opens even when serviceCityId is 0, and
        // restarting is blocked only while busy.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton({ context.startActivity(LegalDocumentsActivity.newIntent(context, serviceCityId)) }, Modifier.weight(1f)) { Text("Документы") }
            TextButton(onRestart, Modifier.weight(1f), enabled = !state.isBusy) { Text("Начать заново") }
        }
    }
}

/**
 * Capitalises each word. Next moves focus to the field below, and Done, used for the last field,
 * closes the keyboard by clearing focus.
 */
@Composable
private fun RegistrationNameField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    last: Boolean = false,
) {
    // Read at composition so the keyboard action lambdas use the focus manager of this field's
    // composition.
    val focusManager = LocalFocusManager.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(
            onDone = { focusManager.clearFocus() },
            onNext = { focusManager.moveFocus(FocusDirection.Down) },
        ),
        singleLine = true,
        shape = MaterialTheme.shapes.large,
    )
}

/**
 * Turns on the progress flag and clears any old error before waiting. Whatever the outcome, it
 * always turns the flag off again, so the locate button becomes usable after a success or a
 * failure.
 */
private fun locate(
    scope: kotlinx.coroutines.CoroutineScope,
    onLocation: (Location) -> Unit,
    locating: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    context: Context,
) {
    scope.launch {
        locating.value = true
        error.value = null
        // runCatching turns any failure into one message. This covers the timeout, no enabled
        // provider and errors from the location manager.
        runCatching {
            // withTimeout cancels the suspended lookup after 25 000 ms. That cancellation removes
            // the listener through invokeOnCancellation and fails with a timeout exception.
            withTimeout(25_000) { context.currentRegistrationLocation() }
        }.onSuccess(onLocation).onFailure {
            error.value = "Не удалось получить точные координаты. Проверьте GPS, повторите попытку или обратитесь в поддержку."
        }
        locating.value = false
    }
}

/**
 * Suspends until the first fix from any enabled GPS or network provider. Callbacks arrive on the
 * main looper, and the listener is removed on success, on failure or on cancellation.
 */
internal suspend fun Context.currentRegistrationLocation(): Location = suspendCancellableCoroutine { continuation ->
    val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // One listener is shared by all providers, so the first provider to report ends the wait for
    // all of them.
    val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // removeUpdates drops the listener from every provider at once. The isActive check
            // stops a second resume when both providers report close together.
            manager.removeUpdates(this)
            if (continuation.isActive) continuation.resume(location)
        }

        // Needed only to satisfy the older LocationListener interface. Status changes do not
        // affect the result.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }
    // Cancellation can happen on any thread, so removal is posted to the main looper where the
    // updates were registered.
    continuation.invokeOnCancellation {
        Handler(Looper.getMainLooper()).post { manager.removeUpdates(listener) }
    }
    try {
        // Disabled providers are skipped. If both are off, error() throws an
        // IllegalStateException, which the catch below turns into a failed resume.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
        if (providers.isEmpty()) error("GPS disabled")
        // Asks for updates every 1 000 ms with no minimum distance, so any fix qualifies. Only the
        // first one is used.
        providers.forEach { provider ->
            manager.requestLocationUpdates(provider, 1_000L, 0f, listener, Looper.getMainLooper())
        }
    } catch (e: Exception) {
        // Handles, for example, a SecurityException if permission was revoked between the check
        // and the request. Any listener already registered is removed before the coroutine fails.
        manager.removeUpdates(listener)
        if (continuation.isActive) continuation.resumeWithException(e)
    }
}
