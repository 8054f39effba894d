package com.selnenix.vl.courier.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierPrimaryButton

@Composable
private fun AddressButtonText(state: ExternalOrderWizardState) {
    // The label depends only on whether the address is already confirmed, so it changes after the
    // user has confirmed once.
    Text(if (state.address.isConfirmed) "Изменить или подтвердить адрес" else "Выбрать адрес")
}

@Composable
private fun OutlinedPartnerButtonText(conditions: ExternalOrderConditions) {
    Text(conditions.partnerButtonText, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}

@Composable
private fun CourierTimeButtonText(conditions: ExternalOrderConditions) {
    // The time label appears only when the courier is ordered first; "МСК" is shown only for
    // exactly "Europe/Moscow", and any other timezone, null included, gets "местное".
    Text(if (conditions.courierFirst) "Выбрать время (${if (conditions.timezone == "Europe/Moscow") "МСК" else "местное"})" else "Указать время готовности")
}

@Composable
private fun CourierSectionContent(conditions: ExternalOrderConditions) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Всё просто, как 1, 2, 3!", style = MaterialTheme.typography.titleSmall)
        SmartOrderStep(1, "Вызовите курьера", "Оформите доставку через КУПОЛ.")
        SmartOrderStep(2, "Закажите любимые блюда", "Мы подскажем подходящий момент.")
        // The third step appears only when the conditions require an order number, so the list may
        // stop at two steps.
        if (conditions.requiresOrderNumber) SmartOrderStep(3, "Передайте номер заказа", "Курьер заберёт заказ и привезёт домой.")
    }
}

/**
 * The clicked link is ignored, and any address link just sets the flag to true.
 */
private fun MutableState<Boolean>.onAddressLinkClick(link: LinkAnnotation) { value = true }

/**
 * Sets the flag to true and never back to false.
 */
private fun MutableState<Boolean>.markAddressEdited() { value = true }

@Composable
private fun PrimaryActionContent(state: ExternalOrderWizardState, conditions: ExternalOrderConditions, onCreate: () -> Unit) {
    // Navigation-bar padding keeps the button above the system navigation bar.
    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
        // Order matters: an uncertain creation overrides every step label. The else branch covers
        // COURIER, where a price of 120 with a current check gives "Вызвать курьера · 120 💎", and
        // a missing or stale price gives no suffix.
        CourierPrimaryButton(text = when {
            state.creationUncertain -> "Проверить результат вызова"
            state.step == ExternalOrderStep.DELIVERY -> if (conditions.courierFirst) "Вызвать курьера" else "Продолжить"
            state.step == ExternalOrderStep.RESTAURANT -> "Я оформил заказ"
            else -> "Вызвать курьера${state.price?.takeIf { state.checkIsCurrent }?.let { " · $it 💎" }.orEmpty()}"
        }, onClick = onCreate, loading = state.creating, enabled = !state.busy && state.completedRequestId == null && (state.creationUncertain || when (state.step) {
            // The button is enabled only when the state is not busy and no request is completed,
            // and then either the result is uncertain or this step's own readiness flag holds.
            ExternalOrderStep.DELIVERY -> state.canContinue
            ExternalOrderStep.RESTAURANT -> state.browserOpened && state.termsAccepted
            ExternalOrderStep.COURIER -> state.canCall
        }), modifier = Modifier.testTag("external-primary-action"))
    }
}
