/*
 * Renders the customer-facing delivery sections of a request detail screen in Compose: a four-step
 * progress bar, a waiting card with a live countdown, a cost card and shared helpers. The cards
 * build their rows from DeliveryFact and hide secondary details behind DeliveryDisclosure. Each
 * card keeps its own expanded flag in rememberSaveable state and passes a toggle lambda down.
 * Timestamps arrive as ISO-8601 instant strings and become epoch milliseconds through
 * deliveryEpoch. The waiting countdown adds local time measured since the last server snapshot,
 * and status codes are plain strings mapped to step indexes or Russian labels.
 */
package com.selnenix.vl.courier.request_detail

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierSectionCard
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * Maps the status to the index of the current step, 0 to 3. Any other code, including "canceled",
 * gives -1, so no bar is filled, no label is highlighted and every label reads as upcoming.
 * Matching is case-sensitive here, unlike customerDeliveryStatus.
 */
@Composable internal fun CustomerDeliveryProgress(status: String, modifier: Modifier = Modifier) {
    val active = when (status) {
        "accepted", "to_pickup", "transfer_pending", "arrived_pickup" -> 0
        "picked_up" -> 1
        "on_the_way" -> 2
        "delivered" -> 3
        else -> -1
    }
    // Both rows use four cells of equal weight with the same spacing, so each bar sits directly
    // above its label.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Bars up to and including the active index are filled; for example "picked_up" gives
            // active 1, so the first two bars use the primary color.
            repeat(4) { index ->
                Box(
                    modifier = Modifier.weight(1f).height(4.dp).background(
                        if (index <= active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                        CircleShape,
                    ),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            listOf("Назначен", "Забран", "В пути", "Вручён").forEachIndexed { index, label ->
                Text(
                    label,
                    Modifier.weight(1f).semantics {
                        // Once delivered, every step counts as completed
                        stateDescription = when {
                            // For "delivered" (active 3), the last label is announced as completed
                            // rather than current, while its color still follows the index ==
                            // active check.
                            index < active || active == 3 -> "Завершён"
                            index == active -> "Текущий этап"
                            else -> "Предстоит"
                        }
                    },
                    color = if (index == active) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * The caller owns the expanded state and flips it through onToggle. The header row is at least
 * 48dp tall and clickable as a button. The content is only composed while expanded.
 */
@Composable internal fun DeliveryDisclosure(
    label: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(
            role = Role.Button,
            onClick = onToggle,
        ).semantics(mergeDescendants = false) {
            // The state is exposed through semantics because the chevron icon has no content
            // description.
            stateDescription = if (expanded) "Развёрнуто" else "Свёрнуто"
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            Modifier.weight(1f),
            MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        Icon(
            if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    if (expanded) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable internal fun CustomerWaitingCard(wait: CustomerWaiting, history: List<CustomerWaitingEvent>, zone: ZoneId) {
    // Keyed on wait.active, so the details collapse again whenever waiting starts or ends.
    var expanded by rememberSaveable(wait.active) { mutableStateOf(false) }
    // A new serverNow snapshot resets elapsed to zero, because the countdown is always measured
    // from the latest snapshot.
    val elapsed = remember(wait.serverNow) { mutableLongStateOf(0L) }
    // Ticks every second while waiting is active, counting time since the last server snapshot
    LaunchedEffect(wait.active, wait.serverNow) {
        if (!wait.active) return@LaunchedEffect
        // elapsedRealtime is monotonic, so wall-clock changes on the device do not disturb the
        // tick. The loop runs until the effect is cancelled by a key change or by leaving
        // composition. While waiting is inactive, elapsed stays 0.
        val started = SystemClock.elapsedRealtime()
        while (true) {
            elapsed.longValue = SystemClock.elapsedRealtime() - started
            delay(1_000)
        }
    }
    // Prefer the server's remaining seconds; otherwise derive them from the free window end (rounded up)
    val remainingSeconds = wait.freeRemainingSeconds?.minus(elapsed.longValue / 1_000)
        ?: run {
            val until = deliveryEpoch(wait.freeUntil)
            val server = deliveryEpoch(wait.serverNow)
            if (until == null || server == null) null
            else ((until - server - elapsed.longValue + 999) / 1_000)
        }
    val paid = wait.charged
    // Order matters: an active wait always wins. A positive charge is shown only when finance data
    // is visible, and paidMinutes == 0 marks a wait that ended free.
    val statusText = when {
        wait.active -> "Курьер ожидает заказ"
        paid > 0 && wait.financeVisible -> "Ожидание завершено · +$paid 💎"
        wait.paidMinutes == 0 -> "Ожидание завершено · бесплатно"
        else -> "Ожидание завершено"
    }
    CourierSectionCard {
        if (wait.active) {
            Text(statusText, style = MaterialTheme.typography.titleMedium)
            // In the paid stage, estimated figures replace the free-time countdown. Money rows
            // also require financeVisible and a positive value.
            if (wait.stage == "paid") {
                DeliveryFact("Платное ожидание", "${wait.estimatedMinutes} мин")
                if (wait.financeVisible && wait.rate > 0) DeliveryFact("Тариф", "${wait.rate} 💎/мин")
                if (wait.financeVisible && wait.estimated > 0) DeliveryFact("Текущая стоимость", "${wait.estimated} 💎")
            } else if (remainingSeconds != null && remainingSeconds > 0) {
                DeliveryFact("Бесплатного ожидания осталось", duration(remainingSeconds))
            }
        }
        // When waiting is inactive, the status line is not shown above, so it becomes the
        // disclosure label instead.
        DeliveryDisclosure(if (wait.active) "Подробнее об ожидании" else statusText, expanded, { expanded = !expanded }) {
            wait.arrivedAt?.let { DeliveryFact("Прибытие", CourierRequestDetailFormat.timeOnly(it, zone)) }
            wait.plannedAt?.let { DeliveryFact("Плановый забор", CourierRequestDetailFormat.timeOnly(it, zone)) }
            wait.freeMinutes?.let { DeliveryFact("Бесплатный лимит", "$it мин") }
            wait.freeUntil?.let { DeliveryFact("Бесплатное окно до", CourierRequestDetailFormat.timeOnly(it, zone)) }
            wait.finishedAt?.let { DeliveryFact("Ожидание завершено в", CourierRequestDetailFormat.timeOnly(it, zone)) }
            wait.actualSeconds?.let { DeliveryFact("Фактическое ожидание", duration(it.toLong())) }
            wait.freeActualSeconds?.let { DeliveryFact("Бесплатное ожидание", duration(it.toLong())) }
            if (wait.paidMinutes > 0) DeliveryFact("Оплачиваемые минуты", "${wait.paidMinutes} мин")
            if (wait.financeVisible && paid > 0) DeliveryFact("Начислено", "$paid 💎")
            // The payer is shown only when paid waiting is enabled, and unrecognised payer codes
            // add no row.
            if (wait.paidEnabled) when (wait.payer) {
                "organization" -> DeliveryFact("Плательщик", "Организация")
                "customer" -> DeliveryFact("Плательщик", "Вы")
                "seller" -> DeliveryFact("Плательщик", "Продавец")
            }
            if (history.isNotEmpty()) {
                Text("История ожидания", style = MaterialTheme.typography.titleSmall)
                // Each event always shows its time; its minutes and charge rows appear only when
                // positive, and the charge also needs financeVisible.
                history.forEach { item ->
                    DeliveryFact(item.title, CourierRequestDetailFormat.timeOnly(item.at, zone))
                    if (item.minutes > 0) DeliveryFact("Оплачиваемые минуты", "${item.minutes} мин")
                    if (wait.financeVisible && item.charge > 0) DeliveryFact("Начислено", "${item.charge} 💎")
                }
            }
        }
    }
}

@Composable internal fun CustomerDeliveryCostCard(cost: CustomerDeliveryCost) {
    // Not keyed on cost, so the expansion survives updates to the cost data.
    var expanded by rememberSaveable { mutableStateOf(false) }
    CourierSectionCard {
        Text("Стоимость доставки", style = MaterialTheme.typography.titleMedium)
        Text(
            when {
                cost.refunded > 0 -> "Возвращено ${cost.refunded} 💎"
                cost.paymentState == "not_charged" -> "${cost.total} 💎 · К оплате"
                cost.debt > 0 -> "${cost.charged} 💎 · Оплачено частично"
                else -> "${cost.charged} 💎 · Оплачено"
            },
            style = MaterialTheme.typography.titleLarge,
        )
        if (cost.refunded > 0) DeliveryFact("Итоговые расходы", "${cost.net} 💎")
        if (cost.debt > 0) DeliveryFact("Задолженность", "${cost.debt} 💎")
        DeliveryDisclosure("Подробнее о стоимости", expanded, { expanded = !expanded }) {
            DeliveryFact("Основная стоимость", "${cost.base} 💎")
            if (cost.door > 0) DeliveryFact("До квартиры", "${cost.door} 💎")
            if (cost.waiting > 0) DeliveryFact("Платное ожидание", "${cost.waiting} 💎")
            DeliveryFact("Общая стоимость", "${cost.total} 💎")
            if (cost.refunded > 0) DeliveryFact("Было оплачено", "${cost.charged} 💎")
        }
    }
}

@Composable internal fun DeliveryFact(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.End)
    }
}

/**
 * Splits seconds into whole minutes and the remainder; for example, 125 gives "2 мин 5 с".
 */
private fun duration(seconds: Long): String = "${seconds / 60} мин ${seconds % 60} с"
/**
 * Returns null both for a missing string and for one that Instant.parse rejects, so callers treat
 * bad input as absent.
 */
internal fun deliveryEpoch(raw: String?): Long? = raw?.let {
    runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
}

// True until the given instant passes; re-checks at most every two minutes
@Composable internal fun rememberDeliveryUntil(raw: String?): Boolean {
    // A missing or unparseable instant yields false at once and starts no effect.
    val until = deliveryEpoch(raw) ?: return false
    var now by remember(until) { mutableLongStateOf(System.currentTimeMillis()) }
    // Each pass sleeps for the remaining time, clamped between 1 ms and two minutes, then re-reads
    // the wall clock. With 5 minutes left, it waits 120000 ms twice and then the final 60000 ms.
    // Updating now triggers the recomposition that returns false, after which the loop exits.
    LaunchedEffect(until) { while (now < until) { delay((until - now).coerceIn(1, 120_000)); now = System.currentTimeMillis() } }
    return now < until
}

internal const val CUSTOMER_NEARBY_TITLE = "Курьер совсем рядом!"
internal const val CUSTOMER_NEARBY_TEXT = "Приготовьтесь встретить курьера"
/**
 * Lower-cases the code first, so case does not matter. Unknown or empty codes fall back to the
 * searching-for-courier label.
 */
internal fun customerDeliveryStatus(status: String): String = when (status.lowercase()) {
    "accepted", "transfer_pending" -> "Курьер назначен"
    "to_pickup" -> "Курьер едет за заказом"
    "arrived_pickup" -> "Курьер прибыл за заказом"
    "picked_up" -> "Курьер забрал заказ"
    "on_the_way" -> "Курьер везёт ваш заказ"
    "delivered" -> "Доставка завершена"
    "canceled" -> "Доставка отменена"
    "waiting_scheduled_dispatch" -> "Доставка запланирована"
    else -> "Ищем курьера"
}
