/*
 * Renders each step of a phone-based password recovery flow from the view model's state. Each
 * composition reads `vm.state` once. The current step then picks the title, subtitle, icon and the
 * controls shown inside the card. Input fields write back through the view model's setters, and
 * buttons call `start`, `confirm`, `finish` or `changePhone`. This composable never sets the step
 * itself; it only reflects whatever step the state holds.
 */
package com.selnenix.vl.password

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import com.selnenix.vl.accountaccess.AuthCard
import com.selnenix.vl.accountaccess.AuthMessage
import com.selnenix.vl.accountaccess.AuthPasswordField
import com.selnenix.vl.accountaccess.AuthPrimaryButton
import com.selnenix.vl.accountaccess.AuthScreen
import com.selnenix.vl.accountaccess.PhoneNumberVisualTransformation
import com.selnenix.vl.accountaccess.VerificationCodeField

@Composable
fun PasswordRecoveryScreen(
    vm: PasswordRecoveryViewModel,
    onBack: () -> Unit,
    onFinished: () -> Unit
) {
    // Every branch below reads this one snapshot, so the title, subtitle, icon and controls always
    // come from the same step.
    val state = vm.state
    // These `when` expressions have no `else` branch, so a new step value will not compile until
    // it gets a title and a subtitle here.
    val title = when (state.step) {
        PasswordRecoveryStep.PHONE -> "Восстановление доступа"
        PasswordRecoveryStep.CODE -> "Подтвердите номер"
        PasswordRecoveryStep.PASSWORD -> "Новый пароль"

        PasswordRecoveryStep.SUCCESS -> "Пароль успешно установлен"
        PasswordRecoveryStep.PROTECTED -> "Защищённое восстановление"
    }
    val subtitle = when (state.step) {
        PasswordRecoveryStep.PHONE ->
            "Подтвердите номер новым звонком, чтобы создать или восстановить пароль для сайта."
        PasswordRecoveryStep.CODE ->
            "Введите последние 4 цифры номера, с которого вам позвонят."
        PasswordRecoveryStep.PASSWORD ->
            "Установите пароль для входа на сайт ВЕКТОР."
        PasswordRecoveryStep.SUCCESS ->
            "Теперь можно войти на сайт с номером телефона и новым паролем."
        PasswordRecoveryStep.PROTECTED ->
            "Для этого аккаунта нужна дополнительная проверка. Восстановление выполняется через защищённую административную процедуру. Обратитесь к администратору ВЕКТОР."
    }
    // Only `SUCCESS` and `PROTECTED` get their own icons; the three input steps share the lock
    // icon.
    val icon = when (state.step) {
        PasswordRecoveryStep.SUCCESS -> Icons.Outlined.CheckCircle
        PasswordRecoveryStep.PROTECTED -> Icons.Outlined.Shield
        else -> Icons.Outlined.Lock
    }

    // On `SUCCESS`, the back action is routed to `onFinished`, so leaving the screen then behaves
    // like pressing the done button.
    AuthScreen(
        title = title,
        subtitle = subtitle,
        icon = icon,
        badge = "БЕЗОПАСНОСТЬ АККАУНТА",
        onBack = if (state.step == PasswordRecoveryStep.SUCCESS) onFinished else onBack
    ) {
        AuthCard {
            // The error message is shown above the controls of whichever step is active.
            state.errorMessage?.let { AuthMessage(it, Modifier.testTag("recovery-error"), isError = true) }
            // A positive `blockedSeconds` shows this countdown and also disables the primary
            // buttons and the resend button on every input step.
            if (state.blockedSeconds > 0) Text(
                "Повторить запрос можно через ${state.blockedSeconds} с",
                style = MaterialTheme.typography.bodyMedium
            )

            when (state.step) {
                PasswordRecoveryStep.PHONE -> {
                    // The visual transformation changes only how the number is drawn, so
                    // `state.phone.text` keeps the plain characters that the length check and the
                    // `+7` line below rely on.
                    OutlinedTextField(state.phone, vm::phone, Modifier.fillMaxWidth().testTag("recovery-phone"), enabled = !state.busy, label = { Text("Номер телефона") }, visualTransformation = PhoneNumberVisualTransformation, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { vm.start() }), singleLine = true)
                    // The answer field appears only while a captcha is present, and its Done key
                    // also calls `start`.
                    state.captcha?.let {
                        Text(it.prompt)
                        OutlinedTextField(state.answer, vm::answer, Modifier.fillMaxWidth().testTag("recovery-captcha"), enabled = !state.busy, label = { Text("Ответ") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { vm.start() }), singleLine = true)
                    }
                    // The button is enabled only when four things hold: the phone text has exactly
                    // 10 characters, neither countdown is running, and either there is no captcha
                    // or the answer is non-blank. For example, 10 characters with a captcha and an
                    // answer of spaces keeps it disabled. While `resendSeconds` is above zero, the
                    // label shows that countdown instead.
                    AuthPrimaryButton(if (state.resendSeconds > 0) "Повторить через ${state.resendSeconds} с" else "Получить звонок", vm::start, state.phone.text.length == 10 && state.resendSeconds == 0 && state.blockedSeconds == 0 && (state.captcha == null || state.answer.isNotBlank()), state.busy, Modifier.testTag("recovery-start"))
                }
                PasswordRecoveryStep.CODE -> {
                    Text("+7 ${state.phone.text}", style = MaterialTheme.typography.titleMedium)
                    VerificationCodeField(state.code, vm::code, !state.busy, vm::confirm, Modifier.testTag("recovery-code"))
                    // The confirm button is enabled only when the code has exactly 4 characters,
                    // so a code of 3 keeps it disabled.
                    AuthPrimaryButton("Подтвердить номер", vm::confirm, state.code.length == 4 && state.blockedSeconds == 0, state.busy, Modifier.testTag("recovery-confirm"))
                    // Resending reuses `vm.start` and is gated by the same two countdowns as the
                    // first request.
                    TextButton(vm::start, Modifier.fillMaxWidth().testTag("recovery-resend"), enabled = !state.busy && state.resendSeconds == 0 && state.blockedSeconds == 0) { Text(if (state.resendSeconds > 0) "Повторить звонок через ${state.resendSeconds} с" else "Повторить звонок") }
                    TextButton(vm::changePhone, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Изменить номер") }
                }
                PasswordRecoveryStep.PASSWORD -> {
                    AuthPasswordField(state.password, vm::password, !state.busy, vm::finish, Modifier.testTag("recovery-password"), label = "Новый пароль")
                    Text("От 10 до 200 символов. Используйте пароль, который не применяете на других сайтах.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    AuthPasswordField(state.confirmation, vm::confirmation, !state.busy, vm::finish, Modifier.testTag("recovery-confirmation"), label = "Повторите пароль")
                    // This condition checks only that both fields are non-blank; the 10 to 200
                    // character rule in the hint is not tested here.
                    AuthPrimaryButton("Сохранить пароль", vm::finish, state.password.isNotBlank() && state.confirmation.isNotBlank() && state.blockedSeconds == 0, state.busy, Modifier.testTag("recovery-finish"))
                }
                // Both terminal steps show the same label, but `SUCCESS` calls `onFinished` while
                // `PROTECTED` calls `onBack`.
                PasswordRecoveryStep.SUCCESS -> AuthPrimaryButton("Вернуться в профиль", onFinished, modifier = Modifier.testTag("recovery-done"))
                PasswordRecoveryStep.PROTECTED -> AuthPrimaryButton("Вернуться в профиль", onBack, modifier = Modifier.testTag("recovery-protected-back"))
            }
        }
    }
}
