/*
 * Draws the phone-confirmation onboarding flow as one composable that reads the view model's state
 * and picks what to show from the current stage. The registration stage hands off to a separate
 * registration form, wrapped in a saveable state scope keyed by the session id. Every other stage
 * shares one auth screen; its title, subtitle, icon and card content come from the stage and the
 * verification method. User actions call back into the view model, and leaving the flow goes
 * through onEditPhone, onDial and onFinished. System back and the on-screen back both ask the view
 * model to step back to confirmation first, and fall through to editing the phone only when
 * nothing is running and that step returns false.
 */
package com.selnenix.vl.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PhonelinkLock
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.selnenix.vl.accountaccess.AccountAccessRules
import com.selnenix.vl.accountaccess.AccountAccessUiState
import com.selnenix.vl.accountaccess.AuthCard
import com.selnenix.vl.accountaccess.AuthMessage
import com.selnenix.vl.accountaccess.AuthPasswordField
import com.selnenix.vl.accountaccess.AuthPhoneCard
import com.selnenix.vl.accountaccess.AuthPrimaryButton
import com.selnenix.vl.accountaccess.AuthScreen
import com.selnenix.vl.accountaccess.RegistrationForm
import com.selnenix.vl.accountaccess.VerificationCodeField

@Composable
fun OnboardingScreen(
    vm: OnboardingViewModel,
    onEditPhone: () -> Unit,
    onDial: (String) -> Unit,
    onFinished: () -> Unit,
) {
    // Every branch below reads from this one snapshot, so the screen never mixes fields from two
    // different states within a single composition.
    val s = vm.state
    val stateHolder = rememberSaveableStateHolder()
    BackHandler {
        // While busy, a back press is consumed and ignored. Otherwise backToConfirmation gets the
        // first chance, and onEditPhone runs only when it returns false. The same rule is repeated
        // for both onBack callbacks below.
        if (!s.busy && !vm.backToConfirmation()) onEditPhone()
    }
    // Keyed on the stage, so onFinished fires once each time the stage changes to DONE rather than
    // on every recomposition.
    LaunchedEffect(s.stage) { if (s.stage == OnboardingStage.DONE) onFinished() }
    if (s.stage == OnboardingStage.REGISTRATION) {
        // A different session value gives the form a separate saved-state slot, so its local
        // inputs are not carried over from an earlier session.
        stateHolder.SaveableStateProvider(s.session) {
            RegistrationForm(
                state = AccountAccessUiState(
                    lastName = s.last,
                    firstName = s.first,
                    patronymic = s.patronymic,
                    onboarding = s.registration,
                    isBusy = s.busy,
                    errorMessage = s.error,
                    verificationSessionId = s.session,
                ),
                onLast = { vm.name(last=it) },
                onFirst = { vm.name(first=it) },
                onPatronymic = { vm.name(patronymic=it) },
                onLocation = vm::location,
                onFinish = vm::finish,
                onSecureLogin = vm::secure,
                onBack = { if (!s.busy && !vm.backToConfirmation()) onEditPhone() },
                onRestart = vm::start,
                onRefresh = vm::prepare,
            )
        }
        // Returning here keeps the shared auth screen below out of composition while registration
        // is shown.
        return
    }
    val open = s.stage == OnboardingStage.SECURE
    // SYNC and DONE share the same heading, subtitle and check icon, though their card content
    // differs below.
    val done = s.stage in setOf(OnboardingStage.SYNC, OnboardingStage.DONE)
    val title =
        if (open) "Вход в КУПОЛ"
        else if (done) "Вы почти дома"
        else "Подтвердите номер"
    // The order of the checks decides the text. SECURE and SYNC/DONE are tested first, then
    // LOADING and DISABLED. The method picks between the two call wordings only for the remaining
    // stages, so an ERROR stage with the inbound method also gets the short-call subtitle.
    val subtitle =
        if (open) "Введите пароль от вашего аккаунта."
        else if (done) "Подтверждение получено. Подключаем ваши городские сервисы."
        else if (s.stage == OnboardingStage.LOADING) "Проверяем доступный способ подтверждения."
        else if (s.stage == OnboardingStage.DISABLED) "Выберите доступный способ входа в аккаунт."
        else if (s.method == "mango_inbound") "Один короткий звонок — и можно продолжить."
        else "Вам поступит звонок. Отвечать на него не нужно."
    val icon =
        if (open) Icons.Outlined.Lock
        else if (done) Icons.Outlined.CheckCircle
        else Icons.Outlined.PhonelinkLock
    AuthScreen(
        title = title,
        subtitle = subtitle,
        icon = icon,
        modifier = Modifier.testTag("onboarding-screen"),
        phase = if (open) "ЗАЩИЩЁННЫЙ ВХОД" else "ПОДТВЕРЖДЕНИЕ ТЕЛЕФОНА",
        onBack = { if (!s.busy && !vm.backToConfirmation()) onEditPhone() },
        backModifier = Modifier.testTag("onboarding-back"),
    ) {
        // Changing the phone from the card is blocked while busy, matching the back rule.
        AuthPhoneCard(s.phone, !s.busy, onEditPhone, modifier = Modifier.testTag("onboarding-phone"), editModifier = Modifier.testTag("onboarding-edit-phone"))
        if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The error message appears above the stage card in every non-registration stage, not only
        // in VERIFY.
        s.error?.let { AuthMessage(it, Modifier.testTag("onboarding-error"), true) }
        when (s.stage) {
            OnboardingStage.LOADING -> AuthCard { AuthMessage("Загружаем доступные способы подтверждения.") }
            OnboardingStage.DISABLED -> AuthCard {
                AuthMessage("Регистрация и вход по подтверждению телефона временно недоступны. Если у вас уже есть пароль, используйте вход с паролем.", Modifier.testTag("onboarding-disabled"))
                AuthPrimaryButton("Войти с паролем", vm::secure, modifier = Modifier.testTag("onboarding-password-login"))
                TextButton(onClick = onEditPhone, enabled = !s.busy) { Text("Изменить номер") }
            }
            OnboardingStage.VERIFY -> AuthCard {
                // Once the phone is verified, the card only offers to continue through prepare,
                // whatever the method.
                if (s.verified) {
                    AuthMessage("Телефон подтверждён")
                    AuthPrimaryButton("Продолжить", vm::prepare, enabled = !s.busy)
                } else if (s.method == "mango_inbound") {
                    Text("Позвоните в КУПОЛ", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text("Сделайте звонок с вашего подтверждаемого номера на номер ниже. Мы проверим его автоматически.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f)) {
                        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.Call, null, tint = MaterialTheme.colorScheme.primary)
                            Text(AccountAccessRules.formatCallPhone(s.callPhone), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    AuthPrimaryButton(
                        "Позвонить в КУПОЛ",
                        { AccountAccessRules.dialUri(s.callPhone)?.let(onDial) },
                        enabled = !s.busy && s.callPhone.isNotBlank(),
                        modifier = Modifier.testTag("onboarding-dial"),
                    )
                    // Lets the user ask for a check right away instead of waiting for the view
                    // model to notice the call.
                    OutlinedButton(
                        onClick = vm::checkNow,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("onboarding-check"),
                        enabled = !s.busy,
                        shape = MaterialTheme.shapes.large,
                    ) { Text("Я позвонил — проверить") }
                    Text("После звонка вернитесь сюда. Временный сбой связи не сбросит подтверждение.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                } else {
                    Text("Последние 4 цифры", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text("Введите последние 4 цифры номера входящего звонка.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The code field edits go to vm::code, and vm::confirm is passed to it as
                    // well.
                    VerificationCodeField(s.code, vm::code, !s.busy, vm::confirm, modifier = Modifier.testTag("onboarding-code"))
                    // The button requires exactly four characters, so "123" keeps it disabled and
                    // "1234" enables it unless busy.
                    AuthPrimaryButton(
                        "Подтвердить номер",
                        vm::confirm,
                        enabled = !s.busy && s.code.length == 4,
                        loading = s.busy,
                        modifier = Modifier.testTag("onboarding-confirm"),
                    )
                }
            }
            OnboardingStage.SECURE -> AuthCard {
                AuthPasswordField(
                    s.password,
                    vm::password,
                    !s.busy,
                    vm::login,
                    Modifier.testTag("onboarding-password"),
                )
                // The captcha field appears only while the state carries a challenge. Its answer
                // is held in captchaAnswer, apart from the password.
                s.captcha?.let { challenge ->
                    AuthMessage(challenge.prompt)
                    OutlinedTextField(
                        value = s.captchaAnswer,
                        onValueChange = vm::captchaAnswer,
                        modifier = Modifier.fillMaxWidth().testTag("onboarding-captcha"),
                        enabled = !s.busy,
                        singleLine = true,
                        shape = MaterialTheme.shapes.large,
                        label = { Text("Защитный вопрос") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    )
                }
                // Only a non-blank password is required to enable login. The captcha answer is not
                // checked here.
                AuthPrimaryButton(
                    "Войти",
                    vm::login,
                    enabled = !s.busy && s.password.isNotBlank(),
                    loading = s.busy,
                    modifier = Modifier.testTag("onboarding-login"),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Outlined.VerifiedUser, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("Дополнительные проверки аккаунта сохраняются.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            OnboardingStage.SYNC -> AuthCard {
                Text("Телефон подтверждён", style = MaterialTheme.typography.titleLarge)
                Text("Загружаем ваш профиль.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Retry is hidden, not disabled, while a connection attempt is running, so the
                // card shows only the loading text then.
                if (!s.busy) AuthPrimaryButton("Повторить подключение", vm::retry, modifier = Modifier.testTag("onboarding-retry"))
            }
            // An expired confirmation restarts the flow with start, while ERROR below uses retry.
            OnboardingStage.EXPIRED -> AuthPrimaryButton("Подтвердить телефон заново", vm::start, enabled = !s.busy)
            OnboardingStage.ERROR -> AuthPrimaryButton("Повторить", vm::retry, enabled = !s.busy, modifier = Modifier.testTag("onboarding-retry"))
            else -> Unit
        }
        // A second retry link is added only for a failed VERIFY, shown together with the error
        // message drawn above the card.
        if (s.error != null && s.stage == OnboardingStage.VERIFY) {
            TextButton(onClick = vm::retry, modifier = Modifier.fillMaxWidth(), enabled = !s.busy) { Text("Повторить позже") }
        }
    }
}
