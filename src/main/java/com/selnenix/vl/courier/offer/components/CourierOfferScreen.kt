/*
 * The offer of one request to a courier: status, the request's points, recipient and times, a
 * countdown while it can still be answered, accept/decline, and a way to the current delivery once
 * the request is the courier's.
 */
package com.selnenix.vl.courier.offer.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierHeroHeader
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.courier.offer.CourierOfferUiState
import com.selnenix.vl.courier.offer.OfferTimerState

/**
 * Holds no state of its own: everything shown comes from uiState and every action goes out through
 * a callback. requestId is used only in the header title.
 */
@Composable
fun CourierOfferScreen(
    uiState: CourierOfferUiState,
    requestId: Int,
    onBack: () -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onOpenCurrentJob: () -> Unit,
) {
    val display = uiState.display
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        CourierHeroHeader(title = "Заявка #$requestId", onBack = onBack, subtitle = display?.statusLabel)
        // Without display data the body is either a spinner or the error text, which is empty when
        // error is null. return@Column then skips all the detail cards.
        if (display == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (uiState.isLoading) CircularProgressIndicator() else Text(uiState.error.orEmpty(), color = MaterialTheme.colorScheme.error)
            }
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            CourierSectionCard {
                Text(display.statusLabel, style = MaterialTheme.typography.titleMedium)
                Text(display.requestStatusText)
                // The countdown line depends only on timerState. remainingSeconds is read only in
                // the ACTIVE case.
                when (uiState.timerState) {
                    // Minutes and seconds are split with / and %. For example, remainingSeconds
                    // 125 gives 125 / 60 = 2 and 125 % 60 = 5, so the line reads "Осталось 02:05".
                    OfferTimerState.ACTIVE -> Text(
                        "Осталось ${"%02d:%02d".format(uiState.remainingSeconds / 60, uiState.remainingSeconds % 60)}",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // The expired text comes from a string resource and is drawn in the error
                    // colour.
                    OfferTimerState.EXPIRED -> Text(stringResource(R.string.courier_offer_timer_expired), color = MaterialTheme.colorScheme.error)
                    // NONE and UNKNOWN add no line, so the card shows only the two status texts.
                    OfferTimerState.NONE, OfferTimerState.UNKNOWN -> Unit
                }
            }
            CourierSectionCard {
                // The six request texts always appear in this order, each as its own line in the
                // same style.
                listOf(display.pointText, display.addressText, display.recipientText, display.commentText, display.scheduleText, display.deadlineText)
                    .forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
            // An expiry message is already shown by the timer line above.
            uiState.error?.takeIf { uiState.timerState != OfferTimerState.EXPIRED }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // actionMessage is shown as plain text whenever it is set, whatever the timer state.
            uiState.actionMessage?.let { Text(it) }
            // showActions decides whether the buttons are there at all. actionsEnabled only greys
            // them out, so during an action they stay on screen but cannot be tapped.
            if (uiState.showActions) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Decline is on the left and accept on the right; weight(1f) on both gives
                    // them equal width.
                    OutlinedButton(
                        onClick = onReject,
                        enabled = uiState.actionsEnabled,
                        modifier = Modifier.weight(1f),
                        content = ComposableSingletonsCourierOfferScreen.declineButtonContent,
                    )
                    Button(
                        onClick = onAccept,
                        enabled = uiState.actionsEnabled,
                        modifier = Modifier.weight(1f),
                        content = ComposableSingletonsCourierOfferScreen.acceptButtonContent,
                    )
                }
            }
            // The current-delivery button depends on showCurrentJob alone, so it can appear with
            // or without the accept and decline buttons.
            if (uiState.showCurrentJob) {
                Button(
                    onClick = onOpenCurrentJob,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsCourierOfferScreen.currentDeliveryButtonContent,
                )
            }
        }
    }
}
