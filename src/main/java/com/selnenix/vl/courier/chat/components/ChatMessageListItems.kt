package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.loadingItem() {
    // The row is 40dp tall: the 24dp spinner plus 8dp padding on each side.
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            Modifier.size(24.dp),
            color = ChatColors.loadingIndicator,
            strokeWidth = 2.dp
        )
    }
}

@Composable
fun LazyItemScope.emptyChatItem() {
    Text(
        "Сообщений пока нет.\nНапишите первым!",
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 80.dp),
        color = ChatColors.emptyStateText,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * This is not scoped to LazyItemScope, so it can be placed outside the list.
 */
@Composable
fun scrollToEndIcon() {
    Icon(
        Icons.Default.KeyboardArrowDown,
        contentDescription = "В конец",
        tint = Color.White,
        modifier = Modifier.size(24.dp)
    )
}

/** A day heading between messages, centred in a rounded chip. */
@Composable
fun DateChip(label: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            Modifier.background(ChatColors.dateChipBackground, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 4.dp),
            color = ChatColors.dateChipText,
            fontSize = 12.sp
        )
    }
}

/** Marks where the messages unread at the session's start begin. */
@Composable
fun UnreadSeparatorChip(count: Int) {
    DateChip(label = "Непрочитанные сообщения: $count")
}
