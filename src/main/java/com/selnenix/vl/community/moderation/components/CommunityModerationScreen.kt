/*
 * Renders the moderation queue screen. The body shows a spinner, an error, a no-access or empty
 * message, or a list of post cards, chosen from the view model's state. Each card keeps its own
 * draft reject reason and chosen display mode. The Reject and Approve buttons pass these to the
 * view model together with the post id. One list state is shared by the list and the event
 * collector, so events raised by the view model can act on the visible list. Every action control
 * is disabled while the state reports loading.
 */
package com.selnenix.vl.community.moderation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.selnenix.vl.CommunityColors
import com.selnenix.vl.CommunityModerationPostDto
import com.selnenix.vl.CommunityPostDisplayMode
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.MainActivity
import com.selnenix.vl.R
import com.selnenix.vl.community.moderation.CommunityModerationViewModel
import com.selnenix.vl.parseCommunityRichText
import com.selnenix.vl.ui.KupolTopBar

/**
 * Each pair maps the display-mode value sent on approval to its chip label. List order is the
 * order the chips are laid out, and "photo" is also the value the card checks before showing its
 * image pager.
 */
private val displayModeOptions =
    listOf(
        "photo" to R.string.community_moderation_display_mode_photo,
        "placeholder_standard" to R.string.community_moderation_display_mode_standard,
        "placeholder_alert" to R.string.community_moderation_display_mode_alert,
        "placeholder_search" to R.string.community_moderation_display_mode_search
    )

@Composable
fun CommunityModerationScreen(
    vm: CommunityModerationViewModel,
    onBack: () -> Unit
) {
    val uiState = vm.uiState
    val context = LocalContext.current

    // Created above the state switch so the scroll position is kept while the list is replaced by
    // a message or spinner. The same instance is handed to the event collector, which lets events
    // scroll the list.
    val listState = rememberLazyListState()

    // Collects for as long as this screen is in composition; each event is handled against the
    // state of the moment, so a scroll finds the post the queue has just loaded.
    LaunchedEffect(Unit) {
        vm.events.collect { event -> ModerationEventCollector(context, vm.uiState, listState, onBack).emit(event) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CommunityColors.screenBg)
            .imePadding()
    ) {
        // The refresh action calls loadQueue directly and is disabled while loading, so it cannot
        // be tapped again until the current load finishes.
        KupolTopBar(
            title = stringResource(R.string.community_moderation_title),
            onBack = onBack,
            actions = {
                OutlinedButton(
                    onClick = vm::loadQueue,
                    enabled = !uiState.loading,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    RefreshButtonLabel()
                }
                Spacer(Modifier.width(4.dp))
            }
        )

        // The push option is shown only to users who can moderate. It is locked while loading, so
        // the flag cannot change while a request is in flight.
        if (uiState.canModerate) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = uiState.sendCityPush,
                    onCheckedChange = vm::setSendCityPush,
                    enabled = !uiState.loading
                )
                Text(
                    text = stringResource(R.string.community_moderation_send_city_push),
                    color = CommunityColors.textSecondary,
                    fontSize = 13.sp
                )
            }
        }

        // Weight 1 gives the body all height left below the top bar and the optional checkbox row.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order sets precedence. Example: with loading true and an empty list, the
            // spinner wins even if error is also set; an error hides both the no-access and the
            // empty messages.
            when {
                // The spinner replaces content only when nothing is loaded yet. A refresh with
                // items already shown keeps the list visible and just disables its controls.
                uiState.loading && uiState.items.isEmpty() -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = CommunityColors.brand
                    )
                }

                uiState.error -> {
                    StateMessage(
                        text = stringResource(R.string.community_moderation_load_error),
                        isError = true
                    )
                }

                uiState.showNoAccess -> {
                    StateMessage(text = stringResource(R.string.community_moderation_no_access))
                }

                uiState.showEmpty -> {
                    StateMessage(text = stringResource(R.string.community_moderation_empty))
                }

                else -> {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Items are keyed by post id, so ids in the queue must be unique, which
                        // LazyColumn requires. Per-card remembered state follows its post when
                        // items are removed or reordered.
                        items(uiState.items, key = { it.id }) { post ->
                            ModerationPostCard(
                                dto = post,
                                pattern = vm.serviceCityTimezone,
                                enabled = !uiState.loading,
                                onReject = { reason -> vm.reject(post.id, reason) },
                                onApprove = { displayMode -> vm.approve(post.id, displayMode) }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StateMessage(text: String, isError: Boolean = false) {
    // Filling the whole body before centring keeps the message in the middle of the remaining
    // area, not at its top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (isError) MaterialTheme.colorScheme.error else CommunityColors.textSecondary,
            fontSize = 14.sp
        )
    }
}

/**
 * Receives the timezone-derived string as pattern and forwards it only to the date formatter. The
 * enabled flag gates the chips, the reason field and both buttons together.
 */
@Composable
private fun ModerationPostCard(
    dto: CommunityModerationPostDto,
    pattern: String,
    enabled: Boolean,
    onReject: (String) -> Unit,
    onApprove: (String) -> Unit
) {
    // Keyed on the post id, so the draft reason and chip choice start fresh for a different post.
    // The reason has no validation here: an empty string is passed to reject as is.
    var reason by remember(dto.id) { mutableStateOf("") }
    var displayModeState by remember(dto.id) {
        mutableStateOf(CommunityPostDisplayMode.normalize(dto.displayMode))
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = CommunityColors.cardBg,
        border = BorderStroke(1.dp, CommunityColors.outline)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The placeholder drawable appears both while the avatar loads and when it fails
                // to load, so a missing or bad URL still shows a round image.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(DirectoryApi.resolveMediaUrl(dto.author.avatarUrl))
                        .crossfade(true)
                        .placeholder(R.drawable.img_avatar_placeholder)
                        .error(R.drawable.img_avatar_placeholder)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(
                        R.string.community_moderation_author_format,
                        dto.author.firstName?.trim()?.takeIf { it.isNotBlank() } ?: dto.author.displayName
                    ),
                    color = CommunityColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f)
                )
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = CommunityColors.brandBg
                ) {
                    Text(
                        text = dto.cityName.takeIf { !it.isNullOrBlank() } ?: "-",
                        color = CommunityColors.onBrandBg,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }

            // URLs are trimmed and blanks dropped. Example: [" a.jpg", " ", ""] becomes ["a.jpg"].
            // The result is cached per post id, so new image URLs for the same id keep the first
            // computed list.
            val moderationImages = remember(dto.id) {
                dto.imageUrls.map { it.trim() }.filter { it.isNotBlank() }
            }
            // This reads the post's stored mode, not the chip selection. Tapping a different chip
            // therefore does not show or hide the image pager.
            val moderationDisplayMode = CommunityPostDisplayMode.normalize(dto.displayMode)
            if (moderationDisplayMode == "photo" && moderationImages.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // The page count lambda reads the cached, filtered list, so the pager never
                // indexes a blank URL.
                val moderationPagerState = rememberPagerState(pageCount = { moderationImages.size })
                Box {
                    HorizontalPager(
                        state = moderationPagerState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(14.dp))
                    ) { page ->
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(DirectoryApi.resolveMediaUrl(moderationImages[page]))
                                .crossfade(true)
                                .error(R.drawable.img_news_1)
                                .build(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // The counter shows only for two or more images. currentPage is zero-based, so
                    // the second of three pages is shown as 2 of 3.
                    if (moderationImages.size > 1) {
                        Surface(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(8.dp),
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f)
                        ) {
                            Text(
                                text = stringResource(
                                    R.string.community_image_counter,
                                    moderationPagerState.currentPage + 1,
                                    moderationImages.size
                                ),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = CommunityColors.fieldBg
            ) {
                Text(
                    text = stringResource(R.string.community_moderation_status_format, mapStatus(dto.status)),
                    color = CommunityColors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }

            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(
                    R.string.community_moderation_date_format,
                    MainActivity.formatNewsDate(dto.createdAt, pattern)
                ),
                color = CommunityColors.textSecondary,
                fontSize = 12.sp
            )

            Spacer(Modifier.height(8.dp))
            Text(
                text = parseCommunityRichText(dto.text.ifBlank { stringResource(R.string.community_post_text_fallback, dto.id) }),
                color = CommunityColors.textPrimary,
                fontSize = 15.sp
            )

            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.community_moderation_display_mode_label),
                color = CommunityColors.textSecondary,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(4.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Chips select locally only; nothing is sent until Approve. If the normalized
                // initial mode matches none of the four values, no chip appears selected until one
                // is tapped.
                for ((mode, labelRes) in displayModeOptions) {
                    FilterChip(
                        selected = displayModeState == mode,
                        onClick = { displayModeState = mode },
                        label = { Text(stringResource(labelRes), fontSize = 13.sp) },
                        enabled = enabled,
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = CommunityColors.brandBg,
                            selectedLabelColor = CommunityColors.onBrandBg
                        )
                    )
                }
            }

            Spacer(Modifier.height(10.dp))
            // Typing here only updates this card's remembered draft, which is read when Reject is
            // pressed.
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                placeholder = {
                    RejectHintLabel()
                },
                maxLines = 3,
                minLines = 2,
                shape = RoundedCornerShape(10.dp)
            )

            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = { onReject(reason) },
                    enabled = enabled,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    RejectButtonLabel()
                }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = { onApprove(displayModeState) },
                    enabled = enabled,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CommunityColors.brand)
                ) {
                    ApproveButtonLabel()
                }
            }
        }
    }
}

/**
 * Matching trims and lowercases first, so " Approved " maps to the approved label. Any other value
 * is returned exactly as received, untrimmed.
 */
@Composable
private fun mapStatus(s: String): String =
    when (s.trim().lowercase()) {
        "pending" -> stringResource(R.string.community_status_pending)
        "rejected" -> stringResource(R.string.community_status_rejected)
        "approved" -> stringResource(R.string.community_status_approved)
        else -> s
    }
