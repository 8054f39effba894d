/*
 * Draws a call-ordering card from an OrderCallUiState, either as a full rounded Surface with a
 * button and status rows or, when compact is true, as a single tappable row. OrderCallCard drops
 * Hidden, passes the compact case to CompactOrderCall, and otherwise builds each state from
 * CallButton, StatusLine and Hint. Every clickable element calls the same onCall lambda. The card
 * keeps no state of its own, so it changes only when the caller passes a new state. Status rows
 * are polite live regions, so accessibility services announce new status text.
 */
package com.selnenix.vl.ordercall.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.ordercall.OrderCallTexts
import com.selnenix.vl.ordercall.OrderCallUiState

/**
 * Карточка заказа звонка: кнопка вызова и строка статуса.
 * В режиме compact показывается одной строкой.
 */
@Composable
fun OrderCallCard(
    state: OrderCallUiState,
    onCall: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Hidden draws nothing in either layout, so CompactOrderCall and the when below never receive
    // it, except through the Unit branch the exhaustive when requires.
    if (state is OrderCallUiState.Hidden) return

    // The compact path returns before the Surface, so the caller's modifier goes only to the
    // compact row in that case.
    if (compact) {
        CompactOrderCall(state = state, onCall = onCall, modifier = modifier)
        return
    }

    val colorScheme = MaterialTheme.colorScheme
    // animateContentSize animates height changes between states, for example from Ready (button
    // plus hint) to InProgress (one status line), instead of jumping.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(16.dp),
        color = colorScheme.surfaceVariant,
        contentColor = colorScheme.onSurfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In Finished and Failed the status comes before the button, so the result is read
            // first and the button then offers another try.
            when (state) {
                is OrderCallUiState.Ready -> {
                    CallButton(
                        text = OrderCallTexts.buttonLabel(state.target),
                        enabled = true,
                        loading = false,
                        onClick = onCall,
                    )
                    Hint(text = "ВЕКТОР позвонит вам и соединит с собеседником")
                }

                is OrderCallUiState.Starting -> {
                    // Starting disables the button and shows a spinner in it, so a second tap
                    // cannot place another call while the first is being set up. A disabled Button
                    // ignores onClick.
                    CallButton(
                        text = OrderCallTexts.buttonLabel(state.target),
                        enabled = false,
                        loading = true,
                        onClick = onCall,
                    )
                    StatusLine(
                        icon = Icons.Default.PhoneInTalk,
                        text = "Сейчас вам поступит звонок. Ответьте, чтобы соединиться",
                        color = colorScheme.primary,
                    )
                }

                is OrderCallUiState.InProgress -> StatusLine(
                    icon = if (state.status == "connected") {
                        // Only the exact status "connected" counts as connected. Any other status
                        // sets loading, and StatusLine then shows a spinner instead of this icon,
                        // so the icon choice shows only once connected.
                        Icons.Default.PhoneInTalk
                    } else {
                        Icons.Default.SupportAgent
                    },
                    text = OrderCallTexts.progress(state.target, state.status),
                    color = colorScheme.primary,
                    loading = state.status != "connected",
                )

                is OrderCallUiState.Finished -> {
                    // success decides both the icon (check or call-end) and the tint (primary or
                    // error).
                    StatusLine(
                        icon = if (state.success) Icons.Default.CheckCircle else Icons.Default.CallEnd,
                        text = state.message,
                        color = if (state.success) colorScheme.primary else colorScheme.error,
                    )
                    // After a finished call the button uses a fixed retry label, not the
                    // target-based label.
                    CallButton(
                        text = "Позвонить ещё раз",
                        enabled = true,
                        loading = false,
                        onClick = onCall,
                    )
                }

                is OrderCallUiState.Failed -> {
                    StatusLine(
                        icon = Icons.Default.CallEnd,
                        text = state.message,
                        color = colorScheme.error,
                    )
                    CallButton(
                        text = OrderCallTexts.buttonLabel(state.target),
                        enabled = true,
                        loading = false,
                        onClick = onCall,
                    )
                }

                is OrderCallUiState.Unavailable -> {
                    // Unavailable still shows the target's button, but disabled, with the state's
                    // message as a hint explaining why.
                    CallButton(
                        text = OrderCallTexts.buttonLabel(state.target),
                        enabled = false,
                        loading = false,
                        onClick = onCall,
                    )
                    Hint(text = state.message)
                }

                is OrderCallUiState.Hidden -> Unit
            }
        }
    }
}

/**
 * The button is full width with at least 48dp height. loading swaps the leading icon for a small
 * spinner, while the spacer and label stay in the same order.
 */
@Composable
private fun CallButton(
    text: String,
    enabled: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colorScheme.primary,
            contentColor = colorScheme.onPrimary,
        ),
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // contentDescription is null because the label next to it already says what the button
            // does.
            Icon(Icons.Default.SupportAgent, null, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun StatusLine(
    icon: ImageVector,
    text: String,
    color: Color,
    loading: Boolean = false,
) {
    // The Polite live region makes screen readers announce text changes after current speech,
    // without interrupting it.
    Row(
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) {
            // The spinner uses the same color the icon would, so the status keeps its tone while
            // loading.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = color, strokeWidth = 2.dp)
        } else {
            Icon(icon, null, modifier = Modifier.size(22.dp), tint = color)
        }
        Spacer(Modifier.width(10.dp))
        // The text is always onSurface, so the color parameter only tints the icon or spinner.
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun Hint(text: String) {
    // Hint text is small and in the muted onSurfaceVariant color, to set it apart from the button
    // and status text.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

// Компактный вариант: одна строка со статусом. В состояниях Ready, Finished и Failed
// нажатие на строку запускает звонок.
@Composable
private fun CompactOrderCall(
    state: OrderCallUiState,
    onCall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Each state subtype has its own target field, so the target is read per case. The empty
    // string for Hidden only satisfies exhaustiveness.
    val target = when (state) {
        is OrderCallUiState.Ready -> state.target
        is OrderCallUiState.Starting -> state.target
        is OrderCallUiState.InProgress -> state.target
        is OrderCallUiState.Finished -> state.target
        is OrderCallUiState.Failed -> state.target
        is OrderCallUiState.Unavailable -> state.target
        is OrderCallUiState.Hidden -> ""
    }
    // Ready and Starting both show the button label. InProgress builds its text from target and
    // status, and the rest show their own message.
    val label = when (state) {
        is OrderCallUiState.Ready -> OrderCallTexts.buttonLabel(target)
        is OrderCallUiState.Starting -> OrderCallTexts.buttonLabel(target)
        is OrderCallUiState.InProgress -> OrderCallTexts.progress(target, state.status)
        is OrderCallUiState.Finished -> state.message
        is OrderCallUiState.Failed -> state.message
        is OrderCallUiState.Unavailable -> state.message
        is OrderCallUiState.Hidden -> ""
    }
    // Starting gives true, and InProgress gives true for any status but "connected". Every other
    // state, and InProgress with "connected", gives false.
    val loading = state is OrderCallUiState.Starting ||
        (state is OrderCallUiState.InProgress && state.status != "connected")
    // Only Ready, Finished and Failed can be tapped. Starting, InProgress and Unavailable cannot,
    // so the row cannot start a call while one is under way or unavailable.
    val callableState = state is OrderCallUiState.Ready ||
        state is OrderCallUiState.Finished ||
        state is OrderCallUiState.Failed
    val clickable = callableState
    // The cases are checked in order. Failed is error, a successful Finished is primary, and
    // Unavailable is muted. Everything else falls to primary, including Finished with success
    // false.
    val tone = when {
        state is OrderCallUiState.Failed -> colorScheme.error
        state is OrderCallUiState.Finished && state.success -> colorScheme.primary
        state is OrderCallUiState.Unavailable -> colorScheme.onSurfaceVariant
        else -> colorScheme.primary
    }
    // Clipping comes before the clickable added below, so the press ripple stays inside the
    // rounded corners.
    val rowModifier = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
    // The click modifier is added only for callable states, so other states expose no click action
    // to accessibility services.
    Surface(
        modifier = rowModifier.then(if (clickable) Modifier.clickable(onClick = onCall) else Modifier),
        shape = RoundedCornerShape(12.dp),
        color = colorScheme.surfaceVariant,
        contentColor = colorScheme.onSurfaceVariant,
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = tone,
                    strokeWidth = 2.dp,
                )
            } else {
                // Only a successful Finished gets the check icon. Every other non-loading state
                // uses the agent icon tinted by tone.
                val leadingIcon = if (state is OrderCallUiState.Finished && state.success) {
                    Icons.Default.CheckCircle
                } else {
                    Icons.Default.SupportAgent
                }
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = tone,
                )
            }
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text the rest of the row, and one line with ellipsis keeps long
            // messages from growing the row. The text turns red only when tone is error, which
            // happens only for Failed.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = if (tone == colorScheme.error) colorScheme.error else colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
