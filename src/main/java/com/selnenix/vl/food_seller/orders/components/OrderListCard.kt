/*
 * Shows one order in a list as a card wrapped in a swipe container. Swiping from the start edge
 * runs the order's quick action, swiping from the end edge calls the customer, and tapping opens
 * the details. OrderListCard works out which swipe directions are allowed and installs a confirm
 * callback that fires the action but refuses the dismissal, so the row springs back. CardBody lays
 * out the status chip, name, chat badge, time, meta, payment, and address rows, plus a
 * quick-action button. The private helpers pick colors from status keys and due severity, and
 * strip fixed prefixes from text prepared by OrderCardUi.
 */
package com.selnenix.vl.food_seller.orders.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.orders.DueSeverity
import com.selnenix.vl.food_seller.orders.OrderCardUi

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderListCard(
    order: OrderCardUi,
    inProgress: Boolean,
    onOpen: () -> Unit,
    onCall: (String) -> Unit,
    onQuickAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The flag requires an active order, a quick action, and no request already in flight. It both
    // enables the start-to-end swipe and is checked again inside the swipe callback, so that a
    // stale enabled state still cannot run the action.
    val canQuickAction = order.isActive && order.quickAction != null && !inProgress
    // Only a null phone disables the call swipe; any non-null string, even an empty one, enables
    // it and is what gets passed to onCall.
    val canCall = order.phone != null

    // The lambda is rebuilt whenever the order, the flag, or either callback changes. onOpen is
    // left out of the keys because the swipe never uses it.
    val onSwipe = remember(order, canQuickAction, onQuickAction, onCall) {
        { value: SwipeToDismissBoxValue ->
            when (value) {
                SwipeToDismissBoxValue.StartToEnd -> if (canQuickAction) onQuickAction()
                // The phone is read again from the order rather than trusted from canCall, so
                // onCall only ever receives a non-null number.
                SwipeToDismissBoxValue.EndToStart -> order.phone?.let(onCall)
                // Settled needs no action, but it still falls through to the shared false result.
                SwipeToDismissBoxValue.Settled -> Unit
            }
            // Не удаляем строку из списка — она возвращается на место.
            false
        }
    }
    // The callback runs when a swipe passes the threshold and always returns false. The action
    // fires at that moment, and the state never settles on a dismissed value. The state keeps the
    // first callback it was given, so that callback reads the newest onSwipe.
    val currentOnSwipe by rememberUpdatedState(onSwipe)
    val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = { currentOnSwipe(it) })

    // A direction that is turned off cannot be dragged at all, so the callback branch for it is
    // never reached in that state.
    SwipeToDismissBox(
        state = dismissState,
        modifier = modifier,
        enableDismissFromStartToEnd = canQuickAction,
        enableDismissFromEndToStart = canCall,
        backgroundContent = {
            SwipeBackground(value = dismissState.dismissDirection, label = order.quickAction?.label)
        },
    ) {
        // The card gets the same onQuickAction as the swipe, so the button and the gesture trigger
        // one shared action.
        CardBody(order = order, inProgress = inProgress, onOpen = onOpen, onQuickAction = onQuickAction)
    }
}

// Свайп вправо — быстрое действие, иначе — звонок.
@Composable
private fun SwipeBackground(
    value: SwipeToDismissBoxValue,
    label: String?,
) {
    // dismissDirection is Settled while the row is idle, and that counts as not a quick action. An
    // untouched row therefore has the call styling ready behind it, aligned to the end edge.
    val isQuickAction = value == SwipeToDismissBoxValue.StartToEnd
    val color = if (isQuickAction) OrdersColors.success else OrdersColors.info
    // The clip comes before the background so the tinted fill follows the rounded shape; the fill
    // is the same color at 12% opacity.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(18.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 20.dp),
        contentAlignment = if (isQuickAction) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (isQuickAction) {
                Icon(Icons.Filled.Check, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                // With no quick action the label is null and an empty text is drawn. That case is
                // only reachable while dragging left, since the right swipe is then disabled.
                Text(label ?: "", color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            } else {
                Text(
                    stringResource(R.string.food_seller_order_call),
                    color = color,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Filled.Call, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
            }
        }
    }
}

@Composable
private fun CardBody(
    order: OrderCardUi,
    inProgress: Boolean,
    onOpen: () -> Unit,
    onQuickAction: () -> Unit,
) {
    // The whole card is clickable and opens the details. The quick-action button inside handles
    // its own clicks, so pressing it does not also open the order.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, OrdersColors.cardBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onOpen),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = OrdersColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            // A 2dp strip across the top shows the color chosen by orderAccentColor, so urgency
            // and stage can be seen at a glance.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(orderAccentColor(order)),
            )
            Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TinyChip(order.statusLabel, orderStatusChipColors(order.statusKey))
                Spacer(Modifier.width(7.dp))
                // weight(1f) gives the name all the space left in the row, so the name is the
                // element that ellipsizes, while the chip, badge, and time keep their width.
                Text(
                    order.customerName,
                    modifier = Modifier.weight(1f),
                    color = OrdersColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge only appears when there are unread messages; zero or a negative count
                // adds neither the badge nor its spacer.
                if (order.chatUnread > 0) {
                    Spacer(Modifier.width(5.dp))
                    ChatBadge(order.chatUnread)
                }
                Spacer(Modifier.width(6.dp))
                // The due text is shown when present; otherwise the creation text is shown with
                // its label stripped, for example "Создан: T" becomes "T". Either way the color
                // comes from dueSeverity.
                Text(
                    text = order.dueShort ?: order.createdText.removePrefix("Создан: "),
                    color = dueLabelColor(order.dueSeverity),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = stringResource(R.string.food_seller_order_open_details),
                    tint = OrdersColors.textHint,
                    modifier = Modifier.size(16.dp),
                )
            }

            Spacer(Modifier.height(4.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon tells delivery from pickup; the public code and the meta text are
                // joined with a middle dot.
                MetaLine(
                    vector = if (order.isDelivery) Icons.Filled.LocalShipping else Icons.Filled.Storefront,
                    text = "${order.publicCode} · ${order.metaText}",
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // The payment label reuses the chip color lookup, keyed by the payment status, but
                // takes only its foreground color.
                Text(
                    text = order.paymentLabel,
                    color = orderStatusChipColors(order.paymentStatusKey).foreground,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Spacer(Modifier.height(3.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = deliveryAddressLine(order),
                    modifier = Modifier.weight(1f),
                    color = OrdersColors.textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The button shows whenever a quick action exists, even on an inactive order, and
                // only inProgress disables it. The swipe is gated more strictly by canQuickAction.
                order.quickAction?.let { action ->
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = onQuickAction,
                        modifier = Modifier
                            .height(30.dp)
                            .width(132.dp),
                        enabled = !inProgress,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = OrdersColors.info),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        // While a request runs, a spinner replaces the label inside the fixed
                        // 132dp by 30dp button, so the row layout does not shift.
                        if (inProgress) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(15.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                        } else {
                            Text(
                                shortActionLabel(action.label),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            }
        }
    }
}

@Composable
private fun TinyChip(
    label: String,
    colors: StatusChipColors,
    modifier: Modifier = Modifier,
) {
    // The clip and background come before the padding, so the rounded fill surrounds the text with
    // 8dp by 3dp of inner space.
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colors.background)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = colors.foreground,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Сокращаем подписи кнопок: убираем «Отметить »/«Начать » и делаем первую букву заглавной.
private fun shortActionLabel(label: String): String =
    label.removePrefix("Отметить ").removePrefix("Начать ")
        .replaceFirstChar { it.uppercaseChar() }

/**
 * Builds a line from three optional parts. Example: "Доставка: S", "Заявка курьера: C", "Адрес: A"
 * give "S · C · A". The courier part is only read when a delivery status exists, and a missing
 * status drops the courier too.
 */
private fun deliveryAddressLine(order: OrderCardUi): String = buildString {
    order.deliveryStatusText?.let { status ->
        append(status.removePrefix("Доставка: "))
        order.courierText?.let { courier ->
            append(" · ")
            append(courier.removePrefix("Заявка курьера: "))
        }
    }
    order.addressText?.let { address ->
        if (isNotBlank()) append(" · ")
        append(address.removePrefix("Адрес: "))
    }
    // If nothing was written, or only whitespace, the method label is appended as the fallback.
    if (isBlank()) append(order.methodLabel)
}

@Composable
private fun MetaLine(
    vector: ImageVector,
    text: String,
    modifier: Modifier = Modifier,
) {
    // A 13dp hint-tinted icon sits before a single-line text that ellipsizes within the weight the
    // caller passes in.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            tint = OrdersColors.textHint,
            modifier = Modifier.size(13.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = text,
            color = OrdersColors.textSecondary,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun OrderFactLine(
    text: String,
    color: Color? = null,
) {
    // A null color falls back to the secondary text color; the 2dp top padding spaces out stacked
    // lines.
    Text(
        text = text,
        color = color ?: OrdersColors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(top = 2.dp),
    )
}

/**
 * The branches are checked in order, so overdue wins over any status. A "ready" order that is
 * overdue gets the error color, a "delivering" one gets the info color, and any other status gets
 * info at 72% opacity.
 */
@Composable
private fun orderAccentColor(order: OrderCardUi): Color = when {
    order.dueSeverity == DueSeverity.Overdue -> OrdersColors.error
    order.statusKey == "ready" -> OrdersColors.success
    order.statusKey in setOf("handoff", "delivering") -> OrdersColors.info
    else -> OrdersColors.info.copy(alpha = 0.72f)
}

@Composable
private fun ChatBadge(count: Int) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(OrdersColors.info.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.ChatBubbleOutline,
            contentDescription = null,
            tint = OrdersColors.info,
            modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.width(4.dp))
        // Counts above 99 are capped, so 100 shows "99+" and 42 shows "42", which keeps the badge
        // narrow.
        Text(
            text = if (count > 99) "99+" else count.toString(),
            color = OrdersColors.info,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
