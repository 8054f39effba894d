/*
 * Renders the carpool responses screen: two tabs, a counters line, and a list of response cards,
 * each with at most one set of actions. All data comes in through CarpoolResponsesUiState, and
 * every user action leaves through a callback, so the screen keeps no state of its own and changes
 * only when the caller supplies new state. Each card normalizes the response status once and uses
 * it both for the coloured status chip and to pick which buttons to show. A rating dialog is laid
 * over the screen whenever the state names a response to rate. Departure times are parsed from
 * text and shown in a fixed Moscow zone.
 */
package com.selnenix.vl.carpool.responses.components

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.carpool.CarpoolResponseDto
import com.selnenix.vl.carpool.responses.CarpoolResponsesUiState
import com.selnenix.vl.carpool.responses.ResponsesTab
import com.selnenix.vl.ui.KupolTopBar

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Stateless entry point. The callbacks are passed straight down to each ResponseCard, and
 * currentUserId is used there only to decide whether the rate button appears.
 */
@Composable
fun CarpoolResponsesScreen(
    state: CarpoolResponsesUiState,
    currentUserId: Long,
    onBack: () -> Unit,
    onSelectTab: (ResponsesTab) -> Unit,
    onAccept: (CarpoolResponseDto) -> Unit,
    onReject: (CarpoolResponseDto) -> Unit,
    onComplete: (CarpoolResponseDto) -> Unit,
    onCancel: (CarpoolResponseDto) -> Unit,
    onRate: (CarpoolResponseDto) -> Unit,
    onPickRating: (Int) -> Unit,
    onDismissRating: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        KupolTopBar(title = "Отклики", onBack = onBack)

        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Which segment looks selected depends only on state.tab. A tap just calls
            // onSelectTab, so the highlight moves only after the caller updates the state. The
            // index and count arguments shape the two segments as the left and right halves of one
            // control.
            SegmentedButton(
                selected = state.tab == ResponsesTab.INCOMING,
                onClick = { onSelectTab(ResponsesTab.INCOMING) },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                label = { Text(stringResource(R.string.carpool_responses_tab_incoming)) },
            )
            SegmentedButton(
                selected = state.tab == ResponsesTab.OUTGOING,
                onClick = { onSelectTab(ResponsesTab.OUTGOING) },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                label = { Text(stringResource(R.string.carpool_responses_tab_outgoing)) },
            )
        }

        // The four counters are passed in the order total, pending, accepted, completed, and the
        // format string receives them in exactly that order.
        Text(
            text = stringResource(
                R.string.carpool_responses_counters,
                state.counters.total,
                state.counters.pending,
                state.counters.accepted,
                state.counters.completed,
            ),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )

        // weight(1f) gives this box whatever height is left below the top bar, tabs and counters,
        // so the list scrolls inside that space.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).navigationBarsPadding()) {
            // The first true branch wins. Because isLoading is checked first, the spinner replaces
            // the empty message while a load is running.
            when {
                state.isLoading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary,
                )
                state.isEmpty -> Text(
                    text = "Откликов пока нет",
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each response becomes one card, and the current tab goes with it so the card
                    // knows whether the user is the passenger's or the driver's side.
                    items(state.items) { dto ->
                        ResponseCard(
                            dto = dto,
                            tab = state.tab,
                            currentUserId = currentUserId,
                            onAccept = onAccept,
                            onReject = onReject,
                            onComplete = onComplete,
                            onCancel = onCancel,
                            onRate = onRate,
                        )
                    }
                }
            }
        }
    }

    // The dialog only appears or disappears based on showRatingFor. It is not told which response
    // is being rated, so the state holder must pair the picked value with its own showRatingFor.
    if (state.showRatingFor != null) {
        RatingDialog(onPickRating = onPickRating, onDismissRating = onDismissRating)
    }
}

@Composable
internal fun ResponseCard(
    dto: CarpoolResponseDto,
    tab: ResponsesTab,
    currentUserId: Long,
    onAccept: (CarpoolResponseDto) -> Unit,
    onReject: (CarpoolResponseDto) -> Unit,
    onComplete: (CarpoolResponseDto) -> Unit,
    onCancel: (CarpoolResponseDto) -> Unit,
    onRate: (CarpoolResponseDto) -> Unit,
) {
    // Trimming and lowercasing here means a status such as " Pending " still matches the "pending"
    // branches below and in StatusChip.
    val statusKey = dto.status.trim().lowercase()
    val isIncoming = tab == ResponsesTab.INCOMING
    // True when any review was written by the current user. An empty reviews list gives false, so
    // the rate button is still offered.
    val alreadyReviewed = dto.reviews.any { it.authorId == currentUserId }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${dto.ride.fromCity} → ${dto.ride.toCity}",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                StatusChip(statusKey)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = formatTime(dto.ride.departAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(2.dp))
            // On the incoming tab the other party is the passenger; on the outgoing tab it is the
            // driver. A null name is shown as "-".
            val withWhom = if (isIncoming) {
                stringResource(R.string.carpool_responses_passenger_label, dto.passenger.name ?: "-")
            } else {
                stringResource(R.string.carpool_responses_driver_label, dto.ride.driverName ?: "-")
            }
            Text(
                text = withWhom,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            // A null message becomes an empty string. The block is skipped for an empty or
            // whitespace-only message, so no stray spacer is added either.
            val msg = dto.message?.trim().orEmpty()
            if (msg.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = msg,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                )
            }

            when {
                // Only the first matching branch runs, so a card shows at most one group of
                // actions. For example, an incoming accepted response shows only the complete
                // button, an outgoing accepted one shows nothing, and rejected or cancelled
                // responses show no actions on either tab.
                isIncoming && statusKey == "pending" -> {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        OutlinedButton(
                            onClick = { onReject(dto) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                        ) { Text(stringResource(R.string.carpool_response_reject)) }
                        Button(
                            onClick = { onAccept(dto) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                        ) { Text(stringResource(R.string.carpool_response_accept)) }
                    }
                }
                isIncoming && statusKey == "accepted" -> {
                    Spacer(Modifier.height(12.dp))
                    PrimaryAction(stringResource(R.string.carpool_responses_complete)) { onComplete(dto) }
                }
                !isIncoming && statusKey == "pending" -> {
                    Spacer(Modifier.height(12.dp))
                    PrimaryAction(stringResource(R.string.carpool_responses_cancel)) { onCancel(dto) }
                }
                // This branch has no tab check, so it applies to both sides. It comes last, so it
                // runs only for completed responses that the current user has not yet reviewed.
                statusKey == "completed" && !alreadyReviewed -> {
                    Spacer(Modifier.height(12.dp))
                    PrimaryAction(stringResource(R.string.carpool_responses_rate)) { onRate(dto) }
                }
            }
        }
    }
}

/**
 * Full-width button with a semi-bold label, used for every single-action case on a card.
 */
@Composable
private fun PrimaryAction(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
    ) {
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun StatusChip(statusKey: String) {
    // Each known status maps to a string resource and a fixed colour. Any other value shows the
    // normalized key itself as the label, in the theme's neutral variant colour.
    val (label, color) = when (statusKey) {
        "pending" -> stringResource(R.string.carpool_response_pending) to Color(0xFF9A6700)
        "accepted" -> stringResource(R.string.carpool_response_accepted) to Color(0xFF1D4ED8)
        "rejected" -> stringResource(R.string.carpool_response_rejected) to Color(0xFFB91C1C)
        "completed" -> stringResource(R.string.carpool_responses_status_completed) to Color(0xFF166534)
        "cancelled" -> stringResource(R.string.carpool_response_cancelled_state) to Color(0xFFB91C1C)
        else -> statusKey to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The chip background is the label colour at 14% opacity. Rounding each corner by 50 percent
    // turns the box into a pill whatever its text length.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun RatingDialog(
    onPickRating: (Int) -> Unit,
    onDismissRating: () -> Unit,
) {
    // Options are listed from best to worst, and tapping a row sends its integer from 5 down to 1.
    val options = listOf(
        5 to "5 - Отлично",
        4 to "4 - Хорошо",
        3 to "3 - Нормально",
        2 to "2 - Плохо",
        1 to "1 - Очень плохо",
    )
    // There is no confirm button: tapping an option is the choice. The dismiss button, a tap
    // outside the dialog and the back action all call onDismissRating.
    AlertDialog(
        onDismissRequest = onDismissRating,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismissRating) {
                Text(stringResource(R.string.carpool_responses_dismiss))
            }
        },
        title = { Text(stringResource(R.string.carpool_responses_rate)) },
        text = {
            Column {
                options.forEach { (value, label) ->
                    Text(
                        text = label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPickRating(value) }
                            .padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                    )
                }
            }
        },
    )
}

/**
 * Times are always shown in this zone, whatever the device's own time zone is.
 */
private val MoscowZone: ZoneId = ZoneId.of("Europe/Moscow")
/**
 * Shows day, month and time only. The year is not shown.
 */
private val TimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")

/**
 * Turns a timestamp string into display text, falling back step by step. A blank string gives "-".
 * A string with an offset is converted to the same instant in Moscow; with Moscow at UTC+3, a time
 * of 09:30Z shows as 12:30. A string without an offset is read as Moscow local time and is not
 * shifted. Anything that neither parser accepts is returned as its trimmed text.
 */
private fun formatTime(raw: String): String {
    val s = raw.trim()
    if (s.isBlank()) return "-"
    // The offset-aware parse goes first because LocalDateTime.parse rejects text that ends in an
    // offset such as Z or +03:00.
    return try {
        OffsetDateTime.parse(s).atZoneSameInstant(MoscowZone).format(TimeFormatter)
    } catch (_: Throwable) {
        try {
            LocalDateTime.parse(s).atZone(MoscowZone).format(TimeFormatter)
        } catch (_: Throwable) {
            // When both parsers fail, the text itself is returned, so malformed input is shown
            // as-is rather than stopping the card from rendering.
            s
        }
    }
}
