/*
 * Builds a ChatButtonState from the backend's chat channel data. When that data is absent it falls
 * back to a legacy availability flag, and it turns blocked-send reason codes into user-facing
 * hints.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierChatChannelsDto

/**
 * Only these two reason codes produce a hint. Any other code gives null and no hint.
 */
internal fun chatUnavailableHint(reasonCode: String): String? = when (reasonCode) {
    "no_recipient_channels" -> "Получатель не подключён к приложению КУПОЛ или MAX. Для связи воспользуйтесь звонком"
    "request_not_writable" -> "Доставка завершена — переписка доступна только для чтения"
    else -> null
}

internal fun chatButtonState(
    channels: CourierChatChannelsDto?,
    legacyChatAvailable: Boolean,
): ChatButtonState {
    // Without channel data the button is always visible, and both enabled and hasHistory follow
    // the legacy flag.
    if (channels == null) {
        return ChatButtonState(
            visible = true,
            enabled = legacyChatAvailable,
            hasHistory = legacyChatAvailable,
            androidAvailable = false,
            maxAvailable = false,
            hint = null,
            reasonCode = "legacy",
        )
    }
    // Any one of the three flags shows the button. So history that is readable but not writable
    // keeps it visible while it is disabled.
    val visible = channels.chatAvailable || channels.canSend || channels.historyAvailable
    return ChatButtonState(
        visible = visible,
        enabled = channels.canSend,
        hasHistory = channels.historyAvailable,
        androidAvailable = channels.androidAvailable,
        maxAvailable = channels.maxAvailable,
        hint = if (channels.canSend) null else chatUnavailableHint(channels.reasonCode),
        reasonCode = channels.reasonCode,
    )
}
