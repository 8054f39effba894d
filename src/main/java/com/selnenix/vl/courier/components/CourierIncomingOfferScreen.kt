/*
 * Draws CourierIncomingOfferViewModel's state as one scrolling column and recomposes on each
 * emission, so the countdown text and bar follow every tick the view model publishes. Optional
 * parts appear only when their data is present: the waiting chip, the door pill, the 18+ warning,
 * the reward, the payment line and the error. The two buttons only forward to the caller's
 * onAccept and onDecline. The screen itself sends nothing and only gates the buttons through
 * canAct.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.R
import com.selnenix.vl.courier.CourierIncomingOfferViewModel

/**
 * Full-screen incoming offer: countdown, pickup time, point, address, comment, reward and the
 * customer payment, with decline and accept. Both buttons are off while a reply is being sent and
 * after the offer expires.
 */
@Composable
fun CourierIncomingOfferScreen(
    vm: CourierIncomingOfferViewModel,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Collecting here ties recomposition to the view model's flow, so every new state, including
    // each countdown step, redraws the whole column.
    val state by vm.state.collectAsState()
    val canAct = !state.isSubmitting && !state.isExpired
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CourierColors.screenBackground)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill(Color(0xFFDC2626)) { offerChipText() }
            // The extra chip stays beside the offer chip until the view model reports the details
            // as loaded.
            if (!state.detailsLoaded) Pill(CourierColors.tonalSurface) { offerWaitingChipText() }
        }
        Text(state.title, color = CourierColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text(state.subtitle, color = CourierColors.textSecondary, fontSize = 14.sp)
        Text(
            text = if (state.isExpired) "Время на ответ истекло" else "Осталось ${state.remainingSeconds} с",
            color = if (state.isExpired) Color(0xFFDC2626) else CourierColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        // The fraction shrinks as seconds run out: 15 of 30 gives 0.5. coerceAtLeast(1) keeps a
        // zero total from dividing by zero, so 0 of 0 draws an empty bar.
        LinearProgressIndicator(
            progress = { state.remainingSeconds.toFloat() / state.totalSeconds.coerceAtLeast(1) },
            modifier = Modifier.fillMaxWidth(),
        )
        if (state.deliveryToDoor) Pill(Color(0xFFFFE4E6)) { offerHeaderText() }
        if (state.containsEnergyDrinks18Plus) {
            Text("18+ — проверьте возраст получателя", color = Color(0xFFBE123C), fontWeight = FontWeight.Bold)
        }
        OfferRow("Забрать", state.pickupTimeText)
        OfferRow("Точка", state.pointTitle)
        OfferRow("Адрес доставки", state.deliveryAddress)
        OfferRow("Комментарий", state.comment)
        // The reward row needs a total. The bonus note is added only when the bonus flag is set
        // and the bonus is positive, so a total of 120 with a bonus of 20 reads "120 кристаллов (в
        // т.ч. бонус 20)".
        state.totalReward?.let { total ->
            val bonus = if (state.hasBonus && state.bonusReward > 0) " (в т.ч. бонус ${state.bonusReward})" else ""
            OfferRow("Вознаграждение", "$total кристаллов$bonus")
        }
        // The amount is kept in kopecks, so 15050 becomes 150.50 rubles, with the decimal
        // separator of the device locale. Any method other than "cash" is shown as card.
        if (state.customerPaymentAmountKopecks > 0) {
            val method = if (state.customerPaymentMethod == "cash") "наличными" else "картой"
            OfferRow("Получатель платит", "%.2f ₽ %s".format(state.customerPaymentAmountKopecks / 100.0, method))
        }
        state.errorMessage?.let { Text(it, color = Color(0xFFDC2626)) }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onDecline, enabled = canAct, modifier = Modifier.weight(1f), content = declineText)
            Button(onClick = onAccept, enabled = canAct, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.courier_offer_accept), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * A 50 percent corner radius rounds both ends fully, and the content is laid out in a Row on that
 * background.
 */
@Composable
private fun Pill(color: Color, content: @Composable () -> Unit) {
    Row(Modifier.background(color, RoundedCornerShape(50))) { content() }
}

@Composable
private fun OfferRow(label: String, value: String) {
    Column {
        Text(label, color = CourierColors.textHint, fontSize = 12.sp)
        Text(value, color = CourierColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}
