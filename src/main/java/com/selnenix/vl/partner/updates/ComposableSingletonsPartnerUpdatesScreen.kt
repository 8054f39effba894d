/*
 * Holds two fixed lazy-list item bodies, both with a LazyItemScope receiver: one centers a
 * progress spinner in a full-width padded row, and the other shows an empty-state line in the
 * secondary text color. Because each is kept as a val in an object, the same lambda instance can
 * be passed as item content on every recomposition.
 */
package com.selnenix.vl.partner.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.partner.PartnerColors

object ComposableSingletonsPartnerUpdatesScreen {
  val `lambda-699548769`: @Composable LazyItemScope.() -> Unit = {
    Row(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top) {
      // The Center arrangement is what puts the spinner in the middle of the full-width row.
      CircularProgressIndicator(color = PartnerColors.info, strokeWidth = 2.dp)
    }
    Unit
  }

  val `lambda-949650048`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Обновлений пока нет", modifier = Modifier.padding(horizontal = 16.dp,
        vertical = 18.dp), color = PartnerColors.textSecondary, fontSize = 15.sp)
    Unit
  }
}
