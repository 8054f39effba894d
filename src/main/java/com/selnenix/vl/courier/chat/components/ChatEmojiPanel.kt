/*
 * Shows a sideways-scrolling strip of quick emojis that slides up from its own bottom edge and
 * fades in while visible is true, then slides back down and fades out when it turns false. The
 * emojis come from CityChatViewModel.QUICK_EMOJIS, and a tap passes that emoji's string to
 * onEmojiClick. The panel keeps no state, so the caller decides when it shows and what the chosen
 * emoji does.
 */
package com.selnenix.vl.courier.chat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.courier.chat.CityChatViewModel

@Composable
fun ChatEmojiPanel(
    visible: Boolean,
    onEmojiClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The offset lambdas return the full content height, so the panel enters and leaves from just
    // below its own bounds whatever its measured size.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
    ) {
        Surface(
            color = ChatColors.emojiPanelBackground,
            tonalElevation = 4.dp,
            shadowElevation = 0.dp
        ) {
            Column {
                // The half-dp line marks the top edge of the panel against the content above it.
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = ChatColors.emojiPanelDivider
                )
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) {
                    // Because clickable comes before padding in the modifier chain, the whole 56dp
                    // cell, padding included, responds to taps, not just the glyph.
                    items(CityChatViewModel.QUICK_EMOJIS) { emoji ->
                        Text(
                            text = emoji,
                            modifier = Modifier
                                .height(56.dp)
                                .clickable { onEmojiClick(emoji) }
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            fontSize = 24.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
