/*
 * Renders one entry of the user's post list as a CommunityMyPostCard. It takes the post from items
 * by index and passes onOpenPhotos on unchanged.
 */
package com.selnenix.vl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

public class MyPostItem(private val items: List<CommunityMyPostUi>, private val onOpenPhotos: (List<CommunityPostImageUi>, Int) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    // index must lie within items, otherwise items[index] throws IndexOutOfBoundsException.
    val itemContent: @Composable () -> Unit = {
                    CommunityMyPostCard(
                        post = items[index],
                        onOpenPhotos = onOpenPhotos,
                    )
    }
    // Runs the composable item body with the composer handed in by the lazy list.
    @Suppress("UNCHECKED_CAST")
    val body = itemContent as (Composer, Int) -> Unit
    body(composer, 0)
  }
}
