/*
 * Builds two sign-in screens: a welcome screen that collects a phone number and a connection-error
 * screen with a retry button. The phone value is owned by the caller, and each edit goes through
 * normalizePhoneEdit before being sent back through onPhoneChange. Once the text is exactly 10
 * characters, either the Done key or the continue button passes "7" plus that text to onContinue.
 * A MAX login button appears only while a remote config fetch reports Android login as enabled,
 * and that check runs again each time the screen's lifecycle reaches ON_START.
 */
package com.selnenix.vl.accountaccess

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selnenix.vl.LegalDocumentsActivity
import com.selnenix.vl.maxcustomer.MaxCustomerApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * requestPhoneFocus is a one-shot signal: the caller sets it true, the screen focuses the field
 * and then calls onPhoneFocusRequested so the caller can reset the flag.
 */
@Composable
fun WelcomeScreen(
    phone: TextFieldValue,
    onPhoneChange: (TextFieldValue) -> Unit,
    requestPhoneFocus: Boolean = false,
    onPhoneFocusRequested: () -> Unit = {},
    onMaxLogin: () -> Unit = {},
    onContinue: (String) -> Unit
) {
    val context = LocalContext.current
    // Starts false, so the MAX button stays hidden until a fetch succeeds with the flag set.
    var maxAvailable by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val refreshScope = rememberCoroutineScope()
    // Re-check MAX login availability each time the screen is started.
    DisposableEffect(lifecycleOwner) {
        fun refresh() {
            refreshScope.launch {
                val available = withContext(Dispatchers.IO) {
                    // A thrown exception, a null config and a flag that is not true all give
                    // false. The network call runs on the IO dispatcher so it does not block the
                    // UI thread.
                    runCatching { MaxCustomerApi.fetchConfig()?.androidLoginEnabled == true }.getOrDefault(false)
                }
                // This assignment runs after withContext returns, so it is back in refreshScope's
                // context, and writing it recomposes the screen.
                maxAvailable = available
            }
        }

        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) refresh()
        // Removing the observer on dispose keeps a discarded screen from refreshing. Because the
        // effect is keyed on lifecycleOwner, a new owner gets a fresh observer.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val phoneFocusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on the flag, so the effect runs when the flag changes and acts only when it is true.
    // Because the caller clears the flag through the callback, a later true triggers focus again.
    LaunchedEffect(requestPhoneFocus) {
        if (requestPhoneFocus) {
            phoneFocusRequester.requestFocus()
            // The keyboard controller can be null, in which case only focus is requested.
            keyboard?.show()
            onPhoneFocusRequested()
        }
    }

    AuthScreen(
        title = "Добро пожаловать!",
        description = "Городские сервисы, доставка и полезные услуги рядом с вами.",
        icon = Icons.Outlined.GridView,
        modifier = Modifier.testTag("welcome-screen"),
        eyebrow = "ВАШ ГОРОД. ВАШ КУПОЛ."
    ) {
        AuthCard {
            Text("Начнём с номера телефона", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = phone,
                onValueChange = { newValue ->
                    onPhoneChange(normalizePhoneEdit(phone, newValue))
                },
                label = { Text("Номер телефона") },
                singleLine = true,
                shape = MaterialTheme.shapes.large,
                visualTransformation = PhoneNumberVisualTransformation,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (phone.text.length == 10) onContinue("7${phone.text}")
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(phoneFocusRequester)
                    .testTag("welcome-phone")
            )
            AuthPrimaryButton(
                "Продолжить",
                { onContinue("7${phone.text}") },
                enabled = phone.text.length == 10,
                modifier = Modifier.testTag("welcome-continue")
            )
            if (maxAvailable) {
                OutlinedButton(
                    onClick = onMaxLogin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("welcome-max-login")
                ) {
                    Text("Войти через MAX")
                }
            }
            Text("Подтвердите номер, чтобы войти или создать аккаунт.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        OutlinedCard(
            onClick = remember(context) {
                { context.startActivity(LegalDocumentsActivity.newIntent(context)) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("welcome-legal"),
            shape = MaterialTheme.shapes.extraLarge
        ) {
            Text(
                "Используя приложение, вы принимаете условия «Пользовательского соглашения» и соглашаетесь с «Политикой конфиденциальности». Нажмите, чтобы открыть полные тексты."
            )
        }
    }
}

/**
 * noConnection switches both the title and the message between the offline case and the
 * service-unavailable case. Retrying is left entirely to the onRetry callback.
 */
@Composable
fun ConnectionScreen(noConnection: Boolean, onRetry: () -> Unit) {
    AuthScreen(
        title = if (noConnection) "Нет подключения к интернету" else "Сервис временно недоступен",
        description = "Ваши данные сохранены. Продолжим, когда связь восстановится.",
        icon = Icons.Outlined.CloudOff,
        modifier = Modifier.testTag("connection-screen")
    ) {
        AuthCard {
            AuthMessage(
                if (noConnection) "Проверьте Wi-Fi или мобильную сеть. КУПОЛ автоматически продолжит работу после восстановления связи."
                else "Не удалось загрузить профиль и доступные сервисы. Повторите подключение."
            )
            AuthPrimaryButton("Повторить подключение", onRetry)
        }
    }
}
