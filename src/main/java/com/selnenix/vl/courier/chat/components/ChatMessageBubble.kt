/*
 * Renders chat message bubbles for the courier city chat and the request chat, with shared shapes,
 * the gradient and private helpers. CityChatBubble takes a grouped item, whose startsGroup and
 * endsGroup flags decide the top spacing, the author name, the avatar and the footer. It picks
 * either a bare emoji layout or a shaped bubble holding an optional photo and text.
 * RequestChatBubble is a simpler bubble with an optional author label and time. Both format
 * timestamps through safeFormat, so a date that cannot be parsed gives an empty label instead of
 * an exception.
 */
package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.R
import com.selnenix.vl.courier.chat.GroupedChatItem
import com.selnenix.vl.courier.chat.GroupedRequestItem

/**
 * Bubble shape for own messages: only the bottom-end corner is tight (6dp against 20dp), which
 * marks the bubble's tail on the right side where own messages sit.
 */
private val sentShape = RoundedCornerShape(
    topStart = 20.dp, topEnd = 20.dp, bottomStart = 20.dp, bottomEnd = 6.dp,
)
/**
 * Bubble shape for other people's messages: the tight 6dp corner is top-start, on the left side
 * where these bubbles are placed.
 */
private val receivedShape = RoundedCornerShape(
    topStart = 6.dp, topEnd = 20.dp, bottomStart = 20.dp, bottomEnd = 20.dp,
)
/**
 * Horizontal gradient: the end x is infinite and y stays 0, so the colour runs left to right
 * across the whole bubble width whatever its size.
 */
private val sentBrush = Brush.linearGradient(
    listOf(ChatColors.bubbleMineStart, ChatColors.bubbleMineEnd),
    start = Offset.Zero,
    end = Offset(Float.POSITIVE_INFINITY, 0f),
)

/**
 * Сообщение курьера в чате города. Свои (справа) / чужие (слева): у чужих аватар
 * у последнего пузыря в группе и имя автора у первого пузыря в группе; отступ сверху
 * 8dp в начале группы, 3dp внутри группы. Только эмодзи — голый текст без градиента.
 * Подпись при endsGroup. Форматирование даты — устойчиво.
 */
@Composable
fun CityChatBubble(
    item: GroupedChatItem.CityMessage,
    onPhotoClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dto = item.message
    val mine = dto.isMine

    // The 54dp inset on the side away from the sender keeps a bubble from spanning the full row.
    // The top gap is 8dp at the start of a group and 3dp between bubbles of one group.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = if (mine) 54.dp else 0.dp,
                end = if (mine) 0.dp else 54.dp,
                top = if (item.startsGroup) 8.dp else 3.dp,
                bottom = 0.dp,
            ),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Other people's messages always get an avatar slot, but it is drawn only on the last
        // bubble of a group. The empty 32dp slot on the other bubbles keeps the whole group lined
        // up on one left edge.
        if (!mine) {
            AvatarSlot(dto.senderAvatarUrl, dto.senderName, visible = item.endsGroup)
        }
        Column(
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // The author name appears once per group, above its first bubble, and never for own
            // messages.
            if (item.startsGroup && !mine) {
                Text(
                    text = shortName(dto.senderName),
                    color = ChatColors.authorLabel,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
                )
            }

            // Emoji-only messages skip the background, border and shadow, and are drawn as large
            // bare glyphs with the footer placed outside a bubble.
            if (item.emojiOnly) {
                Column(
                    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    val emoji = dto.text.trim()
                    // A single emoji is drawn at 48sp on a 56sp line. Two or more use 30sp on a
                    // 36sp line, so a row of several emoji stays compact.
                    val emojiSize = if (item.emojiCount == 1) 48.sp else 30.sp
                    val emojiLine = if (item.emojiCount == 1) 56.sp else 36.sp
                    Text(
                        text = emoji,
                        fontSize = emojiSize,
                        textAlign = if (mine) TextAlign.End else TextAlign.Start,
                        lineHeight = emojiLine,
                    )
                    // The time and ticks show only on the last message of a group; inBubble =
                    // false picks the colours meant for a plain background.
                    if (item.endsGroup) {
                        val timeLabel = safeFormat(dto.createdAt, "HH:mm")
                        MessageFooter(
                            time = timeLabel,
                            mine = mine,
                            read = dto.readByAll || dto.readByCount > 0,
                            sending = item.isOptimistic,
                            inBubble = false,
                        )
                    }
                }
            } else {
                val shape = if (mine) sentShape else receivedShape
                // Modifier order matters here. The shadow comes first so it is drawn under the
                // shaped background. The 260dp cap is applied before the padding, so the text
                // itself gets at most 240dp of width.
                var bubbleMod = Modifier
                    .shadow(2.dp, shape, clip = false)
                    .then(
                        if (mine) Modifier.background(sentBrush, shape)
                        else Modifier
                            .background(ChatColors.bubbleOther, shape)
                            .border(1.dp, ChatColors.bubbleOtherBorder, shape),
                    )
                    .widthIn(max = 260.dp)
                    .padding(horizontal = 10.dp, vertical = 9.dp)

                Column(modifier = bubbleMod, horizontalAlignment = Alignment.Start) {
                    if (dto.photoUrl != null) {
                        // The resolved URL is used only to load the image; the click handler below
                        // passes the raw dto.photoUrl instead.
                        val imgUrl = DirectoryApi.resolveMediaUrl(dto.photoUrl)
                        // The lambda is remembered with onPhotoClick and dto as keys, so it is
                        // rebuilt only when one of them changes.
                        val onClick = remember(onPhotoClick, dto) {
                            { onPhotoClick(dto.photoUrl) }
                        }
                        AsyncImage(
                            model = imgUrl,
                            contentDescription = "Фото",
                            contentScale = ContentScale.Crop,
                            placeholder = painterResource(
                                R.drawable.ic_verification_image_placeholder,
                            ),
                            error = painterResource(
                                R.drawable.ic_verification_image_placeholder,
                            ),
                            modifier = Modifier
                                .height(220.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(onClick = onClick),
                        )
                        // The size caption is shown only for a positive byte count; null or 0
                        // hides it.
                        if (dto.photoSizeBytes != null && dto.photoSizeBytes > 0) {
                            Text(
                                text = formatFileSize(dto.photoSizeBytes),
                                color = if (mine) ChatColors.bubbleMineTimestamp
                                    else ChatColors.bubbleOtherTimestamp,
                                fontSize = 10.sp,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                    // Blank text is left out, so a photo-only message shows just the image and the
                    // footer.
                    if (dto.text.isNotBlank()) {
                        Text(
                            text = dto.text,
                            color = if (mine) ChatColors.bubbleMineText else ChatColors.bubbleOtherText,
                            fontSize = 16.sp,
                            lineHeight = 16.8.sp,
                            modifier = Modifier.then(
                                if (dto.photoUrl != null) Modifier.padding(top = 8.dp) else Modifier,
                            ),
                        )
                    }
                    if (item.endsGroup) {
                        val timeLabel = safeFormat(dto.createdAt, "HH:mm")
                        MessageFooter(
                            time = timeLabel,
                            mine = mine,
                            read = dto.readByAll || dto.readByCount > 0,
                            sending = item.isOptimistic,
                            inBubble = true,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Сообщение курьера в чате заявки. Свои справа, чужие слева; метка автора над
 * пузырем только при [GroupedRequestItem.RequestMessage.authorLabel]; время внизу
 * пузыря справа при `showTime`.
 */
@Composable
fun RequestChatBubble(
    item: GroupedRequestItem.RequestMessage,
    flag: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val dto = item.message
    val mine = dto.isMine

    // This layout is like the city bubble but uses a 48dp inset on the far side and 10dp/4dp top
    // gaps. It has no avatar slot.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = if (mine) 48.dp else 0.dp,
                end = if (mine) 0.dp else 48.dp,
                top = if (item.startsGroup) 10.dp else 4.dp,
                bottom = 0.dp,
            ),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // The label is drawn only when the item carries one. Its 4dp side padding is on the
        // sender's side, so it lines up with the bubble edge.
        item.authorLabel?.let { label ->
            Text(
                text = label,
                color = ChatColors.authorLabelRequest,
                fontSize = 12.sp,
                modifier = Modifier.padding(
                    start = if (!mine) 4.dp else 0.dp,
                    end = if (mine) 4.dp else 0.dp,
                    bottom = 6.dp,
                ),
            )
        }

        val shape = if (mine) sentShape else receivedShape
        val bubbleMod = Modifier
            .shadow(2.dp, shape, clip = false)
            .then(
                if (mine) Modifier.background(sentBrush, shape)
                else Modifier
                    .background(ChatColors.bubbleOther, shape)
                    .border(1.dp, ChatColors.bubbleOtherBorder, shape),
            )
            .widthIn(max = 260.dp)
            .padding(horizontal = 14.dp, vertical = 12.dp)

        Column(modifier = bubbleMod, horizontalAlignment = Alignment.Start) {
            // Unlike the city bubble, the text is always drawn, even when it is blank.
            Text(
                text = dto.text,
                color = if (mine) ChatColors.bubbleMineText else ChatColors.bubbleOtherText,
                fontSize = 16.sp,
                lineHeight = 16.8.sp,
            )
            // fillMaxWidth with TextAlign.End pushes the time to the right edge of the bubble.
            if (item.showTime) {
                Text(
                    text = safeFormat(dto.createdAt, "HH:mm"),
                    color = if (mine) ChatColors.bubbleMineTimestamp
                        else ChatColors.bubbleOtherTimestamp,
                    fontSize = 11.sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        }
    }
}

@Composable
private fun AvatarSlot(
    avatarUrl: String?,
    senderName: String?,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // The box is always 32dp with the padding inside it. An invisible slot therefore takes the
    // same room as a visible avatar.
    Box(
        modifier = modifier
            .size(32.dp)
            .padding(end = 7.dp, bottom = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (visible) {
            val imgUrl = DirectoryApi.resolveMediaUrl(avatarUrl)
            // When the resolved URL is null or blank, the avatar falls back to the sender's
            // initial instead of trying a network load.
            if (imgUrl.isNullOrBlank()) {
                // Нет аватара — первая буква имени на круглой подложке
                val initial = senderName?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "К"
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(Color(0xFF2563EB).copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = initial,
                        color = Color(0xFF2563EB),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                AsyncImage(
                    model = imgUrl,
                    contentDescription = senderName,
                    contentScale = ContentScale.Crop,
                    placeholder = painterResource(R.drawable.img_avatar_placeholder),
                    error = painterResource(R.drawable.img_avatar_placeholder),
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape),
                )
            }
        }
    }
}

@Composable
private fun MessageFooter(
    time: String,
    mine: Boolean,
    read: Boolean,
    sending: Boolean,
    inBubble: Boolean,
) {
    // fillMaxWidth with Arrangement.End keeps the time and ticks at the right edge of the bubble
    // or emoji column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = time,
            color = when {
                // Outside a bubble the time uses the other-timestamp colour even for own messages,
                // because there is no gradient behind it.
                !inBubble -> ChatColors.bubbleOtherTimestamp
                mine -> ChatColors.bubbleMineTimestamp
                else -> ChatColors.bubbleOtherTimestamp
            },
            fontSize = 11.sp,
        )
        // Delivery ticks are shown only for own messages.
        if (mine) {
            Spacer(Modifier.size(4.dp))
            // Sending takes priority over read, so an optimistic message shows "..." even if read
            // flags are set. After that, read shows two ticks, and any other case shows one.
            val tickText = when {
                sending -> "..."
                read -> "\u2713\u2713"
                else -> "\u2713"
            }
            Text(
                text = tickText,
                color = when {
                    // The sending and sent colours depend on whether the ticks sit on the gradient
                    // or on a plain background. The read colour is the same in both cases.
                    sending -> if (inBubble) ChatColors.bubbleMineTimestamp else ChatColors.tickOnEmoji
                    read -> ChatColors.tickRead
                    else -> if (inBubble) ChatColors.tickSent else ChatColors.tickOnEmoji
                },
                fontSize = 13.sp,
            )
        }
    }
}

/** Имя курьера для метки автора: второе слово, либо первое, либо «Курьер». */
private fun shortName(fullName: String?): String {
    // The name is split on runs of whitespace, and blank pieces are dropped. For example, "Ivanov
    // Petr Sergeevich" gives ["Ivanov", "Petr", "Sergeevich"], and the result is "Petr".
    val parts = (fullName ?: "").trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    // A null, empty or all-space name leaves no parts and falls to the default label.
    return when {
        parts.size >= 2 -> parts[1]
        parts.size == 1 -> parts[0]
        else -> "Курьер"
    }
}

/** Безопасное форматирование серверной даты; ошибка → пустая строка (не падает). */
private fun safeFormat(raw: String?, pattern: String): String {
    // Any exception from the formatter is caught, and a null result also becomes an empty string.
    // A bad timestamp therefore just shows no time.
    return runCatching { FoodDateTime.format(raw, null, pattern) }.getOrNull() ?: ""
}

/** Форматирование байт в читаемый размер: Б / КБ / МБ. */
private fun formatFileSize(bytes: Int): String = when {
    // KB uses integer division, so 1536 bytes shows as "1 КБ". Megabytes keep one decimal: 1572864
    // gives "1.5 МБ", with the decimal separator taken from the default locale.
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
    else -> "${"%.1f".format(bytes / (1024f * 1024f))} МБ"
}
