/*
 * The home screen's small dialogs: the login prompt for a guest who taps a service, the notice for
 * a module the server has switched off, and the confirmation before a promo leaves the app. The
 * button labels come from the ComposableSingletons objects beside this file.
 */
package com.selnenix.vl.home.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.selnenix.vl.home.HomeModuleDto

@Composable
internal fun HomeAuthRequiredDialog(serviceName: String, onDismiss: () -> Unit, onLogin: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Нужен вход") },
        text = { Text("Чтобы открыть «$serviceName», войдите в профиль.") },
        confirmButton = { TextButton(onClick = onLogin, content = ComposableSingletonsHomeAuthRequiredDialog.loginButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsHomeAuthRequiredDialog.cancelButtonText) },
    )
}

/** A blank disabledMessage falls back to a general notice. */
@Composable
internal fun HomeModuleDisabledDialog(module: HomeModuleDto, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(module.title) },
        text = { Text(module.disabledMessage?.takeIf { it.isNotBlank() } ?: "Раздел временно недоступен.") },
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsHomeModuleDisabledDialog.confirmButtonText) },
    )
}

@Composable
internal fun HomePromoLeaveDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Переход по ссылке") },
        text = { Text("Открыть страницу предложения?") },
        confirmButton = { TextButton(onClick = onConfirm, content = ComposableSingletonsHomePromoLeaveDialog.goButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsHomePromoLeaveDialog.cancelButtonText) },
    )
}
