/*
 * Connects the order wizard to the network state and to the view model. A disposable effect
 * registers a default-network callback and shares offline, active and last-recovery state with it,
 * then unregisters it on dispose. The back and primary wizard actions are turned into view model
 * calls based on the wizard state. A separate helper opens the balance history screen.
 */
package com.selnenix.vl.courier.create

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.selnenix.vl.BalanceHistoryActivity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

// Helpers that register a network callback for the order wizard,
// route the wizard's back and primary actions to the view model, and open the balance history screen.

@SuppressLint("MissingPermission")
private fun DisposableEffectScope.registerNetworkCallback(
    context: Context,
    scope: CoroutineScope,
    model: CourierCreateViewModel,
): DisposableEffectResult {
    // Подписываемся на смену default network. Если callback не
    // зарегистрировался, при dispose он и не снимается.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val initialCapabilities = cm?.getNetworkCapabilities(cm.activeNetwork)
    // The wizard starts offline unless the active network reports VALIDATED. A missing manager, no
    // active network or null capabilities all count as offline.
    val wasOffline = AtomicBoolean(initialCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) != true)
    val active = AtomicBoolean(true)
    // Zero means no recovery time has been recorded yet. This value and the two flags above are
    // the only state shared with the callback.
    val lastRecoveryAt = AtomicLong(0L)
    val callback = NetworkAvailabilityCallback(
        wasOffline,
        active,
        lastRecoveryAt,
        scope,
        model,
    )
    val networkCallbackRegistered = runCatching {
        cm?.registerDefaultNetworkCallback(callback)
        cm != null
    }.getOrDefault(false)
    return onDispose {
        // The flag is cleared first, so it reads inactive even when unregistering is skipped or
        // throws.
        active.set(false)
        if (networkCallbackRegistered) runCatching { cm?.unregisterNetworkCallback(callback) }
    }
}

// Если модель не обработала «назад» внутри мастера, уходим с экрана.
private fun handleWizardBack(model: CourierCreateViewModel, fallbackBack: () -> Unit) {
    if (!model.onWizardBack()) fallbackBack()
}

private fun handleWizardPrimaryAction(state: ExternalOrderWizardState, model: CourierCreateViewModel) {
    // Основное действие зависит от шага мастера; при неясном результате
    // создания заказа сначала выполняется восстановление.
    when {
        // Recovery takes priority over every step. For example, on the DELIVERY step with
        // creationUncertain set, onWizardRecover runs instead of onWizardContinue.
        state.creationUncertain -> model.onWizardRecover()
        state.step == ExternalOrderStep.DELIVERY -> model.onWizardContinue()
        state.step == ExternalOrderStep.RESTAURANT -> model.onWizardRestaurantConfirmed()
        else -> model.onWizardCall()
    }
}

internal fun openBalanceHistory(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an Activity.
    context.startActivity(Intent(context, BalanceHistoryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
