/*
 * Drives the courier's active-jobs list. It decides which statuses count as active, puts each job
 * into a today, tomorrow or other bucket by its scheduledFor time in the pickup city's zone, and
 * sorts a bucket by that instant. It also builds the per-card display data: the deadline label
 * with time and countdown, the point title, the destination address and the reward. Timestamps go
 * through parseToLocalDateTime and zones through resolveZone, which falls back to the server zone.
 * The object holds no state besides constants.
 */
package com.selnenix.vl.courier.active_jobs

import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.courier.DeadlineUrgency
import com.selnenix.vl.courier.JobDeadlineKind
import com.selnenix.vl.courier.JobStage
import com.selnenix.vl.courier.deadlineCountdown
import com.selnenix.vl.courier.deadlineEpochMillis
import com.selnenix.vl.courier.jobStage

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object CourierActiveJobsLogic {
    /**
     * Statuses are matched after trimming and lowercasing, so " Picked_Up" counts as active.
     */
    private val activeJobStatuses = setOf(
        "accepted",
        "to_pickup",
        "arrived_pickup",
        "picked_up",
        "on_the_way",
    )

    fun isActiveJobStatus(status: String?): Boolean {
        // A null status becomes an empty string, which is not in the set, so the result is false.
        return status?.trim()?.lowercase().orEmpty() in activeJobStatuses
    }

    fun filterAndSort(
        items: List<CourierRequestSummaryDto>,
        filter: String,
    ): List<CourierRequestSummaryDto> {
        // Only items whose bucket equals the filter string are kept, so an unknown filter gives an
        // empty list. Items without a parseable scheduledFor sort last via Long.MAX_VALUE, and id
        // breaks ties so the order is stable.
        return items
            .filter { item -> resolveBucket(item) == filter }
            .sortedWith(
                compareBy<CourierRequestSummaryDto> { item ->
                    resolveSortTimestamp(item) ?: Long.MAX_VALUE
                }.thenBy(CourierRequestSummaryDto::id),
            )
    }

    fun resolveBucket(item: CourierRequestSummaryDto): String {
        // "Today" is taken in the same zone that the scheduled time is converted to, so the day
        // comparison never mixes zones.
        val zoneId = item.pickupPoint?.serviceCityTimezone.resolveZone()
        // A missing or unparseable scheduledFor always lands in the other bucket.
        val scheduledAt = parseToLocalDateTime(item.scheduledFor, zoneId) ?: return FILTER_OTHER
        val today = LocalDate.now(zoneId)

        // Past days and days after tomorrow both fall into the other bucket.
        return when (scheduledAt.toLocalDate()) {
            today -> FILTER_TODAY
            today.plusDays(1) -> FILTER_TOMORROW
            else -> FILTER_OTHER
        }
    }

    /** Время для подписи в списке (ЧЧ:ММ в поясе [timezone]). */
    fun listTimeLabel(rawIso: String?, timezone: String?): String? {
        // With no parseable timestamp there is no label; otherwise a time of 1:05 in the resolved
        // zone gives "01:05".
        val millis = deadlineEpochMillis(rawIso) ?: return null
        val zoneId = timezone.resolveZone()
        val local = Instant.ofEpochMilli(millis).atZone(zoneId).toLocalTime()
        return "%02d:%02d".format(local.hour, local.minute)
    }

    /**
     * Дедлайн в списке активных заявок: забор → [scheduledFor], доставка → [deliveryDeadlineAt] из API.
     * Время в карточке всегда из строки API ([listTimeLabel]).
     */
    fun resolveListDeadline(
        status: String?,
        scheduledFor: String?,
        deliveryDeadlineAt: String?,
        timezone: String?,
        nowMs: Long,
    ): ListDeadline? {
        val stage = jobStage(status)
        // A finished job has no deadline, so it gets no deadline row at all.
        if (stage == JobStage.Done) return null

        // Pickup and AtPickup read scheduledFor, and every other non-Done stage reads
        // deliveryDeadlineAt.
        val isPickup = stage == JobStage.Pickup || stage == JobStage.AtPickup
        val rawDeadline = if (isPickup) scheduledFor else deliveryDeadlineAt
        // Without a usable time label the card gets no deadline. A null countdown still yields a
        // result, with isOverdue false and detail null.
        val timeLabel = listTimeLabel(rawDeadline, timezone) ?: return null
        val countdown = deadlineCountdown(
            deadlineEpochMs = deadlineEpochMillis(rawDeadline),
            nowMs = nowMs,
            kind = if (isPickup) JobDeadlineKind.Pickup else JobDeadlineKind.Delivery,
        )
        val isOverdue = countdown?.urgency == DeadlineUrgency.Overdue
        val label = when {
            isOverdue && isPickup -> "Забор просрочен"
            isOverdue -> "Доставка просрочена"
            isPickup -> "Забрать до"
            else -> "Доставить до"
        }
        // When overdue, the countdown text is dropped because the label already states the overdue
        // case.
        val detail = if (isOverdue) null else countdown?.text

        return ListDeadline(
            label = label,
            timeLabel = timeLabel,
            detail = detail,
            isOverdue = isOverdue,
        )
    }

    fun resolveListDeadline(
        item: CourierRequestSummaryDto,
        nowMs: Long,
    ): ListDeadline? = resolveListDeadline(
        status = item.status,
        scheduledFor = item.scheduledFor,
        deliveryDeadlineAt = item.deliveryDeadlineAt,
        timezone = item.pickupPoint?.serviceCityTimezone,
        nowMs = nowMs,
    )

    fun listPointTitle(item: CourierRequestSummaryDto): String? {
        // Blank titles and the placeholders "null" and "-" are hidden by returning null.
        return item.pickupPoint?.title?.takeIf { it.isVisibleListText() }
    }

    fun listDestinationAddress(item: CourierRequestSummaryDto): String? {
        val stage = jobStage(item.status)
        // Before pickup the card shows the pickup address; from pickup onward it shows the
        // delivery address.
        if (stage == JobStage.Pickup || stage == JobStage.AtPickup) {
            return item.pickupPoint?.address?.takeIf { it.isVisibleListText() }
        }
        return item.deliveryAddress.takeIf { it.isVisibleListText() }
    }

    fun listRewardTokens(item: CourierRequestSummaryDto): Int? {
        // A non-null courierRewardTokens wins even when it is zero. With 0 and chargedTokens 5,
        // the reward is 0, which gives null rather than 5.
        val reward = item.courierRewardTokens ?: item.chargedTokens ?: return null
        return reward.takeIf { it > 0 }
    }

    private fun String?.isVisibleListText(): Boolean {
        val text = this?.trim().orEmpty()
        if (text.isEmpty()) return false
        return !text.equals("null", ignoreCase = true) && text != "-"
    }

    private fun resolveSortTimestamp(item: CourierRequestSummaryDto): Long? {
        val zoneId = item.pickupPoint?.serviceCityTimezone.resolveZone()
        val scheduledAt = parseToLocalDateTime(item.scheduledFor, zoneId) ?: return null
        // The time is converted back with the same zone it was read in, so the sort key is the
        // parsed instant.
        return scheduledAt
            .atZone(zoneId)
            .toInstant()
            .toEpochMilli()
    }

    private fun parseToLocalDateTime(
        rawValue: String?,
        zoneId: ZoneId,
    ): LocalDateTime? {
        val raw = rawValue?.trim().orEmpty()
        if (raw.isBlank() || raw.equals("null", ignoreCase = true)) return null

        // The parsers are tried in order: offset, then a zoned value with a region id, then
        // zone-less ISO, then the space-separated yyyy-MM-dd HH:mm:ss form. The two zone-less
        // forms are read as server-zone time. Each failure yields null, so the next parser is
        // tried.
        return runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zoneId).toLocalDateTime() }.getOrNull()
            ?: runCatching { ZonedDateTime.parse(raw).withZoneSameInstant(zoneId).toLocalDateTime() }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(raw)
                    .atZone(serverZoneId)
                    .withZoneSameInstant(zoneId)
                    .toLocalDateTime()
            }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(raw, serverDateTimeFormatter)
                    .atZone(serverZoneId)
                    .withZoneSameInstant(zoneId)
                    .toLocalDateTime()
            }.getOrNull()
    }

    private fun String?.resolveZone(): ZoneId {
        val raw = this?.trim().orEmpty()
        if (raw.isBlank()) return serverZoneId
        // An invalid zone id falls back to the server zone instead of throwing.
        return runCatching { ZoneId.of(raw) }.getOrDefault(serverZoneId)
    }

    /**
     * Card deadline data: detail is null when overdue or when there is no countdown.
     */
    internal data class ListDeadline(
        val label: String,
        val timeLabel: String,
        val detail: String?,
        val isOverdue: Boolean,
    )

    internal data class PickupTiming(
        val label: String,
        val state: String?,
        val isOverdue: Boolean,
    )

    /**
     * Fallback zone for a missing or invalid timezone and for timestamps that carry no zone.
     */
    private val serverZoneId: ZoneId = ZoneId.of("Europe/Moscow")

    private val serverDateTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Bucket keys returned by resolveBucket and compared against the filter in filterAndSort.
     */
    const val FILTER_TODAY: String = "today"
    const val FILTER_TOMORROW: String = "tomorrow"
    const val FILTER_OTHER: String = "other"
}
