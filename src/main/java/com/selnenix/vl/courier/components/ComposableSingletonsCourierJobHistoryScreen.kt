/*
 * Keeps two fixed composable lambdas as single shared instances, each reached through an internal
 * getter with its own JVM name, so every caller reuses one object instead of building a new lambda
 * on each composition.
 */
package com.selnenix.vl.courier.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$CourierJobHistoryScreenKt` {
  /**
   * Shows the Int state handed in by the animated content as bold 18sp primary text; for example,
   * 7 is shown as "7".
   */
  private val `lambda-1729098258`: @Composable AnimatedContentScope.(Int) -> Unit = {
    Text(
        text = "${it}",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        color = CourierColors.textPrimary
    )
}

  private val `lambda-212523718`: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить", fontWeight = FontWeight.SemiBold)
}

  val `lambda-212523718App`: @Composable RowScope.() -> Unit
    @JvmName("getLambda\$212523718\$app")
    get() = `lambda-212523718`

  val `lambda-1729098258App`: @Composable AnimatedContentScope.(Int) -> Unit
    @JvmName("getLambda\$1729098258\$app")
    get() = `lambda-1729098258`
}
