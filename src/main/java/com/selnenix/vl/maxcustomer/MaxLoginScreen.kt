/*
 * Renders the MAX sign-in from MaxLoginViewModel state and sends taps back as view model calls.
 * One back action serves the system back, the top bar and the bottom button, and cancels the
 * pending session before leaving. When state turns ready, onFinished runs. Until then, the card
 * picks one of four branches in a fixed order.
 */
package com.selnenix.vl.maxcustomer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.accountaccess.AuthCard
import com.selnenix.vl.accountaccess.AuthMessage
import com.selnenix.vl.accountaccess.AuthPrimaryButton
import com.selnenix.vl.accountaccess.AuthScreen

/**
 * MAX sign-in from vm.state: the match code and a link into MAX while waiting, a retry when the
 * session is there but the profile did not load, a restart after a failure. Going back cancels the
 * pending session and returns to phone sign-in.
 */
@Composable
fun MaxLoginScreen(
    vm: MaxLoginViewModel,
    onOpenMax: (String) -> Unit,
    onBack: () -> Unit,
    onFinished: () -> Unit,
) {
    // The state is read once per composition, so every branch below sees the same snapshot.
    val s = vm.state
    // cancel runs before onBack, so the pending session is dropped before this screen leaves.
    val back = { vm.cancel(); onBack() }
    BackHandler(onBack = back)
    // The effect is keyed on ready, so it reruns only when ready changes and calls onFinished when
    // it becomes true.
    LaunchedEffect(s.ready) { if (s.ready) onFinished() }
    AuthScreen(
        title = "Вход через MAX",
        subtitle = "Подтвердите вход в мессенджере MAX. Номер телефона вводить не нужно.",
        icon = Icons.AutoMirrored.Outlined.Chat,
        modifier = Modifier.testTag("max-login-screen"),
        eyebrow = "ВХОД ЧЕРЕЗ MAX",
        onBack = back,
    ) {
        // The bar shows only while the view model reports busy.
        if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        s.message?.let { AuthMessage(it, Modifier.testTag("max-login-message"), true) }
        AuthCard {
            // The branches are checked in order: waiting, then session without a profile, then
            // idle and not ready; anything else, such as busy or ready, gets the placeholder text.
            if (s.waiting) {
                Text("Код подтверждения", style = MaterialTheme.typography.titleLarge)
                Text(s.matchCode, Modifier.testTag("max-login-code"), style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.SemiBold)
                Text("Откройте MAX и выберите этот же код. Потом вернитесь сюда: вход завершится сам.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The maxUrl from the state is handed to the caller's onOpenMax; this screen does
                // not open it itself.
                AuthPrimaryButton("Открыть MAX", { onOpenMax(s.maxUrl) }, modifier = Modifier.testTag("max-login-open"))
            } else if (s.sessionEstablished && !s.ready) {
                // The button is disabled and shows its spinner while busy, so a second retry
                // cannot start during the first.
                AuthPrimaryButton("Повторить подключение", vm::retryProfile, enabled = !s.busy, loading = s.busy)
            } else if (!s.busy && !s.ready) {
                // This branch is reached only when nothing is running and no session exists, and
                // it starts a new sign-in through vm.start.
                AuthPrimaryButton("Начать заново", vm::start, modifier = Modifier.testTag("max-login-restart"))
            } else {
                Text("Подготавливаем вход…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The bottom button uses the same back action, so it also cancels the session first.
        OutlinedButton(
            onClick = back,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            content = MaxLoginScreenSingletons.backToPhoneLoginLabel,
        )
    }
}
