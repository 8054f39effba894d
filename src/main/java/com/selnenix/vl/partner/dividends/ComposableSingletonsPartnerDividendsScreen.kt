/*
 * Holds fixed, argument-free pieces of lazy-list content for the partner dividends screen: a
 * loading spinner, vertical gaps, section headers for the calculation base, possible payout and
 * payout history, and an empty-history card. Each value is a composable lambda with a
 * LazyItemScope receiver, so it can only run as lazy-list item content. None of them reads
 * external state, so each renders the same every time.
 */
package com.selnenix.vl.partner.dividends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerInfoCard
import com.selnenix.vl.partner.components.PartnerSectionHeader

/**
 * Because these lambdas live in an object, each one is created once and the same instance is
 * reused on every recomposition.
 */
internal object ComposableSingletonsPartnerDividendsScreen {
  /**
   * Padding is chained after fillMaxWidth, so the full-width row is inset 24dp on every side and
   * the spinner sits centred horizontally.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Row(modifier = Modifier.fillMaxWidth() then Modifier.padding(all = 24.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        CircularProgressIndicator(color = PartnerColors.info, strokeWidth = 2.dp)
    }
  }

  internal val headerSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 8.dp))
  }

  internal val sectionSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 12.dp))
  }

  internal val calculationBaseHeaderItem: @Composable LazyItemScope.() -> Unit = {
    PartnerSectionHeader(text = "Расчётная база")
  }

  /**
   * This gap and the footer gap below are both 8dp but are separate values, so one can be changed
   * without touching the other.
   */
  internal val calculationBaseSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 8.dp))
  }

  internal val calculationBaseFooterSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 8.dp))
  }

  /**
   * The possible-payout and payout-history gaps are 4dp, half the 8dp used around the calculation
   * base.
   */
  internal val possiblePayoutSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 4.dp))
  }

  internal val possiblePayoutHeaderItem: @Composable LazyItemScope.() -> Unit = {
    PartnerSectionHeader(text = "Возможная выплата")
  }

  internal val payoutHistorySpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 4.dp))
  }

  internal val payoutHistoryHeaderItem: @Composable LazyItemScope.() -> Unit = {
    PartnerSectionHeader(text = "История выплат")
  }

  /**
   * The amount shown is the fixed text "0 ₽", not a computed total.
   */
  internal val emptyPayoutHistoryItem: @Composable LazyItemScope.() -> Unit = {
    PartnerInfoCard(title = "Выплат ещё не было", formattedValue = "0 ₽", subtitle = "Когда администратор проведёт выплату, она появится здесь.")
  }
}
