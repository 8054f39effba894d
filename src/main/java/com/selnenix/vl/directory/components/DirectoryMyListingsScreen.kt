/*
 * Shows the signed-in user's own directory listings, driven by the view model's UI state: a
 * loading indicator, a sign-in prompt, an error with retry, or a list of cards.
 * DirectoryMyListingsScreen reads the state and, for content, builds one MyListingCard per listing
 * followed by a reload button; tapping a card passes the listing id and the state's userId to
 * onOpen. Each card derives its image, title fallback, status badges and hint line from the
 * listing DTO. The badges and myListingHint check the same status and approvalState strings, so an
 * "on_moderation" listing with "approved_waiting_payment" gets both an extra badge and a payment
 * hint.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.DirectoryUserListingDto
import com.selnenix.vl.directory.DirectoryMyListingsUiState
import com.selnenix.vl.directory.DirectoryMyListingsViewModel
import com.selnenix.vl.directory.formatDirectoryDate

@Composable
fun DirectoryMyListingsScreen(
    vm: DirectoryMyListingsViewModel,
    onBack: () -> Unit,
    onOpen: (Int, Int) -> Unit,
) {
    // collectAsState subscribes to the view model's flow, and the delegate reads its current
    // value, so each new state recomposes the screen.
    val state by vm.uiState.collectAsState()

    DirectoryTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DirectoryColors.screenBackground),
        ) {
            DirectoryHeroHeader(title = "Мои карточки", onBack = onBack)

            // Binding the state to ui lets each branch smart-cast and read message, items,
            // isRefreshing and userId directly.
            when (val ui = state) {
                is DirectoryMyListingsUiState.Loading -> DirectoryLoadingState()
                is DirectoryMyListingsUiState.AuthRequired -> {
                    DirectoryEmptyState("Войдите в аккаунт, чтобы управлять своими карточками")
                }
                is DirectoryMyListingsUiState.Error -> {
                    // Retry calls the same vm.load as the refresh button at the bottom of the
                    // list.
                    DirectoryErrorState(message = ui.message, onRetry = vm::load)
                }
                is DirectoryMyListingsUiState.Content -> {
                    // The progress bar sits above the content rather than replacing it, so a
                    // reload keeps the current cards visible.
                    if (ui.isRefreshing) {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = DirectoryColors.info,
                        )
                    }
                    // With zero items only the message is shown. The refresh button lives inside
                    // the LazyColumn, so this branch has no reload control.
                    if (ui.items.isEmpty()) {
                        DirectoryEmptyState(
                            "У вас пока нет карточек.\n" +
                                "Откройте категорию и нажмите «+», чтобы разместить свою услугу.",
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Keying by item.id keeps each card's identity across reloads.
                            // Compose's lazy lists reject duplicate keys, so ids must be unique
                            // within one list.
                            items(
                                ui.items,
                                key = { it.id },
                            ) { item ->
                                MyListingCard(item = item, onClick = { onOpen(item.id, ui.userId) })
                            }
                            // These String keys cannot equal the Int listing ids, so they never
                            // collide with card keys.
                            item(key = "refresh") {
                                TextButton(
                                    onClick = vm::load,
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Обновить", color = DirectoryColors.info)
                                }
                            }
                            // Adds 12dp after the last entry, on top of the 12dp content padding.
                            item(key = "nav_bottom") { Spacer(Modifier.height(12.dp)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MyListingCard(
    item: DirectoryUserListingDto,
    onClick: () -> Unit,
) {
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = DirectoryColors.cardBackground,
        ),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The logo is preferred; photoUrl is used only when logoUrl is null, not when it is
            // blank. When resolveMediaUrl yields null, the image and its spacer are skipped and
            // the text starts at the card's left padding.
            val photoSrc = DirectoryApi.resolveMediaUrl(item.logoUrl ?: item.photoUrl)
            if (photoSrc != null) {
                AsyncImage(
                    model = photoSrc,
                    contentDescription = null,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(DirectoryColors.screenBackground),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the text column whatever width remains after the 56dp image and
            // 12dp gap.
            Column(modifier = Modifier.weight(1f)) {
                // A blank title falls back to the id, e.g. a title of "  " on listing 42 shows the
                // fallback label with #42.
                Text(
                    text = item.title.ifBlank { "Карточка #${item.id}" },
                    color = DirectoryColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OwnerStatusBadge(status = item.status)
                    // The extra badge uses a synthetic status string that only OwnerStatusBadge
                    // understands; it never comes from item.status itself.
                    if (item.status == "on_moderation" &&
                        item.approvalState == "approved_waiting_payment"
                    ) {
                        OwnerStatusBadge(status = "waiting_payment")
                    }
                }
                // A null hint drops both the text and its top spacer, so the card ends at the
                // badge row.
                val hint = myListingHint(item)
                if (hint != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = hint,
                        color = DirectoryColors.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}

/**
 * Branches are checked in order and the first match wins. For example, an active listing with
 * hasPendingChanges shows the pending-review text instead of its end date, and a draft with a
 * moderation comment shows the rejection text before the plain draft prompt.
 */
private fun myListingHint(item: DirectoryUserListingDto): String? {
    // The date is formatted once up front, but only the active and paused branches use it. If it
    // formats to null, those statuses get no hint at all.
    val until = formatDirectoryDate(item.periodEndsAt)
    return when {
        item.hasPendingChanges -> "Изменения на проверке у модератора"
        item.status == "draft" && !item.moderationComment.isNullOrBlank() ->
            "Отклонено: ${item.moderationComment}"
        item.status == "draft" -> "Черновик — отправьте на модерацию"
        item.status == "on_moderation" && item.approvalState == "approved_waiting_payment" ->
            "Одобрено — пополните баланс и оплатите"
        item.status == "on_moderation" -> "На проверке у модератора"
        item.status == "active" && until != null -> "Размещена до $until"
        item.status == "paused" && until != null -> "Скрыта · оплачено до $until"
        // Expired listings get a hint whether or not a date is available.
        item.status == "expired" -> "Срок истёк — продлите размещение"
        // A blocked listing with no comment falls through to null, so it shows only its badge.
        item.status == "blocked" && !item.moderationComment.isNullOrBlank() ->
            "Заблокирована: ${item.moderationComment}"
        else -> null
    }
}

@Composable
private fun OwnerStatusBadge(status: String) {
    // Each status maps to a label and a foreground/background colour pair. The synthetic
    // waiting_payment status reuses the moderation colours. Any unknown status shows its raw
    // string in draft colours.
    val (label, fg, bg) = when (status) {
        "active" -> Triple("Активна", DirectoryColors.statusActiveFg, DirectoryColors.statusActiveBg)
        "on_moderation" -> Triple("На модерации", DirectoryColors.statusModerationFg, DirectoryColors.statusModerationBg)
        "waiting_payment" -> Triple("Ждёт оплаты", DirectoryColors.statusModerationFg, DirectoryColors.statusModerationBg)
        "draft" -> Triple("Черновик", DirectoryColors.statusDraftFg, DirectoryColors.statusDraftBg)
        "paused" -> Triple("Скрыта", DirectoryColors.statusDraftFg, DirectoryColors.statusDraftBg)
        "expired" -> Triple("Срок истёк", DirectoryColors.statusInactiveFg, DirectoryColors.statusInactiveBg)
        "blocked" -> Triple("Заблокирована", DirectoryColors.statusInactiveFg, DirectoryColors.statusInactiveBg)
        else -> Triple(status, DirectoryColors.statusDraftFg, DirectoryColors.statusDraftBg)
    }
    // Background is applied before padding, so the coloured rounded pill includes the 7dp by 3dp
    // inset around the label.
    Text(
        label,
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.background(bg, RoundedCornerShape(8.dp)).padding(horizontal = 7.dp, vertical = 3.dp),
    )
}
