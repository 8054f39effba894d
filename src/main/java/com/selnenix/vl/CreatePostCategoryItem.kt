/*
 * Renders one official-category choice in the create-post form's lazy list as an outlined button.
 * Each item takes its pair from items by index, shows itself as selected when
 * state.officialCategory equals the pair's first value, and routes clicks through a remembered
 * OfficialCategoryClick built from onOfficialCategoryChange and the pair.
 */
package com.selnenix.vl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Suppress("UNCHECKED_CAST")
public class CreatePostCategoryItem(private val items: List<Pair<OfficialCategory, String>>, public val state: CommunityCreatePostUiState, public val onOfficialCategoryChange: (OfficialCategory) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    // The lambda reads items[index], so index must lie within items or an
    // IndexOutOfBoundsException is thrown.
    val itemContent: @Composable () -> Unit = {
                          val item = items[index]
                          val isSelected = state.officialCategory == item.first
                          val onClick = remember(onOfficialCategoryChange, item) {
                              OfficialCategoryClick(onOfficialCategoryChange, item)
                          }
                          val isEnabled = !state.isSubmitting
                          val itemContainerColor = if (isSelected) {
                              MaterialTheme.colorScheme.primaryContainer
                          } else {
                              Color.Transparent
                          }
                          OutlinedButton(
                              onClick = onClick,
                              enabled = isEnabled,
                              colors = ButtonDefaults.outlinedButtonColors(
                                  containerColor = itemContainerColor,
                              ),
                          ) {
                              // The label receives the button's RowScope through this, the current
                              // composer, and 0 as its change flags.
                              CategoryLabel(item).invoke(this, currentComposer, 0)
                          }
    }
    // Runs the composable item body with the composer handed in by the lazy list.
    val body = itemContent as (Composer, Int) -> Unit
    body(composer, 0)
  }
}
