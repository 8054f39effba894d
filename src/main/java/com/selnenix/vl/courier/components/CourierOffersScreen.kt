/*
 * Renders the courier's list of scheduled offers from a view model's state flow. The screen
 * switches between a loading spinner, an error panel with a retry button, and a scrolling list of
 * cards above a count footer. CourierOffersScreen collects uiState and picks a branch, and every
 * branch draws the same top bar first. In the content branch the list gets a reward function from
 * the view model. Each card gets its accent stripe and status badge colors from the raw status
 * string, through three when-mappers that trim and lowercase it. Tapping a card passes only the
 * item's id up to the caller, which handles navigation.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.R
import com.selnenix.vl.courier.CourierOffersUiState
import com.selnenix.vl.courier.CourierOffersViewModel
import com.selnenix.vl.ui.EnergyDrinks18PlusBadge
import com.selnenix.vl.ui.KupolTopBar
import java.util.Locale

@Composable
fun CourierOffersScreen(
    vm: CourierOffersViewModel,
    onBack: () -> Unit,
    onOpenOffer: (Int) -> Unit
) {
    // collectAsState recomposes the screen on each new emitted state, and the by delegate reads
    // the current value on every recomposition.
    val uiState by vm.uiState.collectAsState()

    CourierCabinetTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CourierColors.screenBackground)
        ) {
            // Binding the delegated uiState to a local val lets the when branches smart cast it
            // and read message, items and total; a delegated property cannot be smart cast.
            when (val state = uiState) {
                is CourierOffersUiState.Loading -> {
                    // The top bar sits in a full-size column, and the spinner is a sibling inside
                    // the Box. Because of that, Alignment.Center places the spinner in the middle
                    // of the whole screen rather than below the bar.
                    Column(Modifier.fillMaxSize()) {
                        OffersHeroSection(onBack = onBack)
                    }
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = CourierColors.info
                    )
                }

                is CourierOffersUiState.Error -> {
                    Column(Modifier.fillMaxSize()) {
                        OffersHeroSection(onBack = onBack)
                        // The error panel holds no state of its own; it only calls the view
                        // model's retry reference when the button is tapped.
                        OffersErrorState(message = state.message, onRetry = vm::retry)
                    }
                }

                is CourierOffersUiState.Content -> {
                    Column(Modifier.fillMaxSize()) {
                        OffersHeroSection(onBack = onBack)
                        // weight(1f) gives the list whatever height is left between the top bar
                        // and the summary bar. This keeps the footer pinned to the bottom however
                        // long the list grows.
                        OffersContentList(
                            list = state.items,
                            onOpenOffer = onOpenOffer,
                            rewardFor = vm::resolveRewardMinTokens,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                        )
                        // The footer shows state.total, not state.items.size, so the count can
                        // differ from the number of cards on screen.
                        OffersSummaryBar(count = state.total)
                    }
                }
            }
        }
    }
}

@Composable
private fun OffersHeroSection(onBack: () -> Unit) {
    // The same bar is drawn in all three states, so back navigation stays available while loading
    // and after an error.
    KupolTopBar(
        title = "Плановые заявки",
        onBack = onBack
    )
}

@Composable
private fun OffersSummaryBar(count: Int) {
    Column {
        HorizontalDivider(color = CourierColors.cardBorder, thickness = 1.dp)
        // The background is applied before navigationBarsPadding, so the card color extends under
        // the system navigation bar while the icon and text stay above it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(CourierColors.cardBackground)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_crystal),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = CourierColors.info
            )
            Spacer(modifier = Modifier.width(6.dp))
            Column {
                Text(
                    text = "Плановых заявок: $count",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = CourierColors.textPrimary
                )
                Text(
                    text = "Откройте заявку и нажмите «Готов взять» — диспетчер увидит отклик",
                    color = CourierColors.textSecondary,
                    fontSize = 11.sp
                )
            }
        }
    }
}

@Composable
private fun OffersContentList(
    list: List<CourierRequestSummaryDto>,
    onOpenOffer: (Int) -> Unit,
    rewardFor: (CourierRequestSummaryDto) -> Int,
    modifier: Modifier = Modifier
) {
    // An empty list still wraps the placeholder in a Box that carries the caller's modifier,
    // including the weight. The summary bar therefore keeps its place at the bottom, and the early
    // return skips the LazyColumn.
    if (list.isEmpty()) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            OffersEmptyState()
        }
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keying by id lets Compose keep each card's identity when items move. LazyColumn requires
        // unique keys, so two items with the same id would throw at runtime.
        items(list, key = { it.id }) { item ->
            OfferCard(
                dto = item,
                reward = rewardFor(item),
                onClick = { onOpenOffer(item.id) }
            )
        }
        // The item has zero height, but spacedBy(10.dp) still inserts one 10 dp gap before it.
        // That adds extra space after the last card on top of the 8 dp bottom content padding.
        item(key = "bottom_space") { Spacer(modifier = Modifier.height(0.dp)) }
    }
}

@Composable
internal fun OfferCard(
    dto: CourierRequestSummaryDto,
    reward: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Computed once per composition and used only for the 4 dp stripe on the card's left edge.
    val offerAccentColor = offerAccentColor(dto.status)

    ElevatedCard(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = CourierColors.cardBackground),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp)
    ) {
        // IntrinsicSize.Min fixes the row's height to its content's intrinsic height. This lets
        // the stripe's fillMaxHeight stretch to match the text column instead of depending on the
        // list's unbounded height.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(offerAccentColor)
            )
            Column(modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 12.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A blank public code falls back to a generic "scheduled delivery" title.
                    // weight(1f) lets the title shrink and ellipsize so the status badge on the
                    // right always stays visible.
                    Text(
                        text = dto.publicCode.ifBlank { "Плановая доставка" },
                        modifier = Modifier.weight(1f),
                        color = CourierColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    RequestStatusBadge(status = dto.status)
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The optional chips stack in a fixed order: the 18+ badge, to-door, volunteer,
                // then payment. Each chip adds its own 8 dp gap only when it is shown.
                if (dto.containsEnergyDrinks18Plus) {
                    EnergyDrinks18PlusBadge()
                    Spacer(modifier = Modifier.height(8.dp))
                }

                if (dto.deliveryToDoor) {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = Color(0xFFFFE4E6)
                    ) {
                        Text(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            text = "К двери",
                            color = Color(0xFFB34700),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Only the exact string "active" shows the volunteer chip. This check is case
                // sensitive and untrimmed, unlike the status color mappers at the end of the file.
                if (dto.myVolunteerStatus == "active") {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = CourierColors.onlineGreenContainer
                    ) {
                        Text(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            text = "❤️ Волонтёрская",
                            color = CourierColors.onlineGreen,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // The amount arrives in kopecks, and dividing by 100.0 gives rubles. The ru-RU
                // locale uses a space-style grouping separator and a comma decimal separator, so
                // 123456 kopecks becomes "1 234,56 ₽".
                dto.customerPayment?.let { payment ->
                    val total = String.format(
                        Locale("ru", "RU"),
                        "%,.2f ₽",
                        payment.amountKopecks / 100.0
                    )
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = Color(0xFFFFF3C4)
                    ) {
                        // "terminal" and "cash" show the amount to collect with the method name.
                        // Any other expected method shows "order paid" without an amount, even
                        // though total was already formatted.
                        Text(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            text = when (payment.expectedMethod) {
                                "terminal" -> "ТЕРМИНАЛ · $total"
                                "cash" -> "НАЛИЧНЫЕ · $total"
                                else -> "ЗАКАЗ ОПЛАЧЕН"
                            },
                            color = Color(0xFF854C0E),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // The pickup row appears only when the pickup point exists and its title has
                // non-whitespace text. A null pickup point also leaves the schedule chip below
                // without a timezone.
                val pickupPoint = dto.pickupPoint
                val title = pickupPoint?.title
                if (!title.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = null,
                            modifier = Modifier
                                .size(16.dp)
                                .padding(top = 1.dp),
                            tint = Color(0xFF3730A3)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = title,
                            color = Color(0xFF3730A3),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                }

                // The address line is always drawn, even when the string is empty, so only the
                // optional rows change the card's layout.
                Text(
                    text = dto.deliveryAddress,
                    color = CourierColors.textSecondary,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // The spacer sits inside the condition, so a blank recipient name leaves no gap
                // behind.
                if (dto.recipientName.isNotBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = dto.recipientName,
                        color = CourierColors.textHint,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The weighted spacer pushes the reward to the right edge, and the schedule chip
                // stays on the left.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    ScheduledTimeChip(
                        scheduledFor = dto.scheduledFor,
                        timezoneId = dto.pickupPoint?.serviceCityTimezone
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // A reward of zero or below hides the reward row entirely. The spacer stays,
                    // so the chip's position does not change.
                    if (reward > 0) {
                        RewardRow(reward = reward)
                    }
                }
            }
        }
    }
}

@Composable
private fun RequestStatusBadge(status: String) {
    val context = LocalContext.current
    // The label text comes from CourierStatusUi.requestLabel, while both colors come from the
    // local mappers below. A status the label helper knows but the mappers do not will get neutral
    // colors.
    val label = CourierStatusUi.requestLabel(context, status)
    val textColor = requestStatusTextColor(status)
    val bg = requestStatusContainerColor(status)
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = bg
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp)
        )
    }
}

@Composable
private fun ScheduledTimeChip(scheduledFor: String?, timezoneId: String?) {
    // Three cases fall back to "уточняется": a null or blank scheduledFor, a null result from the
    // formatter, or a formatter result of "-". For example, an empty string fails takeIf and goes
    // straight to the fallback without calling the formatter.
    val label = scheduledFor
        ?.takeIf { it.isNotBlank() }
        ?.let { CourierFormatters.dateTime(it, timezoneId)?.takeIf { dt -> dt != "-" } }
        ?: "уточняется"

    // The chip reuses the screen background color, so it stands out as an inset against the card's
    // cardBackground container.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = CourierColors.screenBackground
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Schedule,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = CourierColors.textSecondary
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = label,
                color = CourierColors.textSecondary,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun RewardRow(reward: Int) {
    // The "от" prefix presents the value as a minimum, which matches the view model's
    // resolveRewardMinTokens that supplies it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(id = R.drawable.ic_crystal),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = CourierColors.info
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "от $reward",
            color = CourierColors.info,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun OffersEmptyState() {
    // fillMaxSize fills the caller's weighted Box, and the 48 dp padding keeps the centered icon
    // and message away from the edges of the list area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(48.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.EventNote,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = CourierColors.textHint
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Пока нет плановых заявок",
                color = CourierColors.textSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun OffersErrorState(message: String, onRetry: () -> Unit) {
    // A blank message is replaced by a generic loading-error text, so the panel never shows an
    // empty label above the retry button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = message.ifBlank { "Ошибка загрузки" },
                color = CourierColors.textSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info)) {
                Text("Повторить")
            }
        }
    }
}

/**
 * The status is trimmed and lowercased with Locale.ROOT, so " Delivered " matches "delivered"
 * regardless of the device locale. Null or unlisted statuses fall through to the warning color.
 * This mapper is not the same as the badge mappers: "accepted" gets the info stripe but a success
 * badge, and "approved" gets a warning stripe.
 */
@Composable
private fun offerAccentColor(status: String?): Color {
    return when (status?.trim()?.lowercase(Locale.ROOT)) {
        "accepted", "to_pickup", "picked_up", "broadcasted", "on_the_way", "new", "arrived_pickup" -> CourierColors.info
        "rejected", "canceled" -> CourierColors.error
        "delivered" -> CourierColors.success
        else -> CourierColors.warning
    }
}

/**
 * The text color mapper and the container color mapper list the same status groups. Keeping those
 * lists identical gives each badge a matching text and background pair, so a status added to one
 * mapper must also be added to the other.
 */
@Composable
private fun requestStatusTextColor(status: String?): Color {
    return when (status?.trim()?.lowercase(Locale.ROOT)) {
        "accepted", "delivered", "approved" -> CourierColors.successText
        "suspended", "expired", "canceled", "blocked", "rejected", "taken_by_other", "declined" -> CourierColors.error
        "needs_fix" -> CourierColors.warningText
        "to_pickup", "picked_up", "broadcasted", "on_the_way", "new", "arrived_pickup", "pending_review" -> CourierColors.info
        else -> CourierColors.neutralText
    }
}

@Composable
private fun requestStatusContainerColor(status: String?): Color {
    // An unknown or null status gets the neutral container, which pairs with the neutral text
    // color from requestStatusTextColor.
    return when (status?.trim()?.lowercase(Locale.ROOT)) {
        "accepted", "delivered", "approved" -> CourierColors.successContainer
        "suspended", "expired", "canceled", "blocked", "rejected", "taken_by_other", "declined" -> CourierColors.errorContainer
        "needs_fix" -> CourierColors.warningContainer
        "to_pickup", "picked_up", "broadcasted", "on_the_way", "new", "arrived_pickup", "pending_review" -> CourierColors.infoContainer
        else -> CourierColors.neutralContainer
    }
}
