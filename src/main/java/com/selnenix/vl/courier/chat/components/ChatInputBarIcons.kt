package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun emojiEmotionIcon() {
    // contentDescription is the label accessibility services announce for this icon.
    Icon(
        Icons.Default.EmojiEmotions,
        contentDescription = "Эмодзи",
        tint = ChatColors.inputAccent
    )
}

@Composable
fun addPhotoIcon() {
    Icon(
        Icons.Default.AddPhotoAlternate,
        contentDescription = "Фото",
        tint = ChatColors.inputAccent
    )
}

@Composable
fun sendIcon() {
    // AutoMirrored flips the arrow in right-to-left layouts. Unlike the other two icons, this one
    // is white and fixed at 20dp.
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = "Отправить",
        tint = Color.White,
        modifier = Modifier.size(20.dp)
    )
}
