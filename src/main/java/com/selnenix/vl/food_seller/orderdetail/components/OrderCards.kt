/*
 * Composables that draw the cards of a seller's order detail screen from one
 * FoodSellerOrderDetailUiState.Content snapshot. Each internal card reads the state, draws inside
 * SectionCard, and reports taps and edits only through the lambdas it is given, so the screen's
 * caller owns every change. The isSaving flag is shared by the cards: it disables their controls
 * and swaps some button labels for a spinner. Private helpers handle the pieces with their own
 * rules: finance amounts, item line totals, and cleaning up history event text.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.orderdetail.DraftItemUi
import com.selnenix.vl.food_seller.orderdetail.EventUi
import com.selnenix.vl.food_seller.orderdetail.FoodSellerOrderDetailUiState
import com.selnenix.vl.food_seller.orderdetail.InfoRow
import com.selnenix.vl.food_seller.orderdetail.OrderInfoIcon

import java.util.Locale

/**
 * The action buttons receive no action object, so the caller must pair onPrimary, onSecondary and
 * onTertiary with state.primaryAction, secondaryAction and tertiaryAction. Each button is drawn
 * only when its action is non-null, and the title is drawn even if all three are null.
 */
@Composable
internal fun OrderQuickActionsCard(
    state: FoodSellerOrderDetailUiState.Content,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SectionCard(modifier = modifier) {
        SectionTitle(stringResource(R.string.food_seller_order_quick_actions_title))
        Spacer(Modifier.height(8.dp))

        state.primaryAction?.let { action ->
            Button(
                onClick = onPrimary,
                enabled = !state.isSaving,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = OrderDetailColors.info,
                ),
            ) {
                // While saving, the label is replaced by a 20dp spinner. The button keeps its
                // fixed 42dp height, so the card does not jump.
                if (state.isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = action.label,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // The row and its top spacer appear only if at least one secondary action exists. Each
        // button takes weight 1f, so a single button fills the whole width and two buttons split
        // it around the 8dp gap.
        if (state.secondaryAction != null || state.tertiaryAction != null) {
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                state.secondaryAction?.let { action ->
                    OutlinedButton(
                        onClick = onSecondary,
                        enabled = !state.isSaving,
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        shape = RoundedCornerShape(11.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                    ) {
                        // Each button may get only half the width, so its label is cut to one line
                        // with an ellipsis instead of growing the 40dp button.
                        Text(
                            text = action.label,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                state.tertiaryAction?.let { action ->
                    OutlinedButton(
                        onClick = onTertiary,
                        enabled = !state.isSaving,
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        shape = RoundedCornerShape(11.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                    ) {
                        Text(
                            text = action.label,
                            fontSize = 12.sp,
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

/**
 * Shows payment status, optional delivery status, then the remaining info rows. The delivery line
 * uses deliveryChipColors(state.payment.severity) only for the payment value's text colour.
 */
@Composable
internal fun OrderInfoCard(
    state: FoodSellerOrderDetailUiState.Content,
    modifier: Modifier = Modifier,
) {
    // Rows tagged Payment are dropped, so payment appears only through the payment status line
    // below. For example, rows [Payment, Schedule, Zone] become [Schedule, Zone].
    val infoRows = state.infoRows.filterNot { it.icon == OrderInfoIcon.Payment }
    SectionCard(modifier = modifier) {
        SectionTitle("Оплата и доставка")
        Spacer(Modifier.height(8.dp))
        CompactDetailLine(
            label = "Оплата",
            value = state.payment.statusLabel,
            valueColor = deliveryChipColors(state.payment.severity).foreground,
        )
        // The delivery line is skipped when delivery is null. Its value joins the status label and
        // the formatted courier request text with a middle dot.
        state.delivery?.let { delivery ->
            CompactDetailLine(
                label = "Доставка",
                value = "${delivery.statusLabel} · ${stringResource(R.string.food_seller_order_courier_request, delivery.courierRequestLabel)}",
            )
        }
        infoRows.forEachIndexed { index, row ->
            InfoRowView(row)
            // The gap goes only between rows, so the last row adds no trailing space. An empty
            // list draws nothing here.
            if (index != infoRows.lastIndex) {
                Spacer(Modifier.height(5.dp))
            }
        }
    }
}

/**
 * Draws one label/value pair. The weights 0.42 and 1 give the label about 30% of the row (0.42 /
 * 1.42 ≈ 0.296) and the value the rest. A null valueColor falls back to textPrimary, and the 5dp
 * bottom padding spaces out lines that follow each other.
 */
@Composable
private fun CompactDetailLine(
    label: String,
    value: String,
    valueColor: Color? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = OrderDetailColors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.weight(0.42f),
        )
        Text(
            text = value,
            color = valueColor ?: OrderDetailColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun InfoRowView(row: InfoRow) {
    Row(verticalAlignment = Alignment.Top) {
        // The icon is decorative, so it has no content description. Its 1dp top padding lines it
        // up with the first line of text next to it.
        Icon(
            imageVector = infoIcon(row.icon),
            contentDescription = null,
            tint = OrderDetailColors.textHint,
            modifier = Modifier
                .size(18.dp)
                .padding(top = 1.dp),
        )
        Spacer(Modifier.size(10.dp))
        Text(
            text = row.text,
            color = OrderDetailColors.textPrimary,
            fontSize = 12.sp,
        )
    }
}

/**
 * An exhaustive when over OrderInfoIcon. Adding a constant to that enum stops this from compiling
 * until a branch is added here.
 */
private fun infoIcon(icon: OrderInfoIcon): ImageVector = when (icon) {
    OrderInfoIcon.Payment -> Icons.Filled.CreditCard
    OrderInfoIcon.Schedule -> Icons.Filled.Schedule
    OrderInfoIcon.Method -> Icons.Filled.LocalShipping
    OrderInfoIcon.Payer -> Icons.Filled.Payments
    OrderInfoIcon.Zone -> Icons.Filled.Place
    OrderInfoIcon.Created -> Icons.Filled.AccessTime
}

/**
 * Lists the items, or a hint when there are none, then a summary line and the edit button. The
 * summary and the button are drawn in both cases.
 */
@Composable
internal fun OrderItemsCard(
    state: FoodSellerOrderDetailUiState.Content,
    onEditItems: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SectionCard(modifier = modifier) {
        SectionTitle(stringResource(R.string.food_seller_order_items_title))
        Spacer(Modifier.height(8.dp))
        if (state.items.isEmpty()) {
            SectionHint(stringResource(R.string.food_seller_order_empty_items))
        } else {
            state.items.forEachIndexed { index, item ->
                OrderItemRow(item)
                if (index != state.items.lastIndex) {
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The count and total come straight from state and are not recomputed from items. They can
        // therefore differ from the sum of the item rows if the state does.
        Text(
            text = stringResource(R.string.food_seller_order_items_summary, state.itemsCount, state.totalAmount),
            color = OrderDetailColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        state.itemsEditHint?.let { hint ->
            SectionHint(text = hint)
            Spacer(Modifier.height(8.dp))
        }
        // Editing needs both no save in progress and canEditItems. When editing is not allowed,
        // the button stays visible but disabled.
        OutlinedButton(
            onClick = onEditItems,
            enabled = !state.isSaving && state.canEditItems,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            shape = RoundedCornerShape(11.dp),
        ) {
            Text(stringResource(R.string.food_seller_order_edit_items))
        }
    }
}

/**
 * Draws nothing when state.finance is null, because of the early return. Otherwise the card shows
 * either what the seller owes the platform (direct payment) or what the seller is paid out.
 */
@Composable
internal fun OrderFinanceCard(
    state: FoodSellerOrderDetailUiState.Content,
    modifier: Modifier = Modifier,
) {
    val finance = state.finance ?: return
    val money = state.money
    // The method is trimmed and lowercased with Locale.ROOT, so " Cash_Courier " matches too,
    // whatever the device locale. A null paymentMethod gives null, which is not in the set, so the
    // card uses the payout layout.
    val isDirectPayment = state.paymentMethod?.trim()?.lowercase(Locale.ROOT) in setOf(
        "pay_on_pickup",
        "online_transfer",
        "cash_courier",
        "card_courier",
    )
    // The money values win when money and the field are non-null; otherwise commission and
    // acquiring fall back to finance. With no money value, the seller delivery share is 0.
    val commission = money?.platformCommissionAmount ?: finance.commissionAmount
    val acquiring = money?.acquiringAmount ?: finance.acquiringAmount
    val sellerDeliveryShare = money?.sellerDeliveryAmount ?: 0
    // This amount is used only in the direct-payment layout. For example, commission 120 plus
    // delivery share 50 gives 170 owed.
    val platformPayoutAmount = commission + sellerDeliveryShare
    SectionCard(modifier = modifier) {
        SectionTitle(if (isDirectPayment) "Расчёт с ВЕКТОРом" else "Расчёт выплаты")
        Spacer(Modifier.height(8.dp))
        FinanceLine("База комиссии", finance.financeBaseAmount)
        FinanceLine("Комиссия ВЕКТОР", commission)
        // In direct payment, acquiring is not added to the amount owed. It appears only as a hint,
        // and only when it is above 0.
        if (isDirectPayment) {
            if (sellerDeliveryShare > 0) {
                FinanceLine("Доставка за счёт селлера", sellerDeliveryShare)
            }
            if (acquiring > 0) {
                FinanceHint("Эквайринг ${acquiring} ₽ не удерживается при прямой оплате.")
            }
            // The explicit valueColor overrides the emphasis colour that FinanceLine would
            // otherwise pick.
            FinanceLine("К оплате ВЕКТОРу", platformPayoutAmount, emphasize = true, valueColor = Color(0xFFB45309))
        } else {
            FinanceLine("Эквайринг", acquiring)
            if (sellerDeliveryShare > 0) {
                FinanceLine("Доставка за счёт селлера", sellerDeliveryShare)
            }
            // The acquiring line above is shown for information only; the payout subtracts only
            // the delivery share, floored at 0. For example, 1000 − 50 shows 950, and 30 − 50
            // shows 0.
            FinanceLine("К выплате селлеру", (finance.sellerPayoutAmount - sellerDeliveryShare).coerceAtLeast(0), emphasize = true)
        }
        // The snapshot line appears only when calculatedAt is set, and a missing financeVersion is
        // shown as "v1".
        finance.calculatedAt?.let {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Snapshot: ${finance.financeVersion ?: "v1"}",
                color = OrderDetailColors.textHint,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Draws the label on the left and a whole-ruble amount on the right. A given valueColor beats the
 * emphasis colour, and emphasize also raises the amount to 14sp bold.
 */
@Composable
private fun FinanceLine(label: String, amount: Int, emphasize: Boolean = false, valueColor: Color? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = OrderDetailColors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = "$amount ₽",
            color = valueColor ?: if (emphasize) Color(0xFF15803D) else OrderDetailColors.textPrimary,
            fontSize = if (emphasize) 14.sp else 13.sp,
            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.SemiBold,
        )
    }
}

/**
 * Its spacers above and below are laid out by the caller's Column, so the hint gets 4dp on each
 * side between finance lines.
 */
@Composable
private fun FinanceHint(text: String) {
    Spacer(Modifier.height(4.dp))
    Text(
        text = text,
        color = OrderDetailColors.textHint,
        fontSize = 11.sp,
        lineHeight = 14.sp,
    )
    Spacer(Modifier.height(4.dp))
}

/**
 * Draws one item: an image, its name and unit price × quantity, and the line total at the end.
 */
@Composable
private fun OrderItemRow(ui: DraftItemUi) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The URL goes through NewsApi.resolveMediaUrl only when it is non-null. The clip comes
        // before the background, so the placeholder fill takes the rounded 9dp shape behind or
        // instead of the image.
        AsyncImage(
            model = ui.imageUrl?.let(NewsApi::resolveMediaUrl),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(OrderDetailColors.imagePlaceholder),
        )
        Spacer(Modifier.size(9.dp))
        // Weight 1f lets the name column take the free space and pushes the total to the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                ui.productName,
                color = OrderDetailColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "${ui.unitPrice} ₽ × ${ui.quantity}",
                color = OrderDetailColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The line total is computed here as unitPrice × quantity, for example 250 × 3 = 750, then
        // formatted with the price string.
        Text(
            text = stringResource(R.string.food_customer_price_format, ui.unitPrice * ui.quantity),
            color = OrderDetailColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The status and ready-time rows only call back to the caller to open their pickers. The comment
 * field is controlled: typed text appears only once the caller writes it back into
 * state.sellerComment. All three use the same rule as item editing: not saving and canEditItems.
 */
@Composable
internal fun OrderManageCard(
    state: FoodSellerOrderDetailUiState.Content,
    onEditStatus: () -> Unit,
    onEditReadyAt: () -> Unit,
    onSellerCommentChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    SectionCard(modifier = modifier) {
        SectionTitle(stringResource(R.string.food_seller_order_status_section))
        Spacer(Modifier.height(8.dp))
        state.itemsEditHint?.let { hint ->
            SectionHint(text = hint)
            Spacer(Modifier.height(8.dp))
        }

        ManageRow(
            label = stringResource(R.string.food_seller_order_status_picker),
            enabled = !state.isSaving && state.canEditItems,
            onClick = onEditStatus,
        ) {
            // The chip label is the option whose key equals selectedStatusKey. With no match, the
            // chip shows empty text but still takes its colours from the key.
            StatusChip(
                text = state.statusOptions.firstOrNull { it.key == state.selectedStatusKey }?.label.orEmpty(),
                colors = orderStatusChipColors(state.selectedStatusKey),
            )
        }
        Spacer(Modifier.height(6.dp))
        ManageRow(
            label = stringResource(R.string.food_seller_order_ready_at),
            enabled = !state.isSaving && state.canEditItems,
            onClick = onEditReadyAt,
        ) {
            // With no ready time set, the hint string is shown in the hint colour instead.
            Text(
                text = state.readyAtLabel ?: stringResource(R.string.food_seller_order_ready_at_hint),
                color = if (state.readyAtLabel != null) OrderDetailColors.textPrimary else OrderDetailColors.textHint,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = state.sellerComment,
            onValueChange = onSellerCommentChange,
            enabled = !state.isSaving && state.canEditItems,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.food_seller_order_seller_comment)) },
            placeholder = { Text(stringResource(R.string.food_seller_order_seller_comment_hint)) },
            maxLines = 2,
        )
    }
}

/**
 * Draws a rounded row that can be tapped: a label, a trailing content slot and a chevron. Clip
 * comes before background and clickable, so the fill and touch ripple follow the 12dp corners.
 * Padding comes after clickable, so the whole padded area takes taps.
 */
@Composable
private fun ManageRow(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(OrderDetailColors.innerSurface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = OrderDetailColors.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        // The caller's content sits between the weighted label and the chevron, so it lines up at
        // the right end.
        content()
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = OrderDetailColors.textHint,
            modifier = Modifier
                .padding(start = 6.dp)
                .size(20.dp),
        )
    }
}

@Composable
internal fun OrderCustomerCommentCard(comment: String, modifier: Modifier = Modifier) {
    SectionCard(modifier = modifier) {
        SectionTitle(stringResource(R.string.food_seller_order_customer_comment))
        Spacer(Modifier.height(8.dp))
        Text(comment, color = OrderDetailColors.textPrimary, fontSize = 14.sp)
    }
}

/**
 * Shows only the latest event plus a button that calls onToggle. Showing the full history is left
 * to the caller. If events is non-empty but lastEvent is null, only the button appears.
 */
@Composable
internal fun OrderHistoryCard(
    state: FoodSellerOrderDetailUiState.Content,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SectionCard(modifier = modifier) {
        SectionTitle("История")
        Spacer(Modifier.height(8.dp))
        if (state.events.isEmpty()) {
            SectionHint(stringResource(R.string.food_seller_order_no_events))
        } else {
            state.lastEvent?.let { LastEventLine(it) }
            Spacer(Modifier.height(2.dp))
            TextButton(onClick = onToggle, contentPadding = PaddingValues(0.dp)) {
                Text("История изменений")
            }
        }
    }
}

@Composable
private fun LastEventLine(ui: EventUi) {
    // The raw details are cleaned first, so internal revision markers never reach the summary
    // line.
    val details = cleanEventDetails(ui.details)
    val line = buildString {
        append("Последнее: ")
        append(ui.title)
        // The separator and details are added only when something remains after cleaning.
        // Otherwise the line ends at the title.
        if (!details.isNullOrBlank()) {
            append(" · ")
            append(details)
        }
    }
    Text(
        text = line,
        color = OrderDetailColors.textSecondary,
        fontSize = 12.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    Text(
        text = ui.meta,
        color = OrderDetailColors.textHint,
        fontSize = 11.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(top = 3.dp),
    )
}

/**
 * Trims each line, drops blank lines and revision marker lines, and joins the rest with " · ".
 * revision_id= is matched anywhere in a line; the other two markers only at its start. For
 * example, "  price changed \nrevision_number=3\n\nqty 2" becomes "price changed · qty 2", and
 * input that is empty or all blank becomes "".
 */
private fun cleanEventDetails(details: String): String {
    return details
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .filterNot { line ->
            line.contains("revision_id=", ignoreCase = true) ||
                line.startsWith("revision_number=", ignoreCase = true) ||
                line.startsWith("order_revision_created", ignoreCase = true)
        }
        .joinToString(" · ")
}

/**
 * A bottom bar drawn outside SectionCard. Its surface background and navigationBarsPadding keep
 * the two buttons above the system navigation bar. Both buttons are disabled while saving.
 */
@Composable
internal fun OrderSaveBar(
    state: FoodSellerOrderDetailUiState.Content,
    onReset: () -> Unit,
    onSave: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            onClick = onReset,
            enabled = !state.isSaving,
            modifier = Modifier
                .weight(1f)
                .height(46.dp),
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) {
            Text(
                text = "Сбросить",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Button(
            onClick = onSave,
            enabled = !state.isSaving,
            modifier = Modifier
                .weight(1f)
                .height(46.dp),
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = OrderDetailColors.info,
            ),
        ) {
            // The spinner replaces the label, but the fixed 46dp height keeps the bar the same
            // size during a save.
            if (state.isSaving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                // Wrapping is off and one line is allowed, so the label stays a single line even
                // in a narrow half-width button.
                Text(
                    text = "Сохранить",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
