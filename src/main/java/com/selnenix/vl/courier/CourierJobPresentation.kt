/*
 * Turns raw courier job data (status strings, ISO timestamps, payment and notification fields)
 * into ready-to-show labels, countdowns and UI decisions. Most public functions come in pairs: one
 * takes a CourierRequestDetailDto, pulls out the fields it needs and delegates to one that takes
 * plain values. The stage that jobStage returns for the status decides whether deadlines,
 * destinations and map visibility refer to the pickup leg or the delivery leg. Timestamps go
 * through deadlineEpochMillis and minute counts through deadlineMinutesText, so countdowns,
 * overdue text and paid waiting share one format. Nothing is stored between calls; the current
 * time arrives as nowMs, so callers refresh a display by calling again with a new clock value.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierCustomerPaymentDto
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.CourierPickupWaitingDto
import com.selnenix.vl.CourierRequestDetailDto
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

/**
 * These names are recorded in JobDeadline.sourceField so a caller can tell which input field a
 * deadline came from; the pickup ETA case uses an inline literal instead.
 */
const val FIELD_SCHEDULED_FOR = "scheduled_for"

const val FIELD_DELIVERY_DEADLINE = "delivery_deadline_at"

/**
 * Threshold in whole minutes: a countdown with at least one and at most 5 minutes left is marked
 * Soon.
 */
const val DEADLINE_SOON_MINUTES = 5L

/**
 * Picks the deadline for the job's current stage: pickup stages use the pickup ETA or the
 * scheduled time, delivery uses the delivery deadline, and Done yields null. It also returns null
 * when the chosen timestamp gets no label from CourierFormatters.timeLabel. deadlineEpochMs comes
 * from a separate parse, so it can be null even when a label exists, and deadlineCountdown then
 * returns null.
 */
fun resolveJobDeadline(
    status: String?,
    scheduledFor: String?,
    deliveryDeadlineAt: String?,
    timezone: String?,
    pickupEtaAt: String? = null,
): JobDeadline? {
    return when (jobStage(status)) {
        JobStage.Pickup, JobStage.AtPickup -> {
            // A parseable pickup ETA takes precedence over the scheduled time.
            val useEta = deadlineEpochMillis(pickupEtaAt) != null
            val iso = if (useEta) pickupEtaAt else scheduledFor
            // The elvis return exits the whole function, not just this when branch.
            val label = CourierFormatters.timeLabel(iso, timezone) ?: return null
            JobDeadline(
                kind = JobDeadlineKind.Pickup,
                label = "Забрать до",
                timeLabel = label,
                deadlineEpochMs = deadlineEpochMillis(iso),
                sourceField = if (useEta) "pickup_eta_at" else FIELD_SCHEDULED_FOR,
            )
        }
        JobStage.Delivery -> {
            val label = CourierFormatters.timeLabel(deliveryDeadlineAt, timezone) ?: return null
            JobDeadline(
                kind = JobDeadlineKind.Delivery,
                label = "Доставить до",
                timeLabel = label,
                deadlineEpochMs = deadlineEpochMillis(deliveryDeadlineAt),
                sourceField = FIELD_DELIVERY_DEADLINE,
            )
        }
        JobStage.Done -> null
    }
}

/**
 * The timezone comes from the pickup point's service city for both stages; a job with no pickup
 * point passes null.
 */
fun resolveJobDeadline(job: CourierRequestDetailDto): JobDeadline? =
    resolveJobDeadline(
        status = job.status,
        scheduledFor = job.scheduledFor,
        deliveryDeadlineAt = job.deliveryDeadlineAt,
        timezone = job.pickupPoint?.serviceCityTimezone,
        pickupEtaAt = job.pickupEtaAt,
    )

// Parses an ISO-8601 instant, falling back to an offset date-time.
fun deadlineEpochMillis(value: String?): Long? {
    // Null, blank text and the literal word null in any case are all treated as absent.
    val raw = value?.trim().orEmpty()
    if (raw.isBlank() || raw.equals("null", ignoreCase = true)) return null
    // Input that Instant.parse rejects is retried with OffsetDateTime.parse; if both fail the
    // result is null rather than an exception.
    return runCatching { Instant.parse(raw).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
        .getOrNull()
}

/**
 * Builds the remaining-time or overdue message and its urgency from two epoch-millisecond values;
 * a null deadline gives null.
 */
fun deadlineCountdown(
    deadlineEpochMs: Long?,
    nowMs: Long,
    kind: JobDeadlineKind,
): DeadlineCountdown? {
    if (deadlineEpochMs == null) return null
    // The value stays fractional so rounding can depend on direction: overdue time rounds up,
    // remaining time rounds down.
    val minutesLeft = (deadlineEpochMs - nowMs) / 60_000.0
    if (minutesLeft < 0) {
        // Example: 90 s past the deadline gives -1.5 minutes, and ceil(1.5) = 2, so the message
        // reports 2 minutes overdue.
        val overdueMinutes = ceil(-minutesLeft).toLong().coerceAtLeast(1L)
        val message =
            if (kind == JobDeadlineKind.Pickup) {
                "Забор просрочен на ${deadlineMinutesText(overdueMinutes)}"
            } else {
                "Просрочено на ${deadlineMinutesText(overdueMinutes)}"
            }
        return DeadlineCountdown(message, DeadlineUrgency.Overdue)
    }
    // Example: 5 min 59 s left is 5.98 minutes, floored to 5, which is within
    // DEADLINE_SOON_MINUTES and so Soon; 6 min 30 s floors to 6 and is Normal.
    val minutes = floor(minutesLeft).toLong()
    // Covers anything from exactly on the deadline up to just under 60 s left, because a
    // minutesLeft of 0 is not treated as overdue.
    if (minutes < 1) {
        return DeadlineCountdown("Осталось меньше минуты", DeadlineUrgency.Soon)
    }
    val urgency =
        if (minutes <= DEADLINE_SOON_MINUTES) {
            DeadlineUrgency.Soon
        } else {
            DeadlineUrgency.Normal
        }
    return DeadlineCountdown("Осталось ${deadlineMinutesText(minutes)}", urgency)
}

/**
 * Below an hour the result is a minute count; otherwise it is hours plus the leftover minutes, and
 * the minute part is dropped when it is zero. Negative input is clamped to 0. Example: 125 gives 2
 * h 5 min, 120 gives 2 h, and 59 stays in minutes.
 */
fun deadlineMinutesText(minutes: Long): String {
    val total = minutes.coerceAtLeast(0)
    if (total < 60) {
        return "$total мин"
    }
    val hours = total / 60
    val rest = total % 60
    return if (rest == 0L) "$hours ч" else "$hours ч $rest мин"
}

/**
 * Formats seconds as MM:SS without rolling minutes into hours, so 3725 s gives 62:05. Negative
 * input shows 00:00.
 */
fun pickupWaitClock(remainingSeconds: Long): String {
    val total = remainingSeconds.coerceAtLeast(0)
    val minutes = total / 60
    val seconds = total % 60
    return "%02d:%02d".format(minutes, seconds)
}

/**
 * Describes the pickup waiting timer: before freeUntil it counts down the free period, and after
 * it reports the elapsed waiting as paid or unpaid. Returns null when there is no active waiting
 * record or when freeUntil does not parse.
 */
fun pickupWaitPresentation(waiting: CourierPickupWaitingDto?, nowMs: Long): PickupWaitPresentation? {
    if (waiting == null || !waiting.active) return null
    val freeUntilMs = deadlineEpochMillis(waiting.freeUntil) ?: return null
    // Integer division truncates toward zero, so less than one second before freeUntil gives 0 and
    // is already handled as expired.
    val remainingSeconds = (freeUntilMs - nowMs) / 1_000
    if (remainingSeconds > 0) {
        // Soon covers the final five minutes, with exactly 300 s included.
        val soon = remainingSeconds <= 5 * 60
        val title =
            if (soon) {
                "Бесплатное ожидание заканчивается"
            } else {
                "Осталось бесплатного ожидания"
            }
        val clock = pickupWaitClock(remainingSeconds)
        // The limit line appears only for a positive free-minute limit; null or zero gives no
        // detail.
        val hint = waiting.freeMinutes?.takeIf { it > 0 }?.let { minutes -> "Лимит точки: $minutes мин" }
        return PickupWaitPresentation(
            label = title,
            timer = clock,
            detail = hint,
            phase = if (soon) PickupWaitPhase.Soon else PickupWaitPhase.Free,
        )
    }
    // Elapsed minutes round up, so the first second after freeUntil already counts as one minute.
    // Example: 61 s past freeUntil gives ceil(1.02) = 2 minutes.
    val elapsedMinutes = ceil((nowMs - freeUntilMs) / 60_000.0).toLong().coerceAtLeast(1)
    val elapsed = deadlineMinutesText(elapsedMinutes)
    // Paid waiting needs both the flag and a positive rate; otherwise the unpaid elapsed form is
    // shown.
    return if (waiting.paidEnabled && waiting.paidTokensPerMinute > 0) {
        // The amount is elapsed minutes times the per-minute rate, for example 2 minutes at 15
        // gives 30.
        val amount = elapsedMinutes * waiting.paidTokensPerMinute
        PickupWaitPresentation(
            label = "Платное ожидание",
            timer = elapsed,
            detail = "$amount кр. по ${waiting.paidTokensPerMinute} кр./мин",
            phase = PickupWaitPhase.Paid,
        )
    } else {
        PickupWaitPresentation(
            label = "Бесплатное ожидание закончилось",
            timer = elapsed,
            detail = "Платное ожидание для этой точки не включено",
            phase = PickupWaitPhase.Elapsed,
        )
    }
}

/**
 * Instructions that are null, blank, the word null or a lone dash give null, so no empty hint is
 * shown.
 */
fun pickupEntryHint(job: CourierRequestDetailDto): String? {
    val raw = job.pickupPoint?.pickupInstructions?.trim().orEmpty()
    if (raw.isBlank() || raw.equals("null", ignoreCase = true) || raw == "-") return null
    return raw
}

/**
 * Keeps only the digits, plus a leading '+' when the trimmed input starts with one; spaces,
 * dashes, brackets and any '+' elsewhere are dropped. Fewer than five digits counts as not
 * dialable. Example: " +7 (900) 123-45-67" gives +79001234567.
 */
fun dialablePhone(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    if (value.isBlank() || value.equals("null", ignoreCase = true) || value == "-") return null
    val hasPlus = value.startsWith("+")
    val digits = value.filter { it.isDigit() }
    if (digits.length < 5) return null
    return if (hasPlus) "+$digits" else digits
}

/**
 * A blank title becomes null, and the phone is passed through dialablePhone.
 */
fun pickupPointContact(job: CourierRequestDetailDto): PickupPointContact =
    PickupPointContact(
        title = job.pickupPoint?.title?.takeIf { it.isNotBlank() },
        dialablePhone = dialablePhone(job.pickupPoint?.contactPhone),
    )

/**
 * A phone wins over chat; chat is offered only when there is no phone.
 */
fun pickupContactAction(contact: PickupPointContact, chatAvailable: Boolean): PickupContactAction = when {
    contact.hasPhone -> PickupContactAction.Dial
    chatAvailable -> PickupContactAction.Chat
    else -> PickupContactAction.Unavailable
}

/**
 * Allowed only when actions are enabled and the status, after trimming and lowercasing, is exactly
 * on_the_way.
 */
fun canConfirmCustomerPayment(status: String?, actionsEnabled: Boolean): Boolean =
    actionsEnabled && status?.trim()?.lowercase() == "on_the_way"

/**
 * An unrecognised or null method gives null, so callers can leave out the method label.
 */
fun paymentMethodLabel(expectedMethod: String?): String? = when (expectedMethod?.trim()?.lowercase()) {
    "cash" -> "Наличными"
    "terminal" -> "Картой"
    "paid" -> "Оплачено"
    else -> null
}

/**
 * Always returns three signals in a fixed order: call, SMS, link.
 */
fun notificationSignals(
    status: String?,
    robotStatus: String?,
    smsEnabled: Boolean?,
    smsOnTheWayState: String?,
    shareLinkPresent: Boolean,
    shareLinkOpened: Boolean,
    shareLinkSentBy: String? = null,
): List<NotificationSignal> = listOf(
    callSignal(robotStatus),
    smsSignal(status, smsEnabled, smsOnTheWayState, shareLinkSentBy),
    linkSignal(shareLinkPresent, shareLinkOpened),
)

/**
 * Whether the share link exists and whether it was opened come from recipientShareLink and its
 * recipientOpenedAt being non-null.
 */
fun notificationSignals(job: CourierRequestDetailDto): List<NotificationSignal> = notificationSignals(
    status = job.status,
    robotStatus = job.robotNotification?.status,
    smsEnabled = job.autoSms?.enabled,
    smsOnTheWayState = job.autoSms?.onTheWay?.state,
    shareLinkPresent = job.recipientShareLink != null,
    shareLinkOpened = job.recipientShareLink?.recipientOpenedAt != null,
    shareLinkSentBy = job.recipientShareLink?.sentBy,
)

/**
 * A missing status, or the word null, means no call has been attempted yet and is shown as Idle,
 * while an unrecognised value becomes Unknown.
 */
private fun callSignal(robotStatus: String?): NotificationSignal = when (robotStatus.normalized()) {
    "played" -> NotificationSignal(
        NotificationChip.Call,
        "Дозвонились",
        "КУПОЛ дозвонился: сообщение воспроизведено",
        SignalState.Success,
    )
    "pending", "calling" -> NotificationSignal(
        NotificationChip.Call,
        "Звоним…",
        "КУПОЛ звонит клиенту",
        SignalState.Progress,
    )
    "no_answer" -> NotificationSignal(
        NotificationChip.Call,
        "Нет ответа",
        "Клиент не ответил на автоматический звонок",
        SignalState.Warning,
    )
    "failed" -> NotificationSignal(
        NotificationChip.Call,
        "Не дозвонились",
        "Не удалось уведомить клиента звонком",
        SignalState.Error,
    )
    "skipped" -> NotificationSignal(
        NotificationChip.Call,
        "Звонок не был",
        "Автоматическое уведомление не выполнялось",
        SignalState.Idle,
    )
    null -> NotificationSignal(
        NotificationChip.Call,
        "Звонок —",
        "Робот-звонок ещё не выполнялся",
        SignalState.Idle,
    )
    else -> NotificationSignal(
        NotificationChip.Call,
        "Звонок —",
        "Результат звонка не подтверждён",
        SignalState.Unknown,
    )
}

/**
 * Chooses the SMS chip in a fixed priority: any auto-SMS state first, then a share link sent by
 * the courier, then an auto-SMS still waiting to be sent, then whoever else sent the share link.
 */
private fun smsSignal(
    status: String?,
    enabled: Boolean?,
    onTheWayState: String?,
    shareSentBy: String?,
): NotificationSignal {
    // A known auto-SMS state takes precedence over who sent the share link.
    when (onTheWayState.normalized()) {
        "delivered" -> return NotificationSignal(
            NotificationChip.Sms,
            "SMS доставлено",
            "Клиент получил SMS со ссылкой",
            SignalState.Success,
        )
        "sent" -> return NotificationSignal(
            NotificationChip.Sms,
            "SMS отправлено",
            "SMS отправлено клиенту",
            SignalState.Success,
        )
        "pending" -> return NotificationSignal(
            NotificationChip.Sms,
            "SMS в отправке",
            "КУПОЛ отправляет клиенту SMS",
            SignalState.Progress,
        )
        "failed" -> return NotificationSignal(
            NotificationChip.Sms,
            "SMS: ошибка",
            "Не удалось отправить клиенту SMS",
            SignalState.Error,
        )
        "skipped" -> return NotificationSignal(
            NotificationChip.Sms,
            "SMS не было",
            "Автоматическое SMS не отправлялось",
            SignalState.Idle,
        )
        // Only a missing state falls through to the share-link checks; any other unrecognised
        // value stops here as Unknown.
        null -> Unit
        else -> return NotificationSignal(
            NotificationChip.Sms,
            "SMS —",
            "Статус SMS не подтверждён",
            SignalState.Unknown,
        )
    }
    // Because of normalized, the sender comparisons ignore case and surrounding spaces.
    val sender = shareSentBy.normalized()
    if (sender == "courier" || sender == "both") {
        return NotificationSignal(
            NotificationChip.Sms,
            "SMS подготовлено",
            "Текст SMS подготовлен в приложении курьера. Подтверждения отправки сервер не получает — открытие ссылки клиентом видно отдельно",
            SignalState.Idle,
        )
    }
    // With auto-SMS enabled and the job neither done nor on the way, the SMS is still expected.
    // The on_the_way test uses the same trim and lowercase as canConfirmCustomerPayment.
    if (enabled == true && jobStage(status) != JobStage.Done && status?.trim()?.lowercase() != "on_the_way") {
        return NotificationSignal(
            NotificationChip.Sms,
            "SMS ожидается",
            "SMS отправится, когда вы нажмёте «Везу клиенту»",
            SignalState.Idle,
        )
    }
    // Reached only when there is no auto-SMS state and the courier did not send the link; a null,
    // empty or unlisted sender gets the default idle text.
    return when (sender) {
        "kupol" -> NotificationSignal(
            NotificationChip.Sms,
            "SMS отправлено",
            "КУПОЛ принял отправку SMS со ссылкой; доставка клиенту не подтверждена",
            SignalState.Success,
        )
        "unknown" -> NotificationSignal(
            NotificationChip.Sms,
            "SMS —",
            "Ссылка дошла до клиента, но кто и когда отправил SMS, сервер не знает",
            SignalState.Unknown,
        )
        "sender" -> NotificationSignal(
            NotificationChip.Sms,
            "SMS —",
            "Ссылку «Подробности доставки» отправила точка; ручного SMS курьера не было",
            SignalState.Idle,
        )
        else -> NotificationSignal(
            NotificationChip.Sms,
            "SMS —",
            "Автоматическое SMS не отправлялось",
            SignalState.Idle,
        )
    }
}

/**
 * Known reason codes get a specific message. A null or unknown code falls back to a generic
 * message whose wording depends on whether the job is in the pickup stage.
 */
fun orderCallUnavailableText(reasonCode: String?, isPickupStage: Boolean): String {
    val target = if (isPickupStage) {
        "Звонок на точку через КУПОЛ сейчас недоступен"
    } else {
        "Звонок получателю через КУПОЛ сейчас недоступен"
    }
    return when (reasonCode.normalized()) {
        "status_not_allowed" -> "Звонок через КУПОЛ недоступен на этом этапе заявки"
        "no_courier" -> "Заявка ещё не назначена курьеру"
        "transfer_pending" -> "Заявка передаётся другому курьеру"
        "phone_not_verified" -> "Подтвердите свой номер телефона в профиле"
        "call_in_progress" -> "Звонок по этой заявке уже идёт"
        "target_phone_missing" -> "Телефон второй стороны недоступен"
        "same_phone" -> "Номер второй стороны совпадает с вашим — звонить некому"
        "not_enabled" -> "Звонок через КУПОЛ не включён для этой доставки"
        "service_unavailable" -> "Телефония КУПОЛ временно недоступна"
        else -> target
    }
}

/**
 * The map shows only outside the pickup stages, with a visible delivery address and coordinates
 * that pass isValidLatitude and isValidLongitude; Done jobs are not excluded by this check.
 */
fun canShowDeliveryMap(status: String?, lat: Double?, lng: Double?, addressHidden: Boolean): Boolean =
    jobStage(status) !in setOf(JobStage.Pickup, JobStage.AtPickup) &&
        !addressHidden &&
        isValidLatitude(lat) &&
        isValidLongitude(lng)

/**
 * addressHidden comes from jobDestination, so outside the pickup stages it is true exactly when
 * the delivery address is blank, the word null or a dash.
 */
fun canShowDeliveryMap(job: CourierRequestDetailDto): Boolean = canShowDeliveryMap(
    status = job.status,
    lat = job.deliveryLat,
    lng = job.deliveryLng,
    addressHidden = jobDestination(job).addressHidden,
)

/**
 * The opened flag is read only when a link exists; with no link it is ignored.
 */
private fun linkSignal(present: Boolean, opened: Boolean): NotificationSignal {
    if (!present) {
        return NotificationSignal(
            NotificationChip.Link,
            "Ссылки нет",
            "Ссылка «Подробности доставки» не создавалась",
            SignalState.Idle,
        )
    }
    return if (opened) {
        NotificationSignal(
            NotificationChip.Link,
            "Ссылка открыта",
            "Клиент открыл ссылку «Подробности доставки»",
            SignalState.Success,
        )
    } else {
        NotificationSignal(
            NotificationChip.Link,
            "Ссылка не открыта",
            "Клиент ещё не открывал ссылку",
            SignalState.Idle,
        )
    }
}

/**
 * Trims and lowercases, then turns empty text and the literal word null into null, so the when
 * blocks can use a single null branch for missing values.
 */
private fun String?.normalized(): String? = this?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != "null" }

/**
 * Strips a leading channel word from the label for compact chips, capitalises what remains and
 * shows a dash if nothing is left. "SMS: " is removed before "SMS " so the colon form loses its
 * colon too. Example: "SMS доставлено" becomes "Доставлено".
 */
fun notificationShortLabel(signal: NotificationSignal): String =
    signal.label
        .removePrefix("SMS: ")
        .removePrefix("SMS ")
        .removePrefix("Ссылка ")
        .removePrefix("Звонок ")
        .replaceFirstChar { it.uppercase() }
        .ifBlank { "—" }

/**
 * Passes both the pickup point's title and address and the recipient's name and address; the stage
 * then decides which pair is shown.
 */
fun jobDestination(job: CourierRequestDetailDto): JobDestination = jobDestination(
    status = job.status,
    pointTitle = job.pickupPoint?.title,
    pointAddress = job.pickupPoint?.address,
    recipientName = job.recipientName,
    deliveryAddress = job.deliveryAddress,
    deliveryToDoor = job.deliveryToDoor,
)

/**
 * Pickup stages describe the pickup point and use a placeholder for a missing address, which is
 * never marked hidden. Later stages, including Done, describe the recipient, and a missing
 * delivery address is reported as hidden.
 */
fun jobDestination(
    status: String?,
    pointTitle: String?,
    pointAddress: String?,
    recipientName: String?,
    deliveryAddress: String?,
    deliveryToDoor: Boolean,
): JobDestination {
    val stage = jobStage(status)
    val isPickupLeg = stage == JobStage.Pickup || stage == JobStage.AtPickup
    return if (isPickupLeg) {
        JobDestination(
            caption = "Точка забора",
            title = pointTitle.visibleTextOrNull(),
            address = pointAddress.visibleTextOrNull() ?: "Адрес не указан",
            addressHidden = false,
            hint = null,
        )
    } else {
        val address = deliveryAddress.visibleTextOrNull()
        JobDestination(
            caption = "Получатель",
            title = recipientName.visibleTextOrNull(),
            address = address ?: "Адрес скрыт",
            addressHidden = address == null,
            hint = if (deliveryToDoor) "Доставка до двери квартиры" else null,
        )
    }
}

/**
 * Uses the same empty markers as pickupEntryHint: null, blank, the word null in any case and a
 * lone dash all count as missing.
 */
private fun String?.visibleTextOrNull(): String? {
    val value = this?.trim().orEmpty()
    return value.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) && it != "-" }
}

/**
 * Formats kopecks as rubles with Russian locale grouping; null, zero or negative amounts give
 * null. Whole rubles omit decimals: 150000 gives "1 500 ₽", and 150050 gives "1 500,50 ₽" with the
 * locale's comma as the decimal separator.
 */
fun paymentAmountText(amountKopecks: Int?): String? {
    val amount = amountKopecks?.takeIf { it > 0 } ?: return null
    val locale = Locale.forLanguageTag("ru-RU")
    val formatted = if (amount % 100 == 0) {
        String.format(locale, "%,d ₽", amount / 100)
    } else {
        String.format(locale, "%,.2f ₽", amount / 100.0)
    }
    // Locale grouping may use non-breaking spaces; normalize them to plain spaces.
    return formatted.replace('\u00A0', ' ').replace('\u202F', ' ')
}

/**
 * A prepaid or not-required payment wins over any status. Known statuses then map to fixed texts,
 * and any other status is treated as money still to be collected.
 */
fun customerPaymentSummary(payment: CourierCustomerPaymentDto, canConfirm: Boolean): CustomerPaymentSummary {
    val amount = paymentAmountText(payment.amountKopecks)
    val methodLabel = paymentMethodLabel(payment.expectedMethod)
    // Only expectedMethod is normalised; status is compared exactly, so a status with different
    // case or spaces falls to the else branch.
    val isPaid = payment.expectedMethod?.trim()?.lowercase() == "paid" || payment.status == "not_required"
    if (isPaid) {
        return CustomerPaymentSummary(
            title = "Оплата подтверждена",
            detail = "Получать деньги от клиента не нужно",
            amountLabel = null,
            tone = PaymentTone.Paid,
        )
    }
    return when (payment.status) {
        "collected" -> {
            val detail = when {
                // A terminal collection mentions the terminal, with the amount when it is known;
                // other methods show the amount or a generic line.
                payment.actualMethod == "terminal" && amount != null -> "$amount через терминал"
                payment.actualMethod == "terminal" -> "Через терминал"
                amount != null -> "Получено $amount"
                else -> "Оплата получена"
            }
            CustomerPaymentSummary("Оплата принята", detail, null, PaymentTone.Paid)
        }
        "disputed" -> CustomerPaymentSummary(
            title = "Спор по наличным",
            detail = "Витрина сообщила, что не получила наличные",
            amountLabel = null,
            tone = PaymentTone.Problem,
        )
        "collection_failed" -> CustomerPaymentSummary(
            title = "Оплата не получена",
            detail = "Свяжитесь с клиентом или витриной",
            amountLabel = null,
            tone = PaymentTone.Problem,
        )
        "cash_handed_over" -> CustomerPaymentSummary(
            title = "Наличные переданы",
            detail = "Ожидается подтверждение витрины",
            amountLabel = null,
            tone = PaymentTone.Pending,
        )
        "cash_handover_pending" -> CustomerPaymentSummary(
            title = "Передайте наличные витрине",
            detail = amount?.let { "Передайте $it в пункте самовывоза" } ?: "Передайте наличные в пункте самовывоза",
            amountLabel = null,
            tone = PaymentTone.Action,
        )
        "cash_received_by_seller" -> CustomerPaymentSummary(
            title = "Расчёт завершён",
            detail = "Витрина подтвердила получение наличных",
            amountLabel = null,
            tone = PaymentTone.Paid,
        )
        else -> {
            // When confirmation is allowed, the title becomes an action that depends on the
            // expected method: terminal, or anything else including cash and null. Otherwise a
            // passive line lists the method and the amount.
            if (canConfirm) {
                CustomerPaymentSummary(
                    title = if (payment.expectedMethod?.trim()?.lowercase() == "terminal") {
                        "Принять оплату картой"
                    } else {
                        "Получить наличными"
                    },
                    detail = amount?.let { "К получению · $it" } ?: "Сумму уточнит точка",
                    amountLabel = amount,
                    tone = PaymentTone.Pending,
                )
            } else {
                CustomerPaymentSummary(
                    title = "Оплата при вручении",
                    detail = listOfNotNull(methodLabel, amount).joinToString(" · ").ifBlank { "Сумму уточнит точка" },
                    amountLabel = amount,
                    tone = PaymentTone.Pending,
                )
            }
        }
    }
}
