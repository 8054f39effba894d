/*
 * Renders the city courier chat from a CityChatViewModel. The model's flows are collected into
 * state, and the composable shows a gradient strip with either a spinner or an error text, or the
 * full content: header, optional error banner, message list, emoji panel and input bar. Photo
 * sending runs in two steps: the picker result goes to vm.setPendingPhoto, and the non-null
 * pendingPhotoUri in the state then opens a bottom sheet whose buttons clear it or send it. Two
 * effects share one LazyListState: one jumps once to the first unread message, the other keeps the
 * view on the newest message while the user is already near it.
 */
package com.selnenix.vl.courier.chat.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Switch
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.statusBarsPadding
import com.selnenix.vl.courier.chat.GroupedChatItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.courier.chat.CityChatUiState
import com.selnenix.vl.courier.chat.CityChatViewModel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Each user action is forwarded to the view model, and the screen redraws from the flows it
 * collects.
 */
@Composable
fun CityChatScreen(
    vm: CityChatViewModel,
    onBack: () -> Unit,
    onOpenPhoto: (String) -> Unit,
) {
    val uiState by vm.uiState.collectAsState()
    val inputText by vm.inputText.collectAsState()
    val emojiPanelVisible by vm.emojiPanelVisible.collectAsState()
    // The list state is shared by the unread jump, the auto-scroll effect and the message list
    // itself, so all three see the same scroll position.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Null for Loading and Error, so the keys and counts derived below fall back to null or 0
    // until content arrives.
    val content = uiState as? CityChatUiState.Content

    val firstUnreadKey = content?.firstUnreadKey
    // Kept across recompositions so the unread jump runs at most once while this screen is
    // composed, even if firstUnreadKey changes later.
    var unreadScrollDone by remember { mutableStateOf(false) }
    LaunchedEffect(firstUnreadKey) {
        val key = firstUnreadKey ?: return@LaunchedEffect
        if (unreadScrollDone) return@LaunchedEffect
        // Suspends until the list has laid out at least one item, because scrolling before the
        // items are in the layout has nothing to land on.
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .filter { it > 0 }
            .first()
        // Reads uiState again after the wait, so it uses the items current at that moment rather
        // than those present when the effect started.
        val items = (uiState as? CityChatUiState.Content)?.items ?: return@LaunchedEffect
        val index = items.indexOfFirst { it.listKey == key }
        if (index >= 0) {
            // Clamped to the last index; with 10 items and the key at index 9, this scrolls to 9
            // instead of 10.
            listState.scrollToItem(minOf(index + 1, items.size - 1))
        }
        // Set even when the key is not found, so a missing key is not retried on later changes.
        unreadScrollDone = true
    }

    val itemsCount = content?.items?.size ?: 0
    // Read only inside the effect below, giving the index at the moment the item count changes.
    val firstVisibleIndex by remember { derivedStateOf { listState.firstVisibleItemIndex } }
    // Runs on every change in item count, whether from a new message or an older page. It animates
    // to index 0 only when the first visible item is 0 to 2; a reader at index 10 stays where they
    // are.
    LaunchedEffect(itemsCount) {
        if (itemsCount == 0) return@LaunchedEffect
        if (firstVisibleIndex <= 2) {
            listState.animateScrollToItem(0)
        }
    }

    // A cancelled pick yields a null URI, which is ignored.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) vm.setPendingPhoto(uri)
    }

    val pendingPhotoUri = content?.pendingPhotoUri
    val photoSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet's visibility follows the pending photo in the state, so the view model decides
    // when it is open.
    LaunchedEffect(pendingPhotoUri) {
        if (pendingPhotoUri != null) photoSheetState.show() else photoSheetState.hide()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChatColors.screenBackground),
    ) {
        when (val state = uiState) {
            is CityChatUiState.Loading -> {
                // Loading and Error draw a plain 72dp gradient strip in place of the header, so
                // the top of the screen looks the same in every state.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    ChatColors.headerGradientStart,
                                    ChatColors.headerGradientEnd,
                                ),
                            ),
                        ),
                )
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ChatColors.loadingIndicator)
                }
            }
            is CityChatUiState.Error -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    ChatColors.headerGradientStart,
                                    ChatColors.headerGradientEnd,
                                ),
                            ),
                        ),
                )
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = state.message, color = ChatColors.errorBannerText)
                }
            }
            is CityChatUiState.Content -> {
                CityChatHeader(
                    onlineCount = state.onlineCount,
                    pushEnabled = state.pushEnabled,
                    isPushUpdating = state.isPushUpdating,
                    onBack = onBack,
                    onPushToggled = { vm.updatePushSetting(it) },
                )
                // The banner is drawn only while errorBanner is non-null. Closing it clears it
                // through the view model rather than locally.
                state.errorBanner?.let { banner ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(ChatColors.errorBannerBackground)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = banner,
                            modifier = Modifier.weight(1f),
                            color = ChatColors.errorBannerText,
                            fontSize = 13.sp,
                        )
                        IconButton(
                            onClick = { vm.dismissErrorBanner() },
                            modifier = Modifier.size(24.dp),
                        ) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Закрыть ошибку",
                                modifier = Modifier.size(16.dp),
                                tint = ChatColors.closeErrorTint,
                            )
                        }
                    }
                }

                // weight(1f) gives the list all the height left over after the header, banner,
                // emoji panel and input bar.
                CityChatMessageList(
                    items = state.items,
                    listState = listState,
                    isLoadingOlderPage = state.isLoadingOlderPage,
                    onLoadOlder = { vm.loadOlderPage() },
                    onOpenPhoto = onOpenPhoto,
                    modifier = Modifier.weight(1f),
                )

                ChatEmojiPanel(
                    visible = emojiPanelVisible,
                    onEmojiClick = { emoji ->
                        vm.appendEmoji(emoji)
                        vm.dismissEmojiPanel()
                    },
                )

                CityChatInputBar(
                    text = inputText,
                    onTextChange = vm::onInputChanged,
                    onSend = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        vm.sendText()
                    },
                    onPhotoClick = {
                        photoPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    onEmojiToggle = vm::toggleEmojiPanel,
                    isSending = state.isSending,
                    isLoading = state.isPhotoUploading,
                )
            }
        }
    }

    // The sheet is composed only while a photo is pending. Clearing the URI through cancel,
    // dismiss or the view model removes it.
    if (pendingPhotoUri != null) {
        // Keyed on the URI, so a newly picked photo starts with an empty caption.
        var caption by remember(pendingPhotoUri) { mutableStateOf("") }
        ModalBottomSheet(
            onDismissRequest = { vm.setPendingPhoto(null) },
            sheetState = photoSheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Отправить фото",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                AsyncImage(
                    model = pendingPhotoUri,
                    contentDescription = "Фото для отправки",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                        .background(ChatColors.inputFieldBackground, RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(
                        onClick = { vm.setPendingPhoto(null) },
                        modifier = Modifier.weight(1f),
                    ) { Text("Отмена") }
                    Spacer(Modifier.width(12.dp))
                    Button(
                        onClick = { vm.sendPhoto(pendingPhotoUri, caption) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2563EB)),
                    ) { Text("Отправить") }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/** The gradient bar: back, the chat's name with how many couriers are online, and the push switch. */
@Composable
private fun CityChatHeader(
    onlineCount: Int,
    pushEnabled: Boolean,
    isPushUpdating: Boolean,
    onBack: () -> Unit,
    onPushToggled: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(ChatColors.headerGradientStart, ChatColors.headerGradientEnd)))
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text("Чат курьеров", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            // Shows the count exactly as the state gives it, including 0.
            Text("В сети: $onlineCount", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
        }
        Text("Уведомления", color = Color.White, fontSize = 12.sp)
        // While the change is on its way the switch gives way to a spinner, so it can't be sent twice.
        if (isPushUpdating) {
            CircularProgressIndicator(modifier = Modifier.padding(horizontal = 12.dp).size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Switch(checked = pushEnabled, onCheckedChange = onPushToggled, modifier = Modifier.padding(horizontal = 8.dp))
        }
    }
}

/**
 * Newest message first at the bottom (reversed layout). Reaching the oldest loaded messages asks
 * for the page before them.
 */
@Composable
private fun CityChatMessageList(
    items: List<GroupedChatItem>,
    listState: LazyListState,
    isLoadingOlderPage: Boolean,
    onLoadOlder: () -> Unit,
    onOpenPhoto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Restarts whenever the item count changes. It waits until the last visible index reaches the
    // last three items, then calls onLoadOlder once. With 20 items it fires at index 17 or higher.
    // The isNotEmpty check stops an empty list from firing, since -1 would otherwise pass -1 >=
    // -3.
    LaunchedEffect(listState, items.size) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .filter { it >= items.size - 3 && items.isNotEmpty() }
            .first()
        onLoadOlder()
    }
    // Built once per composition and called for each index with the item scope as its receiver.
    val content = CityItemContent(items, onOpenPhoto)
    LazyColumn(modifier = modifier.fillMaxWidth(), state = listState, reverseLayout = true) {
        // Keys come from each item's listKey, so items keep their identity and scroll position
        // when older pages are added at the end.
        items(
            count = items.size,
            key = CityItemKeyProvider({ it.listKey }, items),
            contentType = CityContentTypeProvider(CityNullKeyFunction, items),
        ) { index -> content(this, index) }
        // Appended after the messages, so in the reversed layout these rows appear at the top, on
        // the side of the oldest messages.
        if (items.isEmpty()) item { emptyChatItem() }
        if (isLoadingOlderPage) item { loadingItem() }
    }
}
