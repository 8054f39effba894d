/*
 * Shows a modal bottom sheet with a public delivery link and three ways to pass it on: the system
 * chooser, a prefilled SMS to the customer's number, or a clipboard copy. Each way reports success
 * to the caller as a channel string. SMS and copy report as soon as their helper returns true.
 * Share reports later, when the chooser's callback broadcast reaches a receiver that exists only
 * while the sheet is composed, so a pick made after the sheet leaves composition is never
 * reported. The sheet never closes itself after sharing; closing is left to onDismiss and the
 * caller.
 */
package com.selnenix.vl.food_seller.share

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.selnenix.vl.DeliveryShareLinkDto

// Отдельный broadcast-action, чтобы фильтровать именно наше выбранное share-target.
private const val ACTION_SHARE_TARGET_CHOSEN = "com.selnenix.vl.DELIVERY_SHARE_TARGET_CHOSEN"

/**
 * Шторка подготовки публичной ссылки на доставку для клиента.
 *
 * Ничего не шлёт сама: продавец явно выбирает канал (Share-sheet / SMS / копия).
 * После успешного действия вызываем [onShared].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryShareSheet(
    link: DeliveryShareLinkDto,
    customerPhone: String?,
    title: String,
    onDismiss: () -> Unit,
    onShared: (channel: String) -> Unit = {},
) {
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keeps only digits and plus signs, so "+1 (555) 010-2030" becomes "+15550102030". A phone of
    // just "+" still yields "+", and the digit check below then hides the SMS option.
    val phoneDigits = customerPhone.orEmpty().filter { it.isDigit() || it == '+' }

    // The receiver is registered once per context, so it reads onShared through this state to call
    // the latest lambda without re-registering.
    val currentOnShared by rememberUpdatedState(onShared)

    // Ловим реальный выбор приложения в chooser: broadcast приходит только
    // когда тапнули конкретного получателя; отмена диалога его не шлёт.
    DisposableEffect(context) {
        // The receiver ignores the intent's contents. Any broadcast with the action counts as a
        // "share".
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                currentOnShared("share")
            }
        }
        // Not exported, so only broadcasts from this app's own package arrive, which is why
        // shareText addresses its callback intent with setPackage.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(ACTION_SHARE_TARGET_CHOSEN),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose {
            // unregisterReceiver throws if the receiver is no longer registered, and runCatching
            // keeps that from failing the dispose.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    // Swiping the sheet away or tapping the scrim goes to onDismiss, the same as the Close button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = title,
                color = colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Клиент увидит время доставки, курьера на карте после забора и сможет оценить доставку.",
                color = colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )

            // Сама ссылка — блоком, чтобы было видно куда ведёт.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = colorScheme.surfaceContainerHigh,
            ) {
                // Shown on one line and cut with an ellipsis, but the copy option still places the
                // full URL on the clipboard.
                Text(
                    text = link.url,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    color = colorScheme.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Adds 2dp to the Column's 10dp spacing, so the first option sits 12dp below the link
            // block.
            Spacer(modifier = Modifier.height(2.dp))

            // 1) Share-sheet — мессенджер выбирает сам (счастливый путь).
            ShareOption(
                icon = Icons.Default.Share,
                title = "Поделиться",
                subtitle = "WhatsApp, Telegram, MAX, SMS…",
                onClick = {
                    shareText(context, link.shareText)
                },
            )

            // 2) SMS клиенту — текст предзаполнен.
            if (phoneDigits.any { it.isDigit() }) {
                // Shown only when phoneDigits holds a digit, so sendSms never gets an empty number.
                ShareOption(
                    icon = Icons.Default.Sms,
                    title = "SMS клиенту",
                    subtitle = customerPhone?.trim().orEmpty(),
                    onClick = {
                        if (sendSms(context, phoneDigits, link.smsText)) {
                            // Reported once the SMS app opens. Whether the message is actually
                            // sent is not known here.
                            onShared("sms")
                        }
                    },
                )
            }

            // 3) Скопировать ссылку — для ручной вставки в чат.
            ShareOption(
                icon = Icons.Default.ContentCopy,
                title = "Скопировать ссылку",
                subtitle = null,
                onClick = {
                    if (copyLink(context, link.url)) {
                        // Skipped when no ClipboardManager could be obtained, so a failed copy
                        // never counts as shared.
                        onShared("copy")
                    }
                },
            )

            // Closing reports no channel, so onShared runs only through the three options.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text("Закрыть")
            }
        }
    }
}

/**
 * Draws one tappable row: a 38dp primary-colored circle holding the icon, then the title and an
 * optional subtitle.
 */
@Composable
private fun ShareOption(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The clip comes before clickable, so the touch ripple stays inside the 14dp rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colorScheme.onPrimary,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left over after the 38dp icon and the
            // 12dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null or blank subtitle adds no second line. This covers the copy option's null
                // and a phone that trims to empty.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** Стандартный Android Share-sheet (chooser) с готовым текстом клиенту. */
private fun shareText(context: Context, text: String) {
    // Receivers get link.shareText, the prepared message, rather than the bare URL.
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Broadcast на выбор в chooser → onShared("share") только при реальном выборе.
    // MUTABLE — чтобы chooser мог дописать выбранный компонент.
    val callback = PendingIntent.getBroadcast(
        context,
        0,
        Intent(ACTION_SHARE_TARGET_CHOSEN).setPackage(context.packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )
    // If no activity can take the chooser, startActivity throws and a toast replaces it. No
    // broadcast follows, so nothing is reported.
    runCatching {
        context.startActivity(
            Intent.createChooser(
                sendIntent,
                "Отправить ссылку клиенту",
                callback.intentSender,
            )
        )
    }.onFailure {
        // Нет приложения, способного принять intent.
        Toast.makeText(context, "Нет приложения, чтобы поделиться", Toast.LENGTH_SHORT).show()
    }
}

private fun sendSms(context: Context, phoneDigits: String, smsText: String): Boolean {
    // Uri.fromParts encodes the number as the smsto address, and ACTION_SENDTO with that scheme
    // only reaches messaging apps. "sms_body" is the extra those apps read to prefill the text.
    val sendTo = Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneDigits, null)).apply {
        putExtra("sms_body", smsText)
    }
    // Catches the failure to start any activity for the smsto intent, so the caller gets false
    // instead of a crash.
    val result = runCatching {
        context.startActivity(sendTo)
    }
    if (result.isFailure) {
        Toast.makeText(context, "Не найдено приложение для SMS", Toast.LENGTH_SHORT).show()
    }
    // True only once an SMS app has been launched. This is what gates onShared("sms").
    return result.isSuccess
}

private fun copyLink(context: Context, url: String): Boolean {
    // The as? cast gives null instead of throwing if the service is missing or of another type. In
    // that case the function returns false and shows no toast.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    if (clipboard == null) {
        return false
    }
    // Only the URL is copied, not shareText. The first argument is the clip's label, not its
    // content.
    clipboard.setPrimaryClip(ClipData.newPlainText("Ссылка на доставку", url))
    Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
    return true
}

// Label of the sheet's confirming text button.
private val doneButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Готово", fontWeight = FontWeight.Bold)
}
