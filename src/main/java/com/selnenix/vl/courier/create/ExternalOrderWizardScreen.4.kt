/*
 * Renders the body of the courier card inside a Compose column: a header row with the point's
 * image and title, then a block chosen by the wizard's current step. The code only reads
 * ExternalOrderWizardState and ExternalOrderConditions and reports taps through the three
 * callbacks, so any change of step happens outside it. Each button combines the caller's enabled
 * flag with its own checks: the restaurant and courier buttons also stay off while state.busy is
 * true, and the courier button waits for serverNow.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.CourierPointDetailDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R

// Content of the courier section card: the pickup point header and the section of the current wizard step.
@Composable
internal fun ColumnScope.courierSectionCardContent(
        state: ExternalOrderWizardState,
        onDeliveryClick: () -> Unit,
        onRestaurantClick: () -> Unit,
        onCourierClick: () -> Unit,
        conditions: ExternalOrderConditions,
        enabled: Boolean,
        dto: CourierPointDetailDto,
) {
  Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // The URL goes through NewsApi.resolveMediaUrl, and the courier tile drawable is used both
    // while loading and on error, so the 48 dp slot always shows an image.
    AsyncImage(
            model = NewsApi.resolveMediaUrl(dto.imageUrl),
            contentDescription = null,
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)),
            placeholder = painterResource(R.drawable.ic_tile_courier),
            error = painterResource(R.drawable.ic_tile_courier),
            contentScale = ContentScale.Crop,
    )
    // weight(1f) gives the text column all the row width left after the 48 dp image and the 12 dp
    // gap.
    Column(modifier = Modifier.weight(1f)) {
      Text(conditions.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
      // The address and hours appear in the header only in the courier-first flow; otherwise the
      // address is shown in the restaurant step instead.
      if (conditions.courierFirst) {
        Text(conditions.address, style = MaterialTheme.typography.bodySmall)
        // When workingHoursShort is null, the hours line is left out entirely rather than shown
        // empty.
        dto.workingHoursShort?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
      }
    }
  }
  Spacer(Modifier.height(16.dp))
  when (state.step) {
    ExternalOrderStep.DELIVERY -> {
      // If the address text is blank, a prompt to confirm the address on the map is shown in its
      // place.
      WizardLabel(
              "Доставим по адресу",
              state.address.text.ifBlank { "Подтвердите адрес на карте" },
      )
      TextButton(onClick = onDeliveryClick, enabled = enabled) { deliveryButtonLabel(state) }
    }
    ExternalOrderStep.RESTAURANT -> {
      WizardLabel("Адрес самовывоза", conditions.address)
      Spacer(Modifier.height(12.dp))
      WizardLabel("Рекомендуемая готовность", "${conditions.preparationMinutes} минут")
      Spacer(Modifier.height(12.dp))
      Text(
              "Выберите самовывоз, нужный филиал и оплатите заказ на сайте ресторана",
              style = MaterialTheme.typography.bodyMedium,
      )
      Spacer(Modifier.height(12.dp))
      // The button is also disabled while state.busy is true, so it cannot be tapped during an
      // operation that is in progress.
      OutlinedButton(
              onClick = onRestaurantClick,
              modifier = Modifier.fillMaxWidth(),
              enabled = enabled && !state.busy,
      ) { restaurantButtonLabel(conditions) }
      // The hint stays visible until state.browserOpened becomes true, and that flag is never set
      // here.
      if (!state.browserOpened) {
        Text(
                "Сначала откройте сайт ресторана, затем подтвердите оформление заказа",
                style = MaterialTheme.typography.bodySmall,
        )
      }
    }
    ExternalOrderStep.COURIER -> {
      // The step counter is shown only in the courier-first flow.
      if (conditions.courierFirst) {
        Text("Шаг 1 из 3", style = MaterialTheme.typography.labelLarge)
      }
      // The question depends on the order: courier-first asks when the courier should reach the
      // restaurant, otherwise it asks when the restaurant will have the order ready.
      Text(
              if (conditions.courierFirst) {
                "К какому времени курьеру приехать в ресторан?"
              } else {
                "К какому времени ресторан приготовит ваш заказ?"
              },
              style = MaterialTheme.typography.titleMedium,
      )
      Text(
              externalTodayLabel(state.serverNow, conditions.timezone),
              style = MaterialTheme.typography.bodyMedium,
      )
      Spacer(Modifier.height(12.dp))
      // The value falls back in order: displayedPickupAt formatted in the point's timezone, then a
      // waiting text while busy, then a prompt to choose a time.
      WizardLabel(
              "Время забора курьером",
              state.displayedPickupAt?.let { wizardTimeLabel(it, conditions.timezone) }
                      ?: if (state.busy) "Уточняем время…" else "Выберите доступное время",
      )
      // The button needs a non-null serverNow as well as enabled and not busy, so a time can only
      // be picked once the server time is known.
      TextButton(
              onClick = onCourierClick,
              enabled = enabled && !state.busy && state.serverNow != null,
      ) { courierButtonLabel(conditions) }
      // The address is shown as is, even when blank, with no map prompt like the delivery step
      // uses.
      WizardLabel("Доставить по адресу", state.address.text)
    }
  }
}
