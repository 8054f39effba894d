/*
 * Draws an emoji string as 20sp Text inside a button's row content. invoke ignores the row scope
 * and the incoming changed flags. It wraps the Text in a composable lambda and runs that lambda
 * with the composer it was given, always passing 0 as the flags.
 */
package com.selnenix.vl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.sp

public class EmojiLabel(private val emoji: String) : Function3<RowScope, Composer, Int, Unit> {
  public override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    val label: @Composable () -> Unit = {
                            Text(
                                text = emoji,
                                fontSize = 20.sp,
                            )
    }
    // Runs the composable label with the composer handed in by the button.
    @Suppress("UNCHECKED_CAST")
    val body = label as (Composer, Int) -> Unit
    body(composer, 0)
  }
}
