/*
 * Holds fixed button labels for the courier offer screen as composable lambdas that run inside a
 * button's row. Decline and accept read string resources, while the current-delivery label is
 * written inline.
 */
package com.selnenix.vl.courier.offer.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selnenix.vl.R

internal object ComposableSingletonsCourierOfferScreen {
  val declineButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.courier_offer_decline))
  }

  /**
   * The accept label is semi-bold, unlike the other two.
   */
  val acceptButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.courier_offer_accept),
        fontWeight = FontWeight.SemiBold,
    )
  }

  val currentDeliveryButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Текущая доставка")
  }
}
