/*
 * Shows an incoming-call style screen for an operator top-up request, above the lock screen.
 * onCreate reads the request details from intent extras, cancels the notification that launched
 * it, acknowledges delivery to the server on a background thread, registers a broadcast receiver
 * so other code can close it, and schedules an automatic close at the request's end time. Pressing
 * answer runs takeAdminOperatorTopup off the main thread and posts the result back into Compose
 * state; success opens OperatorTopupModerationActivity, failure shows an error. The close paths
 * and onDestroy call stopRinging, which tells OperatorTopupRingingService to stop.
 * OperatorTopupIncomingScreen holds no state of its own and only renders the values and callbacks
 * it receives.
 */
package com.selnenix.vl

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.concurrent.thread

class OperatorTopupIncomingActivity : AppCompatActivity() {
    /**
     * Kept so onDestroy can unregister the same receiver instance that registerResolvedReceiver
     * created.
     */
    private var resolvedReceiver: BroadcastReceiver? = null
    /**
     * A field rather than a local so onDestroy can remove the pending auto-close callback posted
     * at the end of onCreate.
     */
    private val closeTimeoutHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        configureLockScreenMode()

        // A missing or negative id becomes 0, which the check below rejects; attemptNo is at least
        // 1, and ringSeconds is clamped so 120 becomes 90 and 2 becomes 5.
        val requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0).coerceAtLeast(0)
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val attemptNo = intent.getIntExtra(EXTRA_ATTEMPT_NO, 1).coerceAtLeast(1)
        val ringSeconds = intent.getIntExtra(EXTRA_RING_SECONDS, 30).coerceIn(5, 90)
        val amountRub = intent.getIntExtra(EXTRA_AMOUNT_RUB, 0)
        val crystals = intent.getIntExtra(EXTRA_CRYSTALS, 0)
        // Blank or whitespace-only strings become null, which hides the matching chip on the
        // screen.
        val city = intent.getStringExtra(EXTRA_CITY)?.trim()?.takeIf { it.isNotBlank() }
        val bank = intent.getStringExtra(EXTRA_BANK)?.trim()?.takeIf { it.isNotBlank() }
        val requisiteTitle = intent.getStringExtra(EXTRA_REQUISITE_TITLE)?.trim()?.takeIf { it.isNotBlank() }
        val expiresAt = intent.getStringExtra(EXTRA_EXPIRES_AT)?.trim()?.takeIf { it.isNotBlank() }
        // Runs before the id check, so even a launch that is rejected still clears its
        // notification.
        cancelSourceNotification(notificationId)

        // A request id of 0 means the extra was absent or invalid, so the screen closes at once
        // after stopping the ringing.
        if (requestId <= 0) {
            stopRinging()
            finish()
            return
        }

        val repository = AuthRepositoryImpl(applicationContext)
        val expiresAtMillis = parseIsoToEpochMs(expiresAt)
        // A parseable server expiry takes priority; otherwise the screen lasts ringSeconds from
        // now, e.g. 30 gives now + 30000 ms.
        val screenEndsAtMillis = expiresAtMillis ?: (System.currentTimeMillis() + ringSeconds * 1_000L)
        // Tell the server this attempt reached the device.
        thread {
            // Any exception from the ack is discarded, so a failed acknowledgement does not crash
            // the thread or block the screen.
            runCatching { repository.ackAdminOperatorTopup(requestId, attemptNo) }
        }
        // Registered before the UI is built, so a dismissal broadcast can close the screen while
        // it is still ringing.
        registerResolvedReceiver(requestId)

        // Both values are read inside setContent, so writes from retry trigger recomposition.
        val resolving = mutableStateOf(false)
        val errorMessage = mutableStateOf<String?>(null)

        // The resolving flag blocks a second take request while one is in flight; the buttons are
        // also disabled for the same period.
        fun retry() {
            if (resolving.value) return
            resolving.value = true
            errorMessage.value = null
            thread {
                // A thrown exception becomes null here and is handled below like an unsuccessful
                // result.
                val result = runCatching { repository.takeAdminOperatorTopup(requestId) }.getOrNull()
                // The result is handled on the main thread, where the state writes, startActivity
                // and finish run.
                Handler(Looper.getMainLooper()).post {
                    resolving.value = false
                    // A null result counts as failure; the server's errorMessage is shown if
                    // present, otherwise the fixed fallback text.
                    if (result?.success == true) {
                        stopRinging()
                        openModeration(requestId)
                    } else {
                        errorMessage.value = result?.errorMessage
                            ?: "Не удалось взять заявку. Возможно, её уже взял другой администратор"
                    }
                }
            }
        }

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                OperatorTopupIncomingScreen(
                    requestId = requestId,
                    attemptNo = attemptNo,
                    amountRub = amountRub,
                    crystals = crystals,
                    city = city,
                    bank = bank,
                    requisiteTitle = requisiteTitle,
                    resolving = resolving.value,
                    errorMessage = errorMessage.value,
                    onRetry = { retry() },
                    onClose = {
                        stopRinging()
                        finish()
                    }
                )
            }
        }
        WindowInsetsHelper.applyToContentRoot(this)
        // Close the screen once the request expires.
        val mainHandler = closeTimeoutHandler
        // The delay never drops below one second, so an expiry that already passed (say 5 s ago,
        // giving -5000) still closes after 1000 ms.
        val closeDelayMs = (screenEndsAtMillis - System.currentTimeMillis()).coerceAtLeast(1_000L)
        mainHandler.postDelayed({
            // Skips the work if another path is already finishing the activity.
            if (!isFinishing) {
                stopRinging()
                finish()
            }
        }, closeDelayMs)
    }

    override fun onDestroy() {
        // runCatching tolerates an unregister that throws, for example when registration never
        // happened.
        resolvedReceiver?.let { receiver ->
            runCatching { unregisterReceiver(receiver) }
        }
        resolvedReceiver = null
        // Passing null removes every callback and message on this handler, including the pending
        // auto-close.
        closeTimeoutHandler.removeCallbacksAndMessages(null)
        // Called again here so the ringing stops even if the activity is destroyed without going
        // through one of the close paths.
        stopRinging()
        super.onDestroy()
    }

    private fun configureLockScreenMode() {
        // From API 27 the activity methods are used; older versions fall back to the deprecated
        // window flags with the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    private fun cancelSourceNotification(notificationId: Int) {
        // Non-positive ids are treated as "no notification", matching the 0 default read in
        // onCreate.
        if (notificationId <= 0) return
        runCatching {
            getSystemService(NotificationManager::class.java)?.cancel(notificationId)
        }
    }

    private fun stopRinging() {
        // Reads the raw extra rather than the coerced value, so the service receives the id
        // exactly as the launcher sent it.
        val requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0)
        val stopIntent = Intent(applicationContext, OperatorTopupRingingService::class.java).apply {
            action = "operator_topup_ringing_stop"
            putExtra(EXTRA_REQUEST_ID, requestId)
        }
        // If delivering the stop action throws, the service is stopped directly instead as a
        // fallback.
        runCatching {
            startService(stopIntent)
        }.onFailure {
            runCatching {
                stopService(Intent(applicationContext, OperatorTopupRingingService::class.java))
            }
        }
    }

    private fun openModeration(requestId: Int) {
        val openIntent = Intent(this, OperatorTopupModerationActivity::class.java).apply {
            putExtra(EXTRA_REQUEST_ID, requestId)
        }
        // finish follows startActivity so this screen does not remain behind the moderation
        // screen.
        startActivity(openIntent)
        finish()
    }

    private fun registerResolvedReceiver(requestId: Int) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra gives 0, which never equals a valid requestId, so unrelated or
                // malformed broadcasts are ignored.
                val resolvedId = intent?.getIntExtra(EXTRA_RESOLVED_REQUEST_ID, 0) ?: 0
                if (resolvedId == requestId && !isFinishing) {
                    stopRinging()
                    finish()
                }
            }
        }
        resolvedReceiver = receiver
        val filter = IntentFilter(ACTION_RESOLVED)
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Tries Instant.parse first, which accepts a trailing "Z", then OffsetDateTime.parse for
     * explicit offsets such as "+03:00"; anything else returns null so onCreate falls back to
     * ringSeconds.
     */
    private fun parseIsoToEpochMs(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
    }

    companion object {
        /**
         * Extra keys shared with the code that launches this activity; renaming one breaks the
         * hand-off silently because the getters fall back to defaults.
         */
        const val EXTRA_REQUEST_ID = "operator_topup_request_id"
        const val EXTRA_NOTIFICATION_ID = "operator_topup_notification_id"
        const val EXTRA_ATTEMPT_NO = "operator_topup_attempt_no"
        const val EXTRA_RING_SECONDS = "operator_topup_ring_seconds"
        const val EXTRA_AMOUNT_RUB = "operator_topup_amount_rub"
        const val EXTRA_CRYSTALS = "operator_topup_crystals"
        const val EXTRA_CITY = "operator_topup_city"
        const val EXTRA_BANK = "operator_topup_bank"
        const val EXTRA_REQUISITE_TITLE = "operator_topup_requisite_title"
        const val EXTRA_EXPIRES_AT = "operator_topup_expires_at"
        const val ACTION_RESOLVED = "com.selnenix.vl.OPERATOR_TOPUP_RESOLVED"
        const val EXTRA_RESOLVED_REQUEST_ID = "operator_topup_resolved_request_id"

        /**
         * Sends the resolved broadcast limited to this app's package, which the not-exported
         * receiver accepts; if no screen for that id is open, nothing happens.
         */
        fun dismissIfOpen(context: Context, requestId: Int) {
            val intent = Intent(ACTION_RESOLVED).apply {
                `package` = context.packageName
                putExtra(EXTRA_RESOLVED_REQUEST_ID, requestId)
            }
            // Send failures are swallowed, so callers cannot tell whether a screen was closed.
            runCatching { context.sendBroadcast(intent) }
        }
    }
}

/**
 * Draws the incoming request screen from its parameters: a pulsing call icon, a headline, optional
 * detail chips, an error box, answer and decline buttons, and a footer with the id and attempt;
 * the buttons only invoke the callbacks, and resolving disables both.
 */
@Composable
fun OperatorTopupIncomingScreen(
    requestId: Int,
    attemptNo: Int,
    amountRub: Int,
    crystals: Int,
    city: String?,
    bank: String?,
    requisiteTitle: String?,
    resolving: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    val infinite = rememberInfiniteTransition(label = "operator_topup_incoming")
    // Scales the icon between 1.0 and 1.08 over 520 ms, then reverses, for as long as the screen
    // is composed.
    val pulse = infinite.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(520, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "incoming_pulse"
    )

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF111827),
                            Color(0xFF0A0F1A),
                            Color(0xFF05070C)
                        )
                    )
                )
                .padding(16.dp)
        ) {
            // Vertical scroll keeps the buttons reachable when the content is taller than the
            // screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    shape = CircleShape,
                    color = Color(0xFF1B2431),
                    modifier = Modifier
                        .size(96.dp)
                        .scale(pulse.value)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("📞", fontSize = 46.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The amount headline appears only when both amountRub and crystals are positive;
                // otherwise a generic title is shown.
                Text(
                    text = if (amountRub > 0 && crystals > 0) {
                        "Новая заявка: ${amountRub}₽ -> ${crystals} кристаллов"
                    } else {
                        "Звонок через оператора"
                    },
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Нажмите ответить, чтобы перейти в режим модерации",
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color(0xFFCDD6E6)
                )
                Spacer(Modifier.height(14.dp))
                // The chip row is composed only if at least one detail is present; horizontal
                // scroll lets long labels overflow without clipping.
                if (city != null || bank != null || requisiteTitle != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        if (city != null) {
                            // Chips are disabled with an empty onClick, so they display
                            // information and react to nothing.
                            AssistChip(
                                onClick = {},
                                enabled = false,
                                label = { Text(city) },
                                leadingIcon = { Icon(Icons.Default.LocationCity, null, Modifier.size(AssistChipDefaults.IconSize)) },
                                modifier = Modifier.padding(horizontal = 4.dp)
                            )
                        }
                        if (bank != null) {
                            AssistChip(
                                onClick = {},
                                enabled = false,
                                label = { Text(bank) },
                                leadingIcon = { Icon(Icons.Default.AccountBalance, null, Modifier.size(AssistChipDefaults.IconSize)) },
                                modifier = Modifier.padding(horizontal = 4.dp)
                            )
                        }
                        if (requisiteTitle != null) {
                            AssistChip(
                                onClick = {},
                                enabled = false,
                                label = { Text(requisiteTitle) },
                                leadingIcon = { Icon(Icons.Default.Receipt, null, Modifier.size(AssistChipDefaults.IconSize)) },
                                modifier = Modifier.padding(horizontal = 4.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }
                // Blank error strings are treated like null and hide the error box.
                if (!errorMessage.isNullOrBlank()) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF2A1E1E),
                        border = BorderStroke(1.dp, Color(0xFF5A2828)),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            errorMessage,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            color = Color(0xFFFCA5A5),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Button(
                        onClick = onClose,
                        enabled = !resolving,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF5A1F1F),
                            contentColor = Color.White
                        )
                    ) {
                        Text("Отклонить")
                    }
                    Spacer(Modifier.width(12.dp))
                    Button(
                        onClick = onRetry,
                        enabled = !resolving,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF22C55E),
                            contentColor = Color.White
                        )
                    ) {
                        // Shows "..." while the take request is in progress.
                        Text(if (resolving) "..." else "Ответить")
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Footer shows the values after onCreate's coercion, so the attempt number is
                // never below 1.
                Text(
                    text = "Заявка #$requestId • попытка $attemptNo",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF9FB0CB)
                )
            }
        }
    }
}
