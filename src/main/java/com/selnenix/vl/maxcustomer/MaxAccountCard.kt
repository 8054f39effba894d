/*
 * Renders a card that shows whether the user's MAX account is linked and offers link, unlink, open
 * and recheck actions. All UI state (status, message, busy, pending code and its expiry, unlink
 * confirmation) lives in a MaxAccountCardState that the composable reads and writes directly. The
 * link status is fetched through a gateway whenever the lifecycle reaches ON_START, and that fetch
 * is cancelled on ON_STOP or disposal. Button handlers launch fetchLinkCode, refreshAccount or
 * unlinkAccount in the composition scope; the last two are handed a callback that reruns the local
 * refresh.
 */
package com.selnenix.vl.maxcustomer

import android.content.Context
import android.os.SystemClock
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keyed on userId, so switching users yields a fresh state and no status or code carries over from
 * the previous user.
 */
@Composable
fun rememberMaxAccountCardState(userId: String): MaxAccountCardState =
    remember(userId) { MaxAccountCardState() }

/**
 * A caller may pass its own state to hold it outside this composable; otherwise a per-userId one
 * is remembered.
 */
@Composable
fun MaxAccountCard(
    userId: String,
    gateway: MaxAccountGateway? = null,
    state: MaxAccountCardState = rememberMaxAccountCardState(userId),
) {
    val context = LocalContext.current
    // The gateway is rebuilt only when userId or gateway changes; a null gateway falls back to a
    // ServerMaxAccountGateway built with the current context.
    val activeGateway = remember(userId, gateway) { gateway ?: ServerMaxAccountGateway(context) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Loads the link status off the main thread; on failure shows a message and clears the status.
    suspend fun refresh() {
        // The try expression's value becomes the status: the gateway result on success, null on
        // failure, which shows the "not confirmed" title and hides both link and unlink buttons.
        state.status = try {
            withContext(Dispatchers.IO) { activeGateway.status() }.also {
                // Only this exact failure text is cleared, so other messages such as the
                // expired-link notice survive a successful check.
                if (state.message == "Не удалось проверить привязку MAX") state.message = null
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so a cancelled reload is not caught below and
            // reported as a failed check.
            throw e
        } catch (e: Exception) {
            state.message = "Не удалось проверить привязку MAX"
            null
        }
        // Once linked, any pending link code is dropped, so "Open MAX" falls back to the status's
        // botUrl.
        if (state.status?.linked == true) state.code = null
    }

    // Keyed on lifecycleOwner and userId, so a change removes the old observer and registers a new
    // one.
    DisposableEffect(lifecycleOwner, userId) {
        var refreshJob: Job? = null
        fun reload() {
            // Cancelling the previous job keeps one refresh in flight, so a slower older response
            // cannot overwrite a newer one.
            refreshJob?.cancel()
            refreshJob = scope.launch { refresh() }
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) reload()
            if (event == Lifecycle.Event.ON_STOP) refreshJob?.cancel()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) reload()
        // Removing the observer and cancelling the job stops refresh from writing into state after
        // the card leaves composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            refreshJob?.cancel()
        }
    }
    val status = state.status
    // The card is hidden only when the status is known, unavailable and not linked; while status
    // is null (loading or failed) it still shows.
    if (status != null && !status.available && !status.linked) return

    val linked = state.status?.linked
    // Example: status linked=false gives "Не привязан"; no status yet gives the unconfirmed text.
    val title = when (linked) {
        true -> "Связан с аккаунтом ПРИМЕР"
        false -> "Не привязан"
        null -> "Связь не подтверждена"
    }
    val accent = if (linked == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(16.dp).animateContentSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Outlined.Chat, null, Modifier.size(19.dp), tint = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Аккаунт MAX", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(title, color = accent, style = MaterialTheme.typography.bodySmall)
                }
            }
            state.message?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())

            // Linked shows unlink, which only opens the confirmation dialog; unlinked and
            // available shows link; a null status shows neither.
            if (linked == true) {
                OutlinedButton(
                    onClick = { state.confirmUnlink = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    shape = RoundedCornerShape(14.dp),
                ) { Text("Отвязать MAX") }
            } else if (state.status?.available == true) {
                Button(
                    onClick = { if (!state.busy) scope.launch { fetchLinkCode(state, activeGateway) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    shape = RoundedCornerShape(14.dp),
                ) { Text("Привязать MAX") }
            }

            // "Open MAX" appears when linked or when a link code is pending.
            if (linked == true || state.code != null) {
                OutlinedButton(
                    onClick = {
                        val expired = state.code != null && SystemClock.elapsedRealtime() >= state.codeExpires
                        if (expired) {
                            state.code = null
                            state.message = "Ссылка истекла. Получите новую."
                            return@OutlinedButton
                        }
                        val url = state.code?.url ?: state.status?.botUrl.orEmpty()
                        if (!MaxLinkOpener.open(context, url)) {
                            state.message = "Не удалось открыть MAX. Проверьте, что приложение установлено."
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    shape = RoundedCornerShape(14.dp),
                ) { Text("Открыть MAX") }
            }
            // refreshAccount's callback ignores both arguments and reruns the local refresh.
            TextButton(onClick = { scope.launch { refreshAccount(state, activeGateway) { _, _ -> refresh() } } }, enabled = !state.busy) {
                Text("Проверить привязку")
            }
        }
    }

    // Confirming clears the flag before launching unlink, so the dialog closes at once and the
    // unlink's callback reloads the status.
    if (state.confirmUnlink) {
        AlertDialog(
            onDismissRequest = { state.confirmUnlink = false },
            title = { Text("Отвязать аккаунт MAX?") },
            text = {
                Text("Уведомления MAX по вашим заявкам перестанут приходить на этот мессенджер. Их можно снова включить в разделе «Уведомления». Перепривязка требует нового кода.")
            },
            confirmButton = {
                TextButton(onClick = {
                    state.confirmUnlink = false
                    scope.launch { unlinkAccount(state, activeGateway) { _, _ -> refresh() } }
                }) { Text("Отвязать") }
            },
            dismissButton = { TextButton({ state.confirmUnlink = false }) { Text("Отмена") } },
        )
    }
}
