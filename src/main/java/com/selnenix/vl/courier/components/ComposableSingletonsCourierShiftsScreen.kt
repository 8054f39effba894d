/*
 * Keeps three fixed composable pieces as shared single instances: a 13sp caption, a 12dp spacer
 * used as a lazy list item, and a semibold retry button label. Each getter returns its private
 * field unchanged, so repeated reads always give the same object.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$CourierShiftsScreenKt` {
  private val `lambda--6840908`: @Composable () -> Unit = {
    Text(text = "10 дней + к выплате", fontSize = 13.sp)
}

  /**
   * Its LazyItemScope receiver lets it serve as item content in a lazy list, where it adds 12dp of
   * vertical gap.
   */
  private val `lambda-974819595`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
}

  private val `lambda-1288521480`: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить", fontWeight = FontWeight.SemiBold)
}

  val `lambda--6840908App`: @Composable () -> Unit
    @JvmName("getLambda\$_6840908\$app")
    get() = `lambda--6840908`

  val `lambda-1288521480App`: @Composable RowScope.() -> Unit
    @JvmName("getLambda\$1288521480\$app")
    get() = `lambda-1288521480`

  val `lambda-974819595App`: @Composable LazyItemScope.() -> Unit
    @JvmName("getLambda\$974819595\$app")
    get() = `lambda-974819595`
}
