package com.selnenix.vl.errands.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.errands.ErrandMessageDto
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Chat of the selected errand between its customer and courier, with photos where the tariff allows them. */
@Composable
fun ErrandChatScreen(state: ErrandsUiState, vm: ErrandsViewModel) {
    val messages = state.chat?.messages.orEmpty().sortedBy { it.id }
    val previewPhotoUrl = remember { mutableStateOf<String?>(null) }
    val content = ErrandMessageItemContent(messages, messages, previewPhotoUrl)
    val listState = rememberLazyListState()
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(vm::sendPhoto) }
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (messages.isEmpty()) item { Text("Сообщений пока нет", color = ErrandsColors.textHint, modifier = Modifier.padding(vertical = 16.dp)) }
            items(messages.size, key = { messages[it].id }) { index -> content.invoke(this, index) }
        }
        if (state.chat?.closed == true) {
            Text("Чат закрыт", color = ErrandsColors.textHint, modifier = Modifier.padding(14.dp))
        } else {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (state.config?.tariff?.allowChatAttachments == true) {
                    if (state.sendingPhoto) CircularProgressIndicator(Modifier.size(24.dp))
                    else IconButton(onClick = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Фото", tint = ErrandsColors.accent)
                    }
                }
                OutlinedTextField(
                    value = state.chatText,
                    onValueChange = vm::chatText,
                    placeholder = { Text("Сообщение") },
                    modifier = Modifier.weight(1f),
                    maxLines = 4,
                )
                IconButton(onClick = vm::send, enabled = state.chatText.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = ErrandsColors.accent)
                }
            }
        }
    }
    previewPhotoUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { previewPhotoUrl.value = null },
            text = { AsyncImage(model = url, contentDescription = "Фото", modifier = Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = { previewPhotoUrl.value = null }) { Text("Закрыть") } },
        )
    }
}

/** One message: own ones on the right, the other side's on the left. */
@Composable
internal fun MessageBubble(message: ErrandMessageDto, onPhoto: (String) -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.isMine) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (message.isMine) ErrandsColors.ownBubble else ErrandsColors.otherBubble,
            modifier = Modifier.widthIn(max = 280.dp),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (!message.isMine) message.senderName?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = ErrandsColors.textSecondary) }
                message.photoUrl?.let { url ->
                    AsyncImage(model = url, contentDescription = "Фото", modifier = Modifier.size(180.dp).clickable { onPhoto(url) })
                }
                message.text?.let { Text(it, color = if (message.isMine) ErrandsColors.ownBubbleText else ErrandsColors.otherBubbleText) }
                Text(formatErrandStamp(message.createdAt).substringAfter(' '), style = MaterialTheme.typography.labelSmall, color = ErrandsColors.textHint)
            }
        }
    }
}

/** The day of a message, e.g. "16 декабря"; null when the time can't be read. */
internal fun chatDay(createdAt: String?): String? = runCatching {
    OffsetDateTime.parse(createdAt).format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")))
}.getOrNull()

@Composable
internal fun DayDivider(day: String) {
    Text(day, style = MaterialTheme.typography.labelMedium, color = ErrandsColors.textHint, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
}
