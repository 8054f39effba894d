/*
 * Shows the courier moderation queue as a screen with a top bar, one body state picked from the
 * view model's `uiState`, and a scrolling list of request cards. The state is read from
 * `vm.uiState` on every composition. The top bar's reload button calls `vm.loadQueue()` and is
 * disabled while loading. The body branches are checked in a fixed order, so at most one message
 * or list is shown. Tapping a card passes that card's request id and the queue-wide `canApprove`
 * flag to `onOpenDetail`.
 */
package com.selnenix.vl.courier.verification.moderation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.CourierVerificationModerationItemDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.courier.verification.components.VerificationColors
import com.selnenix.vl.courier.verification.moderation.CourierModerationQueueViewModel
import com.selnenix.vl.ui.KupolTopBar

/**
 * Composes the whole queue screen. `onOpenDetail` receives the request id first and the approval
 * permission second.
 */
@Composable
fun CourierModerationQueueScreen(
    vm: CourierModerationQueueViewModel,
    onBack: () -> Unit,
    onOpenDetail: (Int, Boolean) -> Unit,
) {
    val state = vm.uiState
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VerificationColors.screenBackground),
    ) {
        // The subtitle is null when the list is empty, so only the title shows; with 3 items it
        // formats the queue count string with 3.
        KupolTopBar(
            title = stringResource(R.string.courier_moderation_title),
            subtitle = state.items.takeIf { it.isNotEmpty() }?.let { items ->
                stringResource(R.string.courier_moderation_queue_count_format, items.size)
            },
            onBack = onBack,
            actions = {
                OutlinedButton(
                    onClick = { vm.loadQueue() },
                    enabled = !state.loading,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    ComposableSingletonsCourierModerationQueueScreen.refreshLabel(this)
                }
                Spacer(modifier = Modifier.width(4.dp))
            },
        )

        // `weight(1f)` gives the body all height left below the top bar, so the list scrolls
        // inside it rather than pushing the bar away.
        Box(modifier = Modifier.weight(1f)) {
            // Branch order decides what wins. The spinner appears only when loading with no items,
            // so a reload over an existing list keeps the list visible. `authRequired` beats
            // `error`, and `error` beats `noAccess`.
            when {
                state.loading && state.items.isEmpty() -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = VerificationColors.primaryBlue,
                    )
                }

                state.authRequired -> CenterMessage(
                    text = stringResource(R.string.courier_verification_auth_required),
                    isError = true,
                )

                // Reached only when auth is not required, so a stored error message is shown as-is
                // in error color.
                state.error != null -> CenterMessage(
                    text = state.error,
                    isError = true,
                )

                state.noAccess -> CenterMessage(
                    text = stringResource(R.string.courier_moderation_no_access),
                )

                // Reached when no flag is set and the list is empty, for example after a
                // successful load that returned nothing.
                state.items.isEmpty() -> CenterMessage(
                    text = stringResource(R.string.courier_moderation_queue_title),
                )

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                ) {
                    // Items are keyed by request id, which keeps each card's identity across
                    // reloads; LazyColumn requires these keys to be unique. The click lambda is
                    // remembered per `onOpenDetail`, item and `state`, so it is rebuilt whenever
                    // the state changes and always passes the current `canApprove`.
                    items(state.items, key = { it.request.id }) { item ->
                        val openItem = remember(onOpenDetail, item, state) {
                            { onOpenDetail(item.request.id, state.canApprove) }
                        }
                        QueueCard(
                            item = item,
                            onClick = openItem,
                        )
                        // A spacer follows every card, including the last, so the list ends with a
                        // 10 dp gap before the bottom padding.
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}

/**
 * Fills the available box and centers a single line of text, using the theme's error color when
 * `isError` is set and the secondary text color otherwise.
 */
@Composable
private fun CenterMessage(
    text: String,
    isError: Boolean = false,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (isError) MaterialTheme.colorScheme.error else VerificationColors.textSecondary,
            fontSize = 14.sp,
        )
    }
}

/**
 * Draws one clickable card: avatar, name, optional meta line and status chip in a row, then a
 * summary and a document count below.
 */
@Composable
private fun QueueCard(
    item: CourierVerificationModerationItemDto,
    onClick: () -> Unit,
) {
    // The context is needed for the Coil image request and for the non-composable label and
    // summary builders.
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        color = VerificationColors.cardBackground,
        border = BorderStroke(1.dp, VerificationColors.cardBorder),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `avatarUrl` may be null because `user` may be null. The placeholder drawable is
                // used both while loading and on failure, so a missing or broken avatar still
                // shows the placeholder in the 44 dp circle.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(NewsApi.resolveMediaUrl(item.user?.avatarUrl))
                        .crossfade(true)
                        .placeholder(R.drawable.img_avatar_placeholder)
                        .error(R.drawable.img_avatar_placeholder)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )

                Spacer(modifier = Modifier.width(10.dp))

                // `weight(1f)` makes this column take the space between the avatar and the chip.
                // The name falls back to the empty-profile string when `user` is null or the name
                // is blank.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.user?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.profile_data_empty),
                        color = VerificationColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    val double = buildQueueMeta(
                        context = context,
                        item = item,
                    )
                    // The meta text and its 2 dp spacer are added only when the text is non-blank,
                    // so cards without meta leave no gap.
                    if (double.isNotBlank()) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = double,
                            color = VerificationColors.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }

                // Both the chip's label and its styling come from the same request status.
                VerificationStatusChip(
                    label = CourierStatusUi.verificationLabel(context, item.request.status),
                    status = item.request.status,
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = buildQueueSummary(context, item.request),
                color = VerificationColors.textPrimary,
                fontSize = 14.sp,
            )

            Spacer(modifier = Modifier.height(6.dp))

            // The count is the size of the list returned by `filterRelevantFiles`, not the raw
            // number of files on the request.
            Text(
                text = stringResource(
                    R.string.courier_moderation_documents_count,
                    filterRelevantFiles(item.request).size,
                ),
                color = VerificationColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
}
