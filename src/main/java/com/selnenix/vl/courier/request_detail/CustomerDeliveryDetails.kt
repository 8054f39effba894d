/*
 * Builds the customer's view of one courier delivery request as a scrolling list of cards.
 * CustomerDeliveryDetails reads the request item and its optional deliveryView from the Content
 * state, and the status decides which cards appear and in what order. Closed requests (delivered
 * or canceled) show cost and review near the top. Open ones show the smart-order card and put cost
 * after the courier card. The private composables draw the status header, the courier card with
 * chat and call actions, and the route card with a collapsible list of facts. User actions leave
 * only through the callbacks passed in, except courier chat, which starts an activity directly.
 */
package com.selnenix.vl.courier.request_detail

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierRequestChatActivity
import com.selnenix.vl.addresspicker.shortDeliveryAddress
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.courier.components.SmartOrderCard
import com.selnenix.vl.ordercall.OrderCallUiState
import com.selnenix.vl.ordercall.components.OrderCallCard

/**
 * smartOrderContent defaults to a SmartOrderCard built from userId, the item's publicCode and its
 * status. Callers may replace it. It is emitted only while the request is not closed.
 */
@Composable
internal fun CustomerDeliveryDetails(
    state: CourierRequestDetailUiState.Content,
    userId: Int,
    orderCallState: OrderCallUiState,
    onOrderCall: () -> Unit,
    onCancelClick: () -> Unit,
    onReviewClick: () -> Unit,
    modifier: Modifier = Modifier,
    smartOrderContent: @Composable () -> Unit = {
        SmartOrderCard(userId, state.item.publicCode, false, stateOverride = state.item.status)
    }
) {
    val context = LocalContext.current
    val item = state.item
    val deliveryView = item.deliveryView
    // Only these two exact status strings count as closed; any other value, including an unknown
    // one, is treated as an open request.
    val isClosed = item.status in setOf("delivered", "canceled")
    // These are the in-progress statuses. They turn on the chat and call actions, and they let the
    // courier card appear before a courier name is known, as long as acceptedCourierUserId is set.
    val showCourierPanel = item.status in setOf(
        "accepted",
        "to_pickup",
        "arrived_pickup",
        "picked_up",
        "on_the_way"
    )
    // Whatever rememberDeliveryUntil returns for nearbyUntil, a closed request never gets the
    // nearby highlight because of the !isClosed term.
    val isCourierNearby = rememberDeliveryUntil(deliveryView?.nearbyUntil) && !isClosed
    // The chat activity receives the user id and request id under these two extra keys, so it must
    // read exactly the same key strings.
    fun openCourierChat() {
        context.startActivity(
            Intent(context, CourierRequestChatActivity::class.java)
                .putExtra("courier_chat_user_id", userId)
                .putExtra("courier_chat_request_id", item.id)
        )
    }

    // Navigation-bar and IME padding keep the last item, usually the cancel button, clear of the
    // system bar and the keyboard.
    LazyColumn(
        modifier = modifier
            .navigationBarsPadding()
            .imePadding(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The status header is always the first item, whatever the status or deliveryView.
        item(key = "status") {
            CustomerStatusCard(
                content = state,
                isCourierNearby = isCourierNearby,
                isClosed = isClosed
            )
        }

        if (isClosed) {
            // The "cost" key is also used further down, but that branch runs only when !isClosed.
            // At most one of the two is ever emitted, which keeps LazyColumn keys unique.
            deliveryView?.cost?.let { cost ->
                item(key = "cost") { CustomerDeliveryCostCard(cost) }
            }
            if (item.status == "delivered") {
                // A null pendingReviewRequestId makes the let return null, and null == true is
                // false. So the form shows only when the pending id equals this item's id.
                val showLegacyReviewForm =
                    state.pendingReviewRequestId?.let { it == item.id } == true
                // The review card appears when a review already exists or when this request is the
                // pending one. Example: customerReview null and pendingReviewRequestId 42 on item
                // 42 gives a card; on item 43 it gives nothing.
                if (item.customerReview != null || showLegacyReviewForm) {
                    item(key = "review") {
                        ReviewCard(state, onReviewClick)
                    }
                }
            }
        } else {
            // On open requests, the smart-order slot takes the place that cost and review hold on
            // closed ones.
            item(key = "smart-order") {
                smartOrderContent()
            }
        }

        // The waiting card depends only on waiting data being present, not on status, so it can
        // also appear on a closed request.
        deliveryView?.waiting?.let { waiting ->
            item(key = "waiting") {
                CustomerWaitingCard(waiting, deliveryView.waitingHistory, state.zoneId)
            }
        }
        // customerMapForStatus decides from the status and the map data whether a map is shown; a
        // null result leaves the item out.
        customerMapForStatus(item.status, deliveryView?.map)?.let { map ->
            item(key = "map") { CustomerDeliveryMap(map, state.zoneId) }
        }
        // Example: status "accepted" with acceptedCourierUserId set and no courierName shows the
        // card with a Person icon and actions. Status "delivered" with a courierName shows the
        // card without actions.
        if (deliveryView?.courierName != null || (showCourierPanel && item.acceptedCourierUserId != null)) {
            item(key = "courier") {
                CustomerCourierCard(
                    deliveryView = deliveryView,
                    showActions = showCourierPanel,
                    onChat = ::openCourierChat,
                    orderCallState = orderCallState,
                    onOrderCall = onOrderCall
                )
            }
        }
        if (!isClosed) {
            deliveryView?.cost?.let { cost ->
                item(key = "cost") { CustomerDeliveryCostCard(cost) }
            }
        }
        // Route details are emitted for every status.
        item(key = "details") { CustomerRouteDetails(state) }
        if (state.timeline.isNotEmpty()) {
            item(key = "history") {
                // The expanded flag is kept with rememberSaveable inside the item, so it survives
                // configuration changes and starts collapsed.
                var showHistory by rememberSaveable { mutableStateOf(false) }
                CourierSectionCard {
                    DeliveryDisclosure(
                        label = "История доставки",
                        expanded = showHistory,
                        onToggle = { showHistory = !showHistory }
                    ) {
                        TimelineEntries(state.timeline)
                    }
                }
            }
        }
        // Both conditions must hold: the request is still open and the state allows cancelling.
        if (!isClosed && state.showCancelButton) {
            item(key = "cancel") {
                OutlinedButton(
                    onClick = onCancelClick,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Отменить заявку") }
            }
        }
    }
}

/**
 * Shows the status icon, title, a date or reason line and, for open requests, a progress row, in
 * colors taken from the status unless the courier is nearby.
 */
@Composable
private fun CustomerStatusCard(
    content: CourierRequestDetailUiState.Content,
    isCourierNearby: Boolean,
    isClosed: Boolean
) {
    val item = content.item
    val context = LocalContext.current
    val visual = CourierRequestStatusUi.visual(item.status)
    // The nearby state overrides the status colors, icon and title together so they stay
    // consistent.
    val containerColor = if (isCourierNearby) CourierColors.successContainer else visual.container
    val contentColor = if (isCourierNearby) CourierColors.successText else visual.onContainer
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = containerColor
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = if (isCourierNearby) Icons.Filled.LocationOn else visual.icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = contentColor
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = if (isCourierNearby) "Курьер совсем рядом!" else customerDeliveryStatus(item.status),
                        style = MaterialTheme.typography.titleLarge,
                        color = contentColor
                    )
                    if (isCourierNearby) {
                        Text(
                            text = "Приготовьтесь встретить курьера",
                            style = MaterialTheme.typography.bodyMedium,
                            color = contentColor
                        )
                    }
                    // Delivered gives "Вручено" plus deliveredAt. Canceled gives the cancel reason
                    // label. Any other status gives the deadline, unless the formatted text is
                    // blank or the delivery is overdue. A null result hides the line.
                    val dateLabel = when {
                        item.status == "delivered" ->
                            CourierRequestDetailFormat
                                .formatShortDateTime(item.deliveredAt, content.zoneId)
                                .takeIf(String::isNotBlank)
                                ?.let { "Вручено $it" }

                        item.status == "canceled" ->
                            CourierRequestStatusUi.cancelReasonLabel(context, item.cancelReason)

                        else ->
                            CourierRequestDetailFormat
                                .formatShortDateTime(item.deliveryDeadlineAt, content.zoneId)
                                .takeIf { it.isNotBlank() && !item.deliveryOverdue }
                                ?.let { "Плановый срок · $it" }
                    }
                    if (dateLabel != null) {
                        Text(
                            text = dateLabel,
                            style = MaterialTheme.typography.bodySmall,
                            color = contentColor
                        )
                    }
                }
            }
            // Progress is drawn only for open requests; closed ones end with the date line.
            if (!isClosed) {
                CustomerDeliveryProgress(item.status)
            }
        }
    }
}

@Composable
private fun CustomerCourierCard(
    deliveryView: CustomerDeliveryView?,
    showActions: Boolean,
    onChat: () -> Unit,
    orderCallState: OrderCallUiState,
    onOrderCall: () -> Unit
) {
    // Only these three transport codes are recognised. Anything else, or null, leaves the
    // transport null: the icon falls back to Person and no transport word goes into the vehicle
    // line.
    val transport = when (deliveryView?.transport) {
        "bicycle" -> "Велосипед" to Icons.AutoMirrored.Filled.DirectionsBike
        "car" -> "Автомобиль" to Icons.Filled.DirectionsCar
        "foot" -> "Пешком" to Icons.AutoMirrored.Filled.DirectionsWalk
        else -> null
    }
    val plate = CourierRequestDetailFormat.cleanDisplayText(deliveryView?.plate)
    // The plate has its own line, so it is stripped from the vehicle text.
    val vehicle = CourierRequestDetailFormat.cleanDisplayText(deliveryView?.vehicle)
        ?.let { raw ->
            if (plate == null) {
                raw
            } else {
                // Example: vehicle "Kia Rio · A123BC" and plate "a123bc" give "Kia Rio · " after
                // the case-insensitive replace, and "Kia Rio" after trimming. If the vehicle text
                // was only the plate, the blank result becomes null.
                raw
                    .replace(plate, "", ignoreCase = true)
                    .trim(' ', '·', ',', '-')
                    .takeIf { it.isNotBlank() }
            }
        }
    CourierSectionCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = transport?.second ?: Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Курьер",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                deliveryView?.courierName?.let {
                    Text(text = it, style = MaterialTheme.typography.titleMedium)
                }
                // Example: "Автомобиль · Kia Rio". When both parts are null the string is empty
                // and the line is skipped.
                val vehicleLine = listOfNotNull(transport?.first, vehicle).joinToString(" · ")
                if (vehicleLine.isNotBlank()) {
                    Text(text = vehicleLine, style = MaterialTheme.typography.bodyMedium)
                }
                plate?.let { Text("Госномер: $it", style = MaterialTheme.typography.bodySmall) }
            }
        }
        // The call card is shown beside chat only when the order-call state is not Hidden; both
        // are gated by showActions.
        if (showActions) {
            OutlinedButton(onClick = onChat) { Text("Чат с курьером") }
            if (orderCallState !is OrderCallUiState.Hidden) {
                OrderCallCard(
                    state = orderCallState,
                    onCall = onOrderCall,
                    compact = false
                )
            }
        }
    }
}

/**
 * Keeps a short summary visible (pickup title, shortened address, to-door flag) and puts the full
 * facts behind a collapsible section whose state survives recreation.
 */
@Composable
private fun CustomerRouteDetails(content: CourierRequestDetailUiState.Content) {
    var showDetails by rememberSaveable { mutableStateOf(false) }
    val item = content.item
    // The cleaned address is computed once and used twice: shortened in the summary and in full
    // under "Куда".
    val deliveryAddress = CourierRequestDetailFormat.cleanDisplayText(item.deliveryAddress)
    CourierSectionCard {
        CourierRequestDetailFormat
            .cleanDisplayText(item.pickupPoint?.title)
            ?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
        deliveryAddress?.let {
            // The summary shows shortDeliveryAddress of the cleaned text, capped at two lines with
            // an ellipsis.
            Text(
                text = shortDeliveryAddress(it),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (item.deliveryToDoor) {
            Text("До квартиры", style = MaterialTheme.typography.labelMedium)
        }
        // Each fact inside is added only when its cleaned or formatted value is non-null and
        // non-blank, so missing fields leave no empty rows.
        DeliveryDisclosure(
            label = "Детали доставки",
            expanded = showDetails,
            onToggle = { showDetails = !showDetails }
        ) {
            CourierRequestDetailFormat
                .cleanDisplayText(item.pickupPoint?.address)
                ?.let { DeliveryFact("Откуда", it) }
            deliveryAddress?.let { DeliveryFact("Куда", it) }
            CourierRequestDetailFormat
                .cleanDisplayText(item.recipientName)
                ?.let { DeliveryFact("Получатель", it) }
            CourierRequestDetailFormat
                .cleanDisplayText(item.recipientPhone)
                ?.let { DeliveryFact("Телефон", it) }
            // The planned pickup prefers pickupEtaAt and falls back to scheduledFor when the ETA
            // is null.
            CourierRequestDetailFormat
                .formatShortDateTime(item.pickupEtaAt ?: item.scheduledFor, content.zoneId)
                .takeIf(String::isNotBlank)
                ?.let { DeliveryFact("Плановый забор", it) }
            CourierRequestDetailFormat
                .formatShortDateTime(item.deliveryDeadlineAt, content.zoneId)
                .takeIf(String::isNotBlank)
                ?.let { DeliveryFact("Плановый срок", it) }
            CourierRequestDetailFormat
                .formatShortDateTime(item.createdAt, content.zoneId)
                .takeIf(String::isNotBlank)
                ?.let { DeliveryFact("Создана", it) }
            CourierRequestDetailFormat
                .cleanDisplayText(item.customerComment)
                ?.let { DeliveryFact("Комментарий", it) }
            // Unlike the other facts, restaurantNumber is shown as is, without cleanDisplayText.
            item.deliveryView?.restaurantNumber?.let { DeliveryFact("Номер заказа", it) }
        }
    }
}

/** The customer's rating of the courier once given, or the way to give it. */
@Composable
private fun ReviewCard(content: CourierRequestDetailUiState.Content, onReviewClick: () -> Unit) {
    val review = content.item.customerReview
    CourierSectionCard {
        Text("Оценка курьера", style = MaterialTheme.typography.titleMedium)
        if (review == null) {
            OutlinedButton(onClick = onReviewClick) { Text("Оценить курьера") }
        } else {
            Text("★".repeat(review.rating.coerceIn(0, 5)) + "☆".repeat(5 - review.rating.coerceIn(0, 5)), style = MaterialTheme.typography.titleLarge)
            CourierRequestDetailFormat.cleanDisplayText(review.comment)?.let { Text(it) }
        }
    }
}
