/*
 * Holds two composable lambdas for the rental take screen. One is an info row with a location pin
 * and a Russian hint: photograph the item from all sides, crystals are charged after confirmation,
 * and taking is allowed only inside the rental point zone. The other is a label for an optional
 * damage comment. Each lambda is built once when the object initializes and stored in a field, so
 * every use shares one instance.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.courier.components.CourierColors

object `ComposableSingletons$RentalTakeScreenKt` {
  @Suppress("UNCHECKED_CAST")
  internal var `lambda$-628489185`: @Composable () -> Unit =
      composableLambdaInstance(-628489185, false, @Composable {
        // The 12 dp padding wraps the icon and the text together, and vertical centering lines the
        // 18 dp icon up with the 13 sp text.
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
          // contentDescription is null, so accessibility services skip the icon and read only the
          // hint text.
          Icon(Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(18.dp),
              tint = CourierColors.infoText)
          // The leading spaces are the only gap between the icon and the text, because the Row
          // sets no spacing.
          Text(text = "  Сфотографируйте со всех сторон. Кристаллы списутся после подтверждения. Брать можно только в зоне точки проката.",
              color = CourierColors.infoText, fontSize = 13.sp)
        }
      }) as @Composable () -> Unit

  @Suppress("UNCHECKED_CAST")
  internal var `lambda$1387099550`: @Composable () -> Unit =
      composableLambdaInstance(1387099550, false, @Composable {
        Text("Комментарий: повреждения, царапины (необязательно)")
      }) as @Composable () -> Unit
}
