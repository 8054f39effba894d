/*
 * Shows a horizontally scrolling row of tappable reply chips that slides in from below when
 * replies exist and slides back down once the list is empty. Each chip hands its own text back to
 * the caller through onReplyClick, and all colours come from ChatColors.
 */
package com.selnenix.vl.courier.chat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Горизонтальная строка быстрых ответов.
 * Появляется с анимацией, когда список ответов не пуст; цвета берутся из [ChatColors].
 */
@Composable
fun ChatQuickReplies(
  replies: List<String>,
  onReplyClick: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Visibility follows only whether the list is empty; the `{ it }` offsets equal the content's
  // full height, so the row slides in from and out to just below its own bounds.
  AnimatedVisibility(
    visible = replies.isNotEmpty(),
    modifier = modifier,
    enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
    exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
  ) {
    // The fixed 52dp height minus 8dp vertical padding on each side leaves 36dp for the chips.
    LazyRow(
      modifier = Modifier
        .fillMaxWidth()
        .height(52.dp),
      contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Items are identified by position, since no key is given; duplicate replies show as
      // separate chips that send the same string.
      items(replies) { reply ->
        QuickReplyChip(reply) { onReplyClick(reply) }
      }
    }
  }
}

@Composable
private fun QuickReplyChip(reply: String, onClick: () -> Unit) {
  // Passing onClick makes the whole rounded surface the tap target, and the border uses the theme
  // border colour at half opacity.
  Surface(
    onClick = onClick,
    shape = RoundedCornerShape(20.dp),
    color = ChatColors.quickReplyBackground,
    border = BorderStroke(1.dp, ChatColors.quickReplyBorder.copy(alpha = 0.5f)),
  ) {
    Text(
      text = reply,
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
      color = ChatColors.quickReplyText,
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium,
    )
  }
}
