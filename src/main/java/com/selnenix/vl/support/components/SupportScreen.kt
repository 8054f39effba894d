/*
 * The support screen. A resident sees their chat with the operators (text and photos, refreshed by
 * the view model every 3 s); staff (me.isOperator or me.isAdmin) first see the list of chats, open
 * one, take it, close it and answer in it. Back from an open chat returns staff to the list.
 */
package com.selnenix.vl.support.components

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.selnenix.vl.support.SupportChatDetailDto
import com.selnenix.vl.support.SupportChatDto
import com.selnenix.vl.support.SupportMessageDto
import com.selnenix.vl.support.SupportUiState
import com.selnenix.vl.support.SupportViewModel
import com.selnenix.vl.ui.KupolTopBar

@Composable
fun SupportRoute(viewModel: SupportViewModel, onBack: () -> Unit) {
    // collectAsState recomposes on each new uiState; content is null while Loading or Error, so
    // staff is false in those states.
    val state by viewModel.uiState.collectAsState()
    val content = state as? SupportUiState.Content
    // The == true check makes a missing content or me count as not staff.
    val staff = content?.me?.let { it.isOperator || it.isAdmin } == true
    val chat = content?.selectedChat
    // remember keyed on viewModel keeps one callback object across recompositions, so
    // OperatorChatList and its cards receive an unchanged lambda; a new view model gets a new
    // callback.
    val onOpenChat = remember(viewModel) { SupportRouteOpenChat(viewModel) }
    val onCloseChat = remember(viewModel) { SupportRouteClearSelectedChat(viewModel) }
    // One action drives both the system BackHandler and the top bar arrow, so they always agree.
    // Staff with a chat open get onCloseChat; a resident, staff on the list, Loading and Error all
    // get onBack.
    val back = if (staff && chat != null) onCloseChat else onBack
    // rememberSaveable keeps the enlarged photo's URL across configuration changes, so the dialog
    // is shown again after a rotation; null means no dialog.
    var photo by rememberSaveable { mutableStateOf<String?>(null) }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // In an open chat, staff see the user's name as the title, and a blank or missing name
        // falls back to the chat id: a name of "  " on chat 12 shows "Чат #12". Staff on the list
        // see the open chat count in the subtitle, or 0 when it is missing. Everyone else sees
        // workingHoursText, which the header hides when it is null or blank.
        KupolTopBar(
            title = if (staff && chat != null) chat.chat.user?.name?.ifBlank { null } ?: "Чат #${chat.chat.id}" else "Техподдержка",
            subtitle = if (staff && chat == null) "Открытых чатов: ${content?.me?.openChats ?: 0}" else content?.me?.workingHoursText,
            onBack = back,
            actions = {
                if (staff && chat != null && chat.chat.status != "closed") {
                    // The take and close buttons appear only for staff inside a chat whose status
                    // is not "closed"; a closed chat has no header actions.
                    IconButton(onClick = remember(viewModel) { SupportRouteAssignSelectedToMe(viewModel) }, content = ComposableSingletonsSupportScreen.takeChatIcon)
                    OutlinedButton(onClick = remember(viewModel) { SupportRouteCloseSelected(viewModel) }, content = ComposableSingletonsSupportScreen.closeOutlinedText)
                }
            },
        )
        // Binding state to s gives a stable local, so the Error and Content branches can
        // smart-cast it.
        when (val s = state) {
            SupportUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is SupportUiState.Error -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An Error state replaces the whole body, and retry asks the view model to
                // refresh.
                Text(s.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = { viewModel.refresh() }, modifier = Modifier.padding(top = 12.dp), content = ComposableSingletonsSupportScreen.retryText)
            }
            is SupportUiState.Content -> {
                // A Content state can still carry an error. It is shown as a red strip above the
                // list or chat, and neither is hidden.
                s.error?.let { Text(it, color = Color.White, modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.error).padding(8.dp)) }
                // Only staff without a selected chat get the list. A resident always gets
                // ChatDetail, and when chat is null it shows just the header item and the input
                // row.
                if (staff && chat == null) OperatorChatList(s.chats, onOpenChat)
                else ChatDetail(viewModel, s, chat, onPhotoClick = { photo = it })
            }
        }
    }
    // The dialog sits outside the Column, so it covers the whole screen; dismissing it or tapping
    // the image sets photo back to null.
    photo?.let { url ->
        Dialog(onDismissRequest = { photo = null }) {
            AsyncImage(model = url, contentDescription = "Фото", modifier = Modifier.fillMaxWidth().clickable { photo = null })
        }
    }
}

@Composable
private fun OperatorChatList(chats: List<SupportChatDto>, onChatClick: (Int) -> Unit) {
    // An empty list shows only the placeholder, and the early return skips the LazyColumn.
    if (chats.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Обращений пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys by chat id tie each card to its chat when a refresh reorders the list. The click
        // action is rebuilt only when onChatClick or that chat changes.
        items(chats, key = { it.id }) { chat -> OperatorChatCard(chat, remember(onChatClick, chat) { OperatorChatOpenAction(onChatClick, chat) }) }
    }
}

@Composable
internal fun OperatorChatCard(chat: SupportChatDto, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp).clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank or missing name falls back to the user id, for example "Пользователь
                // #7".
                Text(chat.user?.name?.ifBlank { null } ?: "Пользователь #${chat.userId}", fontSize = 16.sp, modifier = Modifier.weight(1f))
                // The badge appears only for a positive unread count; 0 shows nothing.
                if (chat.unreadCount > 0) Text("${chat.unreadCount}", color = Color.White, fontSize = 12.sp,
                    modifier = Modifier.background(MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
            }
            // A last message with blank text, such as a photo alone, reads "Фото"; a chat with no
            // messages reads "Нет сообщений".
            Text(chat.lastMessage?.let { it.text.ifBlank { "Фото" } } ?: "Нет сообщений", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
            // Null parts are dropped and the rest are joined with " · ". A named operator gives
            // "Оператор: name", no assigned id gives "Без оператора", and an assigned id without a
            // name gives no part. An open, unassigned chat with city X reads "Открыт · Без
            // оператора · X".
            Text(
                listOfNotNull(
                    if (chat.status == "closed") "Закрыт" else "Открыт",
                    chat.assignedOperator?.name?.let { "Оператор: $it" } ?: "Без оператора".takeIf { chat.assignedOperatorUserId == null },
                    chat.serviceCityName,
                ).joinToString(" · "),
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun ChatDetail(viewModel: SupportViewModel, state: SupportUiState.Content, chat: SupportChatDetailDto?, onPhotoClick: (String) -> Unit) {
    // A null chat, or one without messages, gives an empty list.
    val messages = chat?.messages.orEmpty()
    val listState = rememberLazyListState()
    // Keyed on the message count, so it runs on each new message. Index messages.size is the last
    // message, because the header item holds index 0.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size) }
    // The picker gives null when the user cancels, and then nothing is sent.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) SupportRouteSendPhoto(viewModel).invoke(uri)
    }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all height left over, which keeps the input row at the bottom.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            item { ComposableSingletonsSupportScreen.supportHeader() }
            items(messages, key = { it.id }) { MessageBubble(it, onPhotoClick) }
            // The closed note follows the messages, so it is reached only by scrolling past the
            // last one.
            if (chat?.chat?.status == "closed") item {
                Text("Чат закрыт. Напишите, если вопрос остался.", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
            }
        }
        // While isLoadingChat is set, a spinner shows between the messages and the input row.
        if (state.isLoadingChat) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(4.dp))
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The photo button appears only when me.allowAttachments is set, and it is disabled
            // while a send is in progress.
            if (state.me.allowAttachments) IconButton(
                onClick = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !state.isSending,
            ) { Icon(Icons.Default.PhotoCamera, contentDescription = "Фото") }
            // The field shows state.inputText, so each keystroke must go through the view model
            // callback and come back in state, or the text would not change.
            OutlinedTextField(
                value = state.inputText,
                onValueChange = remember(viewModel) { SupportRouteInputChanged(viewModel) },
                placeholder = { Text("Сообщение") },
                modifier = Modifier.weight(1f),
                maxLines = 4,
            )
            // Sending is disabled while busy or when the input is blank, so "   " cannot be sent.
            IconButton(
                onClick = remember(viewModel) { SupportRouteSend(viewModel) },
                enabled = !state.isSending && state.inputText.isNotBlank(),
                modifier = Modifier.padding(start = 4.dp).size(48.dp).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(24.dp)),
                content = ComposableSingletonsSupportScreen.sendIcon,
            )
        }
    }
}

@Composable
internal fun MessageBubble(message: SupportMessageDto, onPhotoClick: (String) -> Unit) {
    // isMine decides both the side, end or start, and the bubble colour.
    val mine = message.isMine
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 280.dp)
                .background(if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
                .padding(10.dp),
        ) {
            // Only other people's messages get a label. senderName comes first; without it, role
            // "user" reads "Пользователь" and any other role, or none, reads "Поддержка".
            if (!mine) Text(message.senderName ?: if (message.senderRole == "user") "Пользователь" else "Поддержка", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
            // A 180 dp thumbnail; tapping it passes the URL up, and the route opens it in the
            // dialog.
            message.attachmentUrl?.let { url ->
                AsyncImage(model = url, contentDescription = "Фото", modifier = Modifier.size(180.dp).clickable { onPhotoClick(url) })
            }
            // Blank text is skipped, so a photo-only bubble has no empty line.
            if (message.text.isNotBlank()) Text(message.text, fontSize = 15.sp)
            // The footer holds the time and, for your own messages the recipient has read,
            // "прочитано"; with neither, it is an empty line.
            Text(
                listOfNotNull(message.createdAt?.let { formatTime(it) }, if (mine && message.readByRecipient) "прочитано" else null).joinToString(" · "),
                fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Parses an ISO timestamp with an offset, moves it to the device's zone and keeps "HH:mm": 09:05Z
 * on a UTC+3 device gives "12:05", and "12:05:30" is cut to "12:05". Text that cannot be parsed
 * gives "".
 */
private fun formatTime(iso: String): String =
    runCatching { java.time.OffsetDateTime.parse(iso).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalTime().toString().take(5) }.getOrDefault("")
