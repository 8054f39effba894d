/*
 * Shows one passenger request in a modal sheet and chooses its actions by ownership. The poster
 * closes the request through the feed model, whose error callback toasts the message and leaves
 * the sheet open, while success toasts and dismisses. Anyone else can offer a ride, which
 * dismisses the sheet and asks the hosting CarpoolActivity to open ride creation, or tap contact,
 * which only shows a toast.
 */
package com.selnenix.vl.carpool.request_details

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CarpoolActivity
import com.selnenix.vl.R
import com.selnenix.vl.carpool.CarpoolRequestDto
import com.selnenix.vl.carpool.feed.CarpoolFeedViewModel
import com.selnenix.vl.carpool.feed.components.CarpoolColors
import com.selnenix.vl.carpool.feed.components.buildCompensationLabel
import com.selnenix.vl.carpool.feed.components.buildRequestTimeLabel
import com.selnenix.vl.carpool.feed.components.extractFirstName
import com.selnenix.vl.carpool.feed.components.formatPassengerRating

/**
 * A passenger's request as a bottom sheet: a driver offers a ride (the ride form opens), the
 * passenger who posted it closes it.
 */
@Composable
fun RequestDetailsSheet(
    request: CarpoolRequestDto,
    model: CarpoolFeedViewModel,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Ownership needs a non-null passengerId equal to the current user id, so a request without a
    // passenger id is never treated as the user's own.
    val isOwn = request.passengerId != null && request.passengerId == model.getCurrentUserIdValue()
    // onDismiss fires on a swipe or an outside tap and is also called by the close and offer
    // actions below.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = CarpoolColors.cardBackground) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${request.fromCity} → ${request.toCity}", color = CarpoolColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The time label comes before the number of people needed, e.g. "… • 2 чел.".
            Text("${buildRequestTimeLabel(request)} • ${request.seatsNeeded} чел.", color = CarpoolColors.textSecondary)
            Text("Пассажир: ${extractFirstName(request.passengerName)} • ★ ${formatPassengerRating(request.passengerRatingAvg, request.passengerRatingCount)}")
            // The compensation line appears only when the label builder returns text, and the
            // comment only when the request has one.
            buildCompensationLabel(request.compensationType, request.compensationAmount)?.let { Text(it, color = CarpoolColors.textSecondary) }
            request.comment?.let { Text(it) }
            if (isOwn) {
                OutlinedButton(
                    onClick = {
                        model.closeRequest(request.id, onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }) {
                            Toast.makeText(context, context.getString(R.string.carpool_closed), Toast.LENGTH_SHORT).show()
                            // The success toast is shown before the sheet is dismissed.
                            onDismiss()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsRequestDetailsSheet.closeAdButtonContent,
                )
            } else {
                // The sheet closes first; if the context is not a CarpoolActivity the safe cast
                // gives null and only the dismiss happens.
                Button(
                    onClick = { onDismiss(); (context as? CarpoolActivity)?.navigateToCreateRide() },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsRequestDetailsSheet.offerButtonContent,
                )
                // This button only shows a toast and starts no contact.
                OutlinedButton(
                    onClick = { Toast.makeText(context, context.getString(R.string.carpool_action_contact_soon), Toast.LENGTH_SHORT).show() },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsRequestDetailsSheet.contactSoonButtonContent,
                )
            }
        }
    }
}
