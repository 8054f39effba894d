/*
 * Renders one emoji button in a lazy formatting row. The item reads its emoji from items by index
 * and remembers an EmojiAppendAction that holds onAppend and that emoji. It shows the emoji
 * through EmojiLabel inside a rounded, outlined button whose enabled state comes from the
 * constructor, so all buttons built with the same flag are enabled or disabled together.
 */
package com.selnenix.vl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

public class FormattingRowItem(private val items: List<String>, private val onAppend: (String) -> Unit, private val enabled: Boolean) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    // index must lie within items, otherwise items[index] throws IndexOutOfBoundsException.
    val itemContent: @Composable () -> Unit = {
                        val emoji = items[index]
                        val onClick = remember(onAppend, emoji) {
                            EmojiAppendAction(onAppend, emoji)
                        }
                        OutlinedButton(
                            onClick = onClick,
                            enabled = enabled,
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, CommunityColors.outline),
                            contentPadding = PaddingValues(horizontal = 13.dp, vertical = 8.dp),
                        ) {
                            // EmojiLabel receives the button's RowScope, the current composer, and
                            // 0 as its change flags.
                            EmojiLabel(emoji).invoke(this, currentComposer, 0)
                        }
    }
    // Runs the composable item body with the composer handed in by the lazy list.
    @Suppress("UNCHECKED_CAST")
    val body = itemContent as (Composer, Int) -> Unit
    body(composer, 0)
  }
}
