/*
 * Keeps four fixed composable lambdas as shared single instances: two identical semibold 17sp call
 * headings and two identical acknowledge-button labels, each reached through its own getter. The
 * getters return the private fields unchanged, so callers always receive the same object for a
 * given lambda.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$CourierJobSectionsKt` {
  private val `lambda--1252814295`: @Composable () -> Unit = {
    Text(text = "Звонок через КУПОЛ", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
}

  /**
   * Button-row content with a RowScope receiver; its twin below renders the same label but is a
   * separate instance with its own getter.
   */
  private val `lambda--1631382989`: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
}

  private val `lambda-857408930`: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
}

  private val `lambda-1458973452`: @Composable () -> Unit = {
    Text(text = "Звонок через КУПОЛ", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
}

  val `lambda--1631382989App`: @Composable RowScope.() -> Unit
    @JvmName("getLambda\$_1631382989\$app")
    get() = `lambda--1631382989`

  val `lambda-1458973452App`: @Composable () -> Unit
    @JvmName("getLambda\$1458973452\$app")
    get() = `lambda-1458973452`

  val `lambda-857408930App`: @Composable RowScope.() -> Unit
    @JvmName("getLambda\$857408930\$app")
    get() = `lambda-857408930`

  val `lambda--1252814295App`: @Composable () -> Unit
    @JvmName("getLambda\$_1252814295\$app")
    get() = `lambda--1252814295`
}
