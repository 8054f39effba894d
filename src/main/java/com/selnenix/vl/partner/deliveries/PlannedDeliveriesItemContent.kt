/*
 * Renders one planned delivery row of a lazy list: the item at the index yields a courier reward,
 * then a company reward computed from it, and both go to PartnerDeliveryCard, whose click handler
 * writes the item into the detail state given to the constructor.
 */
package com.selnenix.vl.partner.deliveries

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.partner.components.PartnerDeliveryCard
import com.selnenix.vl.partner.components.companyReward
import com.selnenix.vl.partner.components.courierReward

class PlannedDeliveriesItemContent(private val items: List<CourierRequestSummaryDto>, private val detailItemState: MutableState<CourierRequestSummaryDto?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
      val plannedDeliveriesContent = items[index]
      val courierReward = plannedDeliveriesContent.courierReward()
      val companyReward = plannedDeliveriesContent.companyReward(courierReward)
      // The click handler is remembered per item, so it is rebuilt only when the item at this
      // index changes.
      PartnerDeliveryCard(plannedDeliveriesContent,
        courierReward,
        companyReward,
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        // Clicking a card opens its details.
        remember(plannedDeliveriesContent) { { detailItemState.value = plannedDeliveriesContent } })
    }

}
