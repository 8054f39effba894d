/*
 * Renders the chat screen for a single request or order from the state that RequestChatController
 * exposes as flows. The controller's UI state chooses one of three layouts: loading, error, or the
 * full chat. The full chat shows a header, optional banners and cards, the message list, quick
 * replies, and either an input bar or a read-only notice. User actions flow back through
 * controller methods, and the controller's state then updates the screen. A single remembered
 * LazyListState is shared by the message list and by three scroll effects: the first scroll to the
 * bottom, jumping to a focused message, and following new messages.
 */
package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Phone
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.courier.chat.GroupedRequestItem
import com.selnenix.vl.courier.chat.RequestChatController
import com.selnenix.vl.courier.chat.RequestChatUiState
import com.selnenix.vl.ordercall.OrderCallUiState
import com.selnenix.vl.ordercall.components.OrderCallCard

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

@Composable
fun RequestChatScreen(
    controller: RequestChatController,
    onBack: () -> Unit
) {
    // Both flows are collected as Compose state, so each new state or each keystroke in the input
    // recomposes the screen.
    val uiState by controller.uiState.collectAsState()
    val inputText by controller.inputText.collectAsState()

    // The list state is created at the screen level rather than inside the list. This keeps the
    // scroll position across state changes and lets the effects below read and drive it.
    val listState = rememberLazyListState()
    val haptic = LocalHapticFeedback.current

    // One-shot scroll-to-bottom after initial content renders
    var initialScrollDone by remember { mutableStateOf(false) }

    // The key never changes, so this runs once while the screen stays composed. It suspends until
    // the list reports at least one item, which can only happen after Content renders a
    // LazyColumn. It then jumps to the last index and sets the flag that turns on auto-follow.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .filter { it > 0 }
            .first()
        listState.scrollToItem(listState.layoutInfo.totalItemsCount - 1)
        initialScrollDone = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChatColors.screenBackground)
    ) {
        when (val state = uiState) {
            is RequestChatUiState.Loading -> {
                // While loading, a gradient bar of fixed height with no back button or title keeps
                // the top in the header colors.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(ChatColors.headerGradientStart, ChatColors.headerGradientEnd)
                            )
                        )
                )
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ChatColors.loadingIndicator)
                }
            }

            is RequestChatUiState.Error -> {
                // The error layout repeats the same bare gradient bar above the centered message.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(ChatColors.headerGradientStart, ChatColors.headerGradientEnd)
                            )
                        )
                )
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = state.message, color = ChatColors.errorBannerText)
                }
            }

            is RequestChatUiState.Content -> {
                val content = state
                val items = content.items

                // Focus message scroll
                LaunchedEffect(items, content.focusMessageId) {
                    val targetId = content.focusMessageId ?: return@LaunchedEffect
                    val idx = items.indexOfFirst {
                        it is GroupedRequestItem.RequestMessage &&
                            it.message.id == targetId
                    }
                    if (idx >= 0) {
                        listState.scrollToItem(idx)
                        controller.consumeFocusMessageId()
                    }
                }

                // Auto-scroll on new messages — only if user is near the bottom
                LaunchedEffect(items.size) {
                    // This effect restarts only when the item count changes. Until the first
                    // scroll to the bottom has finished, it does nothing, so the first load never
                    // animates.
                    if (!initialScrollDone) return@LaunchedEffect
                    // This waits until the lazy layout has caught up with the new item count, so
                    // the position check below uses the updated list.
                    val total = snapshotFlow { listState.layoutInfo.totalItemsCount }
                        .filter { it >= items.size }
                        .first()
                    // Guards the case where items is empty: the filter then accepts a count of 0,
                    // and there is nothing to scroll to.
                    if (total == 0) return@LaunchedEffect
                    val lastVisible = listState.layoutInfo
                        .visibleItemsInfo.lastOrNull()?.index ?: 0
                    // Counts as near the bottom when the last visible index is within five of the
                    // end. Example: with 30 items the threshold is 25; if index 26 is the last one
                    // visible, the list animates to index 29. If only index 20 is visible, the
                    // reader stays where they are.
                    if (lastVisible >= (total - 5).coerceAtLeast(0)) {
                        listState.animateScrollToItem(total - 1)
                    }
                }

                // The role is trimmed and lowercased before comparing, so a role of " Seller "
                // still matches "seller".
                val role = content.actorRole.trim().lowercase()
                val isFoodOrder = controller.chatKind == "food_order"
                // The branches are checked in order, and the food-order cases come first. For
                // example, a courier in a food_order chat gets "Витрина", not a courier label.
                // Only a courier in a storefront chat gets "Точка", and any other role falls
                // through to "Курьер".
                val subtitle = when {
                    isFoodOrder && role == "seller" -> "Клиент"
                    isFoodOrder -> "Витрина"
                    role == "courier" && controller.chatKind == "storefront" -> "Точка"
                    role == "courier" -> "Получатель"
                    else -> "Курьер"
                }
                // A null or blank counterpart name makes the header fall back to the role label,
                // which then appears in both lines.
                val header = content.counterpartName?.takeIf { it.isNotBlank() } ?: subtitle
                // The second line pairs the role label with a suffix that depends on the chat
                // kind: order for food_order chats, request for every other kind.
                val headerSubtitle = if (isFoodOrder) "$subtitle · Заказ" else "$subtitle · Заявка"
                RequestChatHeader(header, headerSubtitle, onBack)

                // Error banner
                if (content.errorBanner != null) {
                    // The banner text takes the remaining width, and the small button asks the
                    // controller to clear the banner.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(ChatColors.errorBannerBackground)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = content.errorBanner,
                            modifier = Modifier.weight(1f),
                            color = ChatColors.errorBannerText,
                            fontSize = 13.sp
                        )
                        IconButton(
                            onClick = { controller.dismissErrorBanner() },
                            modifier = Modifier.size(24.dp)
                        ) {
                            Text("x", color = ChatColors.authorLabelRequest)
                        }
                    }
                }

                // Phone visibility card
                if (content.showPhoneCard) {
                    // The card lets the user choose whether their number is shown; the caption
                    // text follows the current visibility value.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = ChatColors.inputBarBackground,
                        tonalElevation = 2.dp,
                        shadowElevation = 1.dp
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Phone,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = ChatColors.phoneCardIcon
                            )
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Видимость номера",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = if (content.recipientPhoneVisible)
                                        "Курьер видит ваш номер"
                                    else
                                        "Показать номер курьеру",
                                    color = ChatColors.authorLabelRequest,
                                    fontSize = 12.sp
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            // While an update is pending, a spinner replaces the switch, so the
                            // switch cannot be toggled again until the controller reports the
                            // result.
                            if (content.isPhoneVisibilityUpdating) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = ChatColors.headerGradientStart,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Switch(
                                    checked = content.recipientPhoneVisible,
                                    onCheckedChange = { controller.updatePhoneVisibility(it) },
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = ChatColors.headerGradientStart
                                    )
                                )
                            }
                        }
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE2E8F0))
                }

                // Order call card
                val orderCallControllerState = controller.orderCallState?.collectAsState()?.value
                if (orderCallControllerState != null && orderCallControllerState !is OrderCallUiState.Hidden) {
                    OrderCallCard(
                        state = orderCallControllerState,
                        onCall = { controller.startOrderCall() },
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }

                // Message List
                RequestChatMessageList(
                    items = items,
                    listState = listState,
                    modifier = Modifier.weight(1f)
                )

                // Quick replies (only if not read-only and can send)
                if (!content.isReadOnly && content.canSend) {
                    ChatQuickReplies(
                        replies = content.quickReplies,
                        onReplyClick = { controller.sendMessage(it) }
                    )
                }

                // Read-only banner, or Input bar
                if (content.isReadOnly) {
                    // In a read-only chat this notice replaces the input bar, so the screen offers
                    // no way to type or send.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = ChatColors.readOnlyBannerBackground
                    ) {
                        Box(
                            contentAlignment = androidx.compose.ui.Alignment.Center,
                            modifier = Modifier.padding(vertical = 14.dp)
                        ) {
                            Text(
                                text = "Запрос архивирован - чат только для чтения",
                                textAlign = TextAlign.Center,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                color = ChatColors.readOnlyBannerText
                            )
                        }
                    }
                } else {
                    RequestChatInputBar(
                        text = inputText,
                        onTextChange = { controller.onInputChanged(it) },
                        onSend = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            controller.sendMessage()
                        },
                        isSending = content.isSending,
                        false
                    )
                }
            }
        }
    }
}

/** The gradient bar: back, who the chat is with and what it is about. */
@Composable
private fun RequestChatHeader(header: String, subtitle: String, onBack: () -> Unit) {
    // statusBarsPadding comes after the background, so the gradient extends under the status bar
    // while the icons and text sit below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(ChatColors.headerGradientStart, ChatColors.headerGradientEnd)))
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(header, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            Text(subtitle, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
        }
    }
}

/** Oldest message first; each item fades in as it first appears. */
@Composable
private fun RequestChatMessageList(items: List<GroupedRequestItem>, listState: LazyListState, modifier: Modifier = Modifier) {
    // The per-index item content is built once from the current items and called for each index
    // with the lazy item scope.
    val content = RequestChatMessageListItemContent(items)
    LazyColumn(modifier = modifier.fillMaxWidth(), state = listState) {
        // An empty chat gets one extra placeholder item. The indexed block that follows then has a
        // count of zero and adds nothing.
        if (items.isEmpty()) item { emptyChatItem() }
        items(
            count = items.size,
            key = RequestItemKeyProvider({ it.listKey }, items),
            contentType = RequestContentTypeProvider(RequestNullKeyFunction, items)
        ) { index -> content(this, index) }
    }
}
