package com.selnenix.vl.partner.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.ui.res.stringResource
import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.R
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.PartnerPointDto
import com.selnenix.vl.partner.PartnerColors

/*
 * The partner screens' shared pieces: filter chip, section header, cards (info, metrics, rows,
 * delivery, point), status badge, the menu's navigation grid, loading and empty states.
 */

/** One filter chip: [id] goes back to the screen, [label] is shown. */
data class PartnerChip(val id: String, val label: String)

/** The courier's share of a delivery: the server's reward, else the charge at the payout rate (0 without one). */
fun CourierRequestSummaryDto.courierReward(): Int = courierRewardTokens
    ?: ((chargedTokens ?: 0).toLong() * (payoutPercentBps ?: 0) / 10_000L).toInt().coerceAtLeast(0)

/** The company's share: the server's fee, else what the charge leaves after [courierReward], floored at 0. */
fun CourierRequestSummaryDto.companyReward(courierReward: Int): Int = platformFeeTokens ?: ((chargedTokens ?: 0) - courierReward).coerceAtLeast(0)

private val cardShape = RoundedCornerShape(14.dp)

@Composable
private fun Modifier.partnerCard(onClick: (() -> Unit)? = null): Modifier = fillMaxWidth()
    .clip(cardShape)
    .background(PartnerColors.cardBackground)
    .border(1.dp, PartnerColors.metricBorder, cardShape)
    .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    .padding(12.dp)

@Composable
fun PartnerSectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = PartnerColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/** A card with a title, a value ([amount] or [formattedValue]) and up to two lines under it. */
@Composable
fun PartnerInfoCard(
    title: String,
    amount: String? = null,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    meta: String? = null,
    formattedValue: String? = null,
) {
    Column(modifier.partnerCard()) {
        Text(title, color = PartnerColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        (amount ?: formattedValue)?.let { Text(it, color = PartnerColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        listOfNotNull(subtitle, meta).filter { it.isNotBlank() }.forEach { Text(it, color = PartnerColors.textSecondary, fontSize = 13.sp) }
    }
}

@Composable
fun PartnerMetricRow(metrics: List<PartnerMetricData>, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        metrics.forEach { m ->
            Column(Modifier.weight(1f).clip(cardShape).background(m.tint).border(1.dp, PartnerColors.metricBorder, cardShape).padding(12.dp)) {
                Text(m.label, color = PartnerColors.textSecondary, fontSize = 12.sp)
                Text(m.value, color = PartnerColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                m.meta?.takeIf { it.isNotBlank() }?.let { Text(it, color = PartnerColors.textSecondary, fontSize = 11.sp) }
            }
        }
    }
}

/** Label–value rows in one card. */
@Composable
fun PartnerRowsCard(rows: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    Column(modifier.partnerCard()) {
        rows.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), color = PartnerColors.textSecondary, fontSize = 13.sp)
                Text(value, Modifier.weight(1.1f), color = PartnerColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun PartnerStatusBadge(label: String, active: Boolean, modifier: Modifier = Modifier) {
    Text(
        label,
        modifier.clip(RoundedCornerShape(10.dp)).background(if (active) PartnerColors.onlineGreenBg else PartnerColors.offlineGrayBg).padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (active) PartnerColors.onlineGreen else PartnerColors.offlineGray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** A delivery: number and status, point, address, courier, date, and the courier's and company's shares. */
@Composable
fun PartnerDeliveryCard(
    request: CourierRequestSummaryDto,
    courierReward: Int,
    companyReward: Int,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    Column(modifier.partnerCard(onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("#${request.id}", Modifier.weight(1f), color = PartnerColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(CourierStatusUi.requestLabel(context, request.status), color = PartnerColors.info, fontSize = 12.sp)
        }
        Text(request.pickupPoint?.title ?: "Точка не указана", color = PartnerColors.textPrimary, fontSize = 14.sp)
        Text(request.deliveryAddress, color = PartnerColors.textSecondary, fontSize = 13.sp)
        Text(request.acceptedCourier?.fullName ?: "Курьер не назначен", color = PartnerColors.textSecondary, fontSize = 13.sp)
        request.createdAt?.let { Text(it.take(16).replace('T', ' '), color = PartnerColors.textSecondary, fontSize = 12.sp) }
        Text("Курьеру: $courierReward · Компании: $companyReward", color = PartnerColors.amountPositive, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun PartnerPointCard(point: PartnerPointDto, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.partnerCard(onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(point.title, Modifier.weight(1f), color = PartnerColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            PartnerStatusBadge(if (point.isOpenNow) "Открыто" else "Закрыто", point.isOpenNow)
        }
        listOfNotNull(point.address, point.scheduleStatusLabel).forEach { Text(it, color = PartnerColors.textSecondary, fontSize = 13.sp) }
        Text("Доставок: ${point.deliveriesCount} · Сумма: ${point.chargedTokensTotal}", color = PartnerColors.textPrimary, fontSize = 13.sp)
    }
}

/** The menu's tiles, two to a row. */
@Composable
fun PartnerNavGrid(items: List<PartnerNavItem>, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { item ->
                    Column(Modifier.weight(1f).clip(cardShape).background(PartnerColors.navCardGradientStart).border(1.dp, PartnerColors.navCardBorder, cardShape)
                        .clickable(onClick = item.onClick).padding(12.dp)) {
                        Icon(item.icon, contentDescription = null, tint = PartnerColors.navCardText)
                        Text(item.title, color = PartnerColors.navCardText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(item.subtitle, color = PartnerColors.textSecondary, fontSize = 12.sp)
                    }
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** A grey placeholder the size of a delivery card. */
@Composable
fun DeliverySkeletonCard(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(14.dp)).background(PartnerColors.offlineGrayBg))
}

@Composable
fun PartnerLoadingState(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun PartnerEmptyState(title: String, subtitle: String, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    Column(modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        icon?.let { Icon(it, contentDescription = null, Modifier.size(40.dp), tint = PartnerColors.textSecondary) }
        Spacer(Modifier.height(8.dp))
        Text(title, color = PartnerColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = PartnerColors.textSecondary, fontSize = 13.sp)
    }
}

@Composable
fun PartnerLoadingCenter(modifier: Modifier = Modifier) = PartnerLoadingState(modifier)

@Composable
fun PartnerLoadingBlock(text: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = PartnerColors.textSecondary, fontSize = 14.sp)
    }
}

@Composable
fun PartnerEmptyBlock(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.fillMaxWidth().padding(32.dp), color = PartnerColors.textSecondary, fontSize = 14.sp)
}

/** The icon and label of a courier type (foot / bicycle / car); anything else reads as on foot. */
@Composable
fun courierTypeInfo(courierType: String?): Pair<ImageVector, String> = when (courierType?.lowercase()) {
    "bicycle", "bike" -> Icons.AutoMirrored.Filled.DirectionsBike to stringResource(R.string.partner_courier_type_bicycle)
    "car" -> Icons.Filled.DirectionsCar to stringResource(R.string.partner_courier_type_car)
    else -> Icons.AutoMirrored.Filled.DirectionsWalk to stringResource(R.string.partner_courier_type_foot)
}
