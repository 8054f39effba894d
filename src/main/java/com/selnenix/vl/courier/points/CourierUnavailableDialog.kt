/*
 * Builds a composable action that opens a courier point by id, where each call launches a
 * coroutine that passes the id to a CourierPointOpenGate. The gate's fetch loads the point on the
 * IO dispatcher for the given user. Its callbacks either forward a point to the latest onAllowed
 * or store a message that CourierUnavailableDialog shows until dismissed.
 */
package com.selnenix.vl.courier.points

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierPointDetailDto
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.ui.LifecycleResumePause

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun CourierUnavailableDialog(message: String, onDismiss: () -> Unit) {
    CourierCabinetTheme {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("Ок") } },
            title = { Text("Точка недоступна") },
            containerColor = CourierColors.cardBackground,
            text = { Text(message) },
        )
    }
}

@Composable
internal fun rememberCourierPointOpenAction(
    userId: Int,
    onAllowed: (CourierPointDetailDto) -> Unit,
): (Int) -> Unit {
    val scope = rememberCoroutineScope()
    // Lets the gate, built once per userId, still call the newest onAllowed after recomposition.
    val currentOnAllowed by rememberUpdatedState(onAllowed)
    var dialogMessage by remember { mutableStateOf<String?>(null) }
    // Keyed on userId so that a new user gets a new gate whose fetch captures the new id.
    val openGate = remember(userId) {
        CourierPointOpenGate(
            fetch = { pointId -> withContext(Dispatchers.IO) { CourierMobileApi.fetchPointById(userId, pointId) } },
            onAllowed = { point -> currentOnAllowed(point) },
            onDenied = { message -> dialogMessage = message },
        )
    }
    // Resets the gate on every lifecycle resume.
    LifecycleResumePause(onResume = openGate::reset, onPause = {})
    dialogMessage?.let { message ->
        CourierUnavailableDialog(message = message, onDismiss = { dialogMessage = null })
    }
    // Keyed on openGate, so the returned lambda stays the same until userId changes.
    return remember(openGate) { { pointId -> scope.launch { openGate.open(pointId) } } }
}
