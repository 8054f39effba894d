/*
 * Two chat input bars built from the same private text field and send button, each placed on a
 * surface that stays above the navigation bar and the on-screen keyboard. The caller owns all
 * state: it passes in the current text and the sending or loading flags and receives edits and
 * clicks through callbacks, so nothing here holds state. While a send is in progress, both bars
 * lock the field and the send button. The city bar adds emoji and photo actions and shows a
 * spinner in place of the photo button while loading. The request bar can be hidden entirely.
 */
package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.InsertEmoticon
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Input bar for city chat.
 * Contains: Emoji button | Photo button | Input field | Send button
 */
@Composable
fun CityChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onPhotoClick: () -> Unit,
    onEmojiToggle: () -> Unit,
    isSending: Boolean,
    isLoading: Boolean,
    modifier: Modifier = Modifier
) {
    // The insets padding lifts the whole bar above the system navigation bar and, while the
    // keyboard is open, above the keyboard, so the field is never covered.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding(),
        color = ChatColors.inputBarBackground,
        tonalElevation = 4.dp,
        shadowElevation = 4.dp
    ) {
        // Bottom alignment keeps the buttons next to the last line as the field grows taller, up
        // to its six-line limit.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // Emoji button
            IconButton(
                onClick = onEmojiToggle,
                modifier = Modifier.size(40.dp)
            ) {
                Icon(
                    Icons.Default.InsertEmoticon,
                    contentDescription = "Эмодзи",
                    tint = ChatColors.actionIconDefault
                )
            }

            // Photo button or loading indicator
            if (isLoading) {
                // The box is the same 40dp as the photo button, so switching between the spinner
                // and the button does not shift the field or the send button.
                Box(
                    modifier = Modifier.size(40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner is 20dp, centred in the 40dp box, so it stays visually smaller
                    // than the icons.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ChatColors.inputAccent,
                        strokeWidth = 2.dp
                    )
                }
            } else {
                IconButton(
                    onClick = onPhotoClick,
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        Icons.Default.Photo,
                        contentDescription = "Фото",
                        tint = ChatColors.actionIconDefault
                    )
                }
            }

            // Text input
            InputTextField(
                text = text,
                onTextChange = onTextChange,
                enabled = !isSending,
                modifier = Modifier.weight(1f)
            )

            // Send button
            SendButton(
                onClick = onSend,
                enabled = text.isNotBlank() && !isSending
            )
        }
    }
}

/**
 * Input bar for request chat.
 * Contains only text input and send. No photo/emoji.
 */
@Composable
fun RequestChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    isSending: Boolean,
    isHidden: Boolean,
    modifier: Modifier = Modifier
) {
    // Nothing is shown while the input is hidden
    if (isHidden) return

    // This uses the same surface styling and insets handling as the city bar, so the two bars look
    // alike and sit in the same place.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding(),
        color = ChatColors.inputBarBackground,
        tonalElevation = 4.dp,
        shadowElevation = 4.dp
    ) {
        // Bottom alignment here also keeps the send button beside the last line of a multi-line
        // message.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // Text input
            InputTextField(
                text = text,
                onTextChange = onTextChange,
                enabled = !isSending,
                placeholder = "Сообщение...",
                modifier = Modifier.weight(1f)
            )

            // Send button
            SendButton(
                onClick = onSend,
                enabled = text.isNotBlank() && !isSending
            )
        }
    }
}

/**
 * Both bars use this field. When enabled is false, editing is blocked during a send, but the
 * current text stays visible. The default placeholder matches the value the request bar passes
 * explicitly.
 */
@Composable
private fun InputTextField(
    text: String,
    onTextChange: (String) -> Unit,
    enabled: Boolean,
    placeholder: String = "Сообщение...",
    modifier: Modifier = Modifier
) {
    val textStyle = TextStyle(
        color = ChatColors.inputText,
        fontSize = 16.sp
    )

    // Clipping comes before the background, so the fill takes the 24dp rounded shape. Padding is
    // applied last, so the text sits inside the border. With maxLines 6, the field grows up to six
    // lines and then scrolls.
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(ChatColors.inputFieldBackground)
            .border(1.dp, ChatColors.inputFieldBorder, RoundedCornerShape(24.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        enabled = enabled,
        textStyle = textStyle,
        maxLines = 6,
        cursorBrush = androidx.compose.ui.graphics.SolidColor(ChatColors.inputAccent),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder checks for empty text, but sending checks for blank text. For
                // example, with a single space the placeholder is hidden while the send button
                // stays disabled.
                if (text.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = TextStyle(
                            color = ChatColors.inputPlaceholder,
                            fontSize = 16.sp
                        )
                    )
                }
                // The real text field is drawn after the placeholder, in the same top-start
                // position, so the cursor appears over the placeholder text.
                innerTextField()
            }
        }
    )
}

/**
 * Callers compute enabled as non-blank text and no send in progress. This controls both the click
 * handling and the circle colour.
 */
@Composable
private fun SendButton(
    onClick: () -> Unit,
    enabled: Boolean
) {
    // The 4dp start padding comes before the size, so it acts as a gap outside the 40dp circle.
    // The accent colour marks an enabled button, and the border colour marks a disabled one.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .padding(start = 4.dp)
            .size(40.dp)
            .let { modifier ->
                if (enabled) modifier.background(ChatColors.inputAccent, CircleShape)
                else modifier.background(ChatColors.inputFieldBorder, CircleShape)
            },
        enabled = enabled
    ) {
        // The tint is set explicitly, so the icon stays white on both the enabled and disabled
        // circle colours.
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = "Отправить",
            tint = Color.White
        )
    }
}
