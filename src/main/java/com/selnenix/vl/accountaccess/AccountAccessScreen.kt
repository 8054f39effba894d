package com.selnenix.vl.accountaccess

import android.location.Location
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.PhonelinkLock
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The older sign-in screen of AccountAccessActivity, one step of uiState at a time: phone, code or
 * incoming-call confirmation, then profile with password, password only, or server onboarding
 * (RegistrationForm). Events open the dialer or hand the confirmed phone back.
 */
@Composable
internal fun AccountAccessScreen(
    uiState: AccountAccessUiState,
    events: Channel<AccountAccessEvent>,
    onPhoneInput: (TextFieldValue) -> Unit,
    onCodeInput: (String) -> Unit,
    onLastNameInput: (String) -> Unit,
    onFirstNameInput: (String) -> Unit,
    onPatronymicInput: (String) -> Unit,
    onProfilePasswordInput: (String) -> Unit,
    onProfilePasswordConfirmInput: (String) -> Unit,
    onPasswordInput: (String) -> Unit,
    onPasswordConfirmInput: (String) -> Unit,
    onPhoneContinueClick: () -> Unit,
    onCodeConfirmClick: () -> Unit,
    onProfileCompleteClick: () -> Unit,
    onPasswordCompleteClick: () -> Unit,
    onBackToHome: () -> Unit,
    onAuthPrefill: (String) -> Unit,
    onDialClick: () -> Unit,
    onCheckCallNowClick: () -> Unit,
    onRestartClick: () -> Unit,
    onOpenDialer: (String) -> Unit,
    onOnboardingFinish: (List<Int>, Boolean) -> Unit,
    onProfileLaunch: () -> Unit,
    onOnboardingLocation: (Location) -> Unit,
    onPrepareOnboarding: () -> Unit,
) {
    LaunchedEffect(events) { events.receiveAsFlow().collect(AccountAccessEventCollector(onAuthPrefill, onOpenDialer)) }
    val s = uiState
    if (s.step == AccountAccessStep.ONBOARDING) {
        // A secure account signs in with its password on the profile screen.
        RegistrationForm(s, onLastNameInput, onFirstNameInput, onPatronymicInput, onOnboardingLocation, onOnboardingFinish, onProfileLaunch, onRestartClick, onBackToHome, onPrepareOnboarding)
        return
    }
    AuthScreen(
        title = when (s.step) {
            AccountAccessStep.PHONE -> "Вход по номеру телефона"
            AccountAccessStep.PROFILE -> "Создание аккаунта"
            AccountAccessStep.PASSWORD -> "Новый пароль"
            else -> "Подтвердите номер"
        },
        subtitle = when (s.step) {
            AccountAccessStep.PHONE -> "Введите номер, чтобы войти или создать аккаунт."
            AccountAccessStep.CODE -> "Введите последние 4 цифры номера входящего звонка."
            AccountAccessStep.CALL -> "Позвоните с вашего номера на номер ниже. Мы проверим звонок автоматически."
            AccountAccessStep.PROFILE -> "Укажите имя и пароль для входа."
            else -> "Установите пароль для входа в аккаунт."
        },
        icon = when (s.step) {
            AccountAccessStep.PROFILE -> Icons.Outlined.PersonOutline
            AccountAccessStep.PASSWORD -> Icons.Outlined.Lock
            else -> Icons.Outlined.PhonelinkLock
        },
        modifier = Modifier.testTag("account-access-screen"),
        eyebrow = "ДОСТУП К АККАУНТУ",
        onBack = onBackToHome,
    ) {
        if (s.isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        s.errorMessage?.let { AuthMessage(it, Modifier.testTag("account-access-error"), true) }
        if (s.step != AccountAccessStep.PHONE) AuthPhoneCard(s.enteredPhoneDisplay, !s.isBusy, onRestartClick)
        AuthCard {
            when (s.step) {
                AccountAccessStep.PHONE -> {
                    OutlinedTextField(
                        value = s.phoneInput,
                        onValueChange = onPhoneInput,
                        modifier = Modifier.fillMaxWidth().testTag("account-access-phone"),
                        enabled = !s.isBusy,
                        label = { Text("Номер телефона") },
                        singleLine = true,
                        shape = MaterialTheme.shapes.large,
                        visualTransformation = PhoneNumberVisualTransformation,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { onPhoneContinueClick() }),
                    )
                    AuthPrimaryButton("Продолжить", onPhoneContinueClick, !s.isBusy, s.isBusy)
                }
                AccountAccessStep.CODE -> {
                    VerificationCodeField(s.code, onCodeInput, !s.isBusy, onCodeConfirmClick)
                    AuthPrimaryButton("Подтвердить номер", onCodeConfirmClick, !s.isBusy, s.isBusy)
                }
                AccountAccessStep.CALL -> {
                    Text(AccountAccessRules.formatCallPhone(s.callPhone), style = MaterialTheme.typography.titleLarge)
                    s.statusMessage?.let { AuthMessage(it) }
                    if (s.callExpired) {
                        AuthMessage("Время подтверждения истекло. Начните заново.", isError = true)
                        AuthPrimaryButton("Начать заново", onRestartClick)
                    } else {
                        AuthPrimaryButton("Позвонить", onDialClick, s.callPhone.isNotBlank())
                        OutlinedButton(onCheckCallNowClick, Modifier.fillMaxWidth(), enabled = !s.checkingCall) { Text("Я позвонил — проверить") }
                    }
                }
                AccountAccessStep.PROFILE -> {
                    NameField(s.lastName, onLastNameInput, "Фамилия")
                    NameField(s.firstName, onFirstNameInput, "Имя")
                    NameField(s.patronymic, onPatronymicInput, "Отчество")
                    AuthPasswordField(s.password, onProfilePasswordInput, !s.isBusy, {}, label = "Пароль")
                    AuthPasswordField(s.passwordConfirm, onProfilePasswordConfirmInput, !s.isBusy, onProfileCompleteClick, label = "Повторите пароль")
                    AuthPrimaryButton("Создать аккаунт", onProfileCompleteClick, !s.isBusy, s.isBusy)
                }
                else -> {
                    AuthPasswordField(s.password, onPasswordInput, !s.isBusy, {}, label = "Новый пароль")
                    AuthPasswordField(s.passwordConfirm, onPasswordConfirmInput, !s.isBusy, onPasswordCompleteClick, label = "Повторите пароль")
                    AuthPrimaryButton("Сохранить пароль", onPasswordCompleteClick, !s.isBusy, s.isBusy)
                }
            }
        }
    }
}

@Composable
private fun NameField(value: String, onChange: (String) -> Unit, label: String) = OutlinedTextField(
    value = value,
    onValueChange = onChange,
    modifier = Modifier.fillMaxWidth(),
    label = { Text(label) },
    singleLine = true,
    shape = MaterialTheme.shapes.large,
)
