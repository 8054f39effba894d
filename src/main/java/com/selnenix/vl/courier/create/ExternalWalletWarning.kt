/*
 * Renders a warning card about an external wallet balance, drawn unless the wallet status says the
 * balance is known to cover everything. The status fields and the checkingBalance flag pick one of
 * three message states for the title and body text. Balance and shortfall lines appear only when
 * their values are present. The single button always calls the caller's onTopUp and is enabled
 * only by canTopUp.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ExternalWalletWarning(
    wallet: ExternalWalletStatus,
    onTopUp: () -> Unit,
    canTopUp: Boolean,
    checkingBalance: Boolean = false
) {
    // Nothing is drawn only when known is true and canAffordAll is exactly true, so a null
    // canAffordAll still shows the card.
    if (wallet.known && wallet.canAffordAll == true) return
    // While checkingBalance is true, an unknown balance does not count as unknown, so the texts
    // fall through to the canAffordAny branches; with canAffordAny null that gives the
    // insufficient-balance wording.
    val unknown = !wallet.known && !checkingBalance
    // One color serves the border, icon and title, picked by the system dark theme.
    val color = if (isSystemInDarkTheme()) Color(0xFFFBBF24) else Color(0xFF92400E)
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().testTag("external-wallet-warning"),
        border = BorderStroke(1.dp, color)
    ) {
        Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp), Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(imageVector = Icons.Default.Warning, contentDescription = null, tint = color)
                // Title order matters: the unknown state is checked first, then canAffordAny true,
                // and any other case uses the not-enough-crystals text.
                Text(
                    text = if (unknown) "Не удалось проверить баланс"
                    else if (wallet.canAffordAny == true) "Вашего баланса хватит не на любое время забора" else "Недостаточно кристаллов",
                    modifier = Modifier.weight(1f),
                    color = color,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(
                if (unknown) "Обновите проверку баланса перед продолжением оформления" else if (wallet.canAffordAny == true) "Для выбранного времени ещё раз проверим баланс перед вызовом курьера" else "Для оформления доставки необходимо пополнить баланс"
            )
            wallet.balance?.let { Text("На балансе: $it 💎") }
            // All three conditions are needed, for example a shortfall of 0 or a null minimumPrice
            // hides this line.
            if (wallet.shortfall != null && wallet.shortfall > 0L && wallet.minimumPrice != null) Text("Для доставки от ${wallet.minimumPrice} 💎 не хватает ${wallet.shortfall} 💎")
            // In the unknown state the label asks to re-check the balance, yet the click still
            // goes to onTopUp.
            TextButton(onClick = onTopUp, modifier = Modifier.testTag("external-wallet-topup"), enabled = canTopUp) {
                Text(if (unknown) "Проверить баланс" else "Пополнить баланс")
            }
            // This hint is shown in every state, including the unknown one.
            Text("Откроется история баланса для пополнения", style = MaterialTheme.typography.bodySmall)
        }
    }
}
