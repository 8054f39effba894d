/*
 * Shows the details of one courier point by collecting a view model's UI state and switching among
 * a loading view, an error view and a content view. Content takes one of three paths: an
 * unavailability dialog, an immediate hand-off to onOpenRequest when external ordering is enabled,
 * or a scrollable column of point details with an action bar pinned over its bottom edge. The
 * error and content views call back into the view model through retry and dismissTransientNotice.
 * The content view clears a transient notice on its own after three seconds, and the private
 * InfoRow and PointDetailErrorState helpers exist only to build these views.
 */
package com.selnenix.vl.courier.point_detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.CourierPointDetailDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierCrystalChip
import com.selnenix.vl.courier.components.CourierHeroHeader
import com.selnenix.vl.courier.components.CourierInfoBanner
import com.selnenix.vl.courier.components.CourierPrimaryButton
import com.selnenix.vl.courier.components.CourierSecondaryButton
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.courier.components.CourierStatusChip
import com.selnenix.vl.courier.points.CourierUnavailableDialog
import com.selnenix.vl.courier.points.courierUnavailableMessage
import kotlinx.coroutines.delay

/**
 * onOpenRequest defaults to onCreateRequest, so a caller that passes only onCreateRequest gets the
 * same navigation, with the point id, both when an external-order point opens and when the create
 * button is tapped.
 */
@Composable
fun CourierPointDetailScreen(
    vm: CourierPointDetailViewModel,
    onBack: () -> Unit,
    onCreateRequest: (Int?) -> Unit,
    onMyRequestsClick: () -> Unit,
    onOpenRequest: (Int?) -> Unit = onCreateRequest
) {
    // Each new emission from uiState causes recomposition, and state always holds the latest
    // value.
    val state by vm.uiState.collectAsState()
    CourierCabinetTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CourierColors.screenBackground)
        ) {
            // Binding the value to current is what allows the smart casts in each branch, because
            // state is a delegated property and Kotlin cannot smart-cast it directly.
            when (val current = state) {
                is CourierPointDetailUiState.Loading -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        CourierHeroHeader(
                            title = "Загрузка…",
                            onBack = onBack
                        )
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = CourierColors.info)
                        }
                    }
                }
                is CourierPointDetailUiState.Error -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        CourierHeroHeader(
                            title = "Ошибка",
                            onBack = onBack
                        )
                        // The retry button calls the view model's retry directly, and any new
                        // Loading or Content state it produces replaces this view on the next
                        // emission.
                        PointDetailErrorState(
                            message = current.message,
                            onRetry = vm::retry
                        )
                    }
                }
                is CourierPointDetailUiState.Content -> {
                    // An unavailable point never shows its details here; the dialog is the whole
                    // content, and dismissing it goes back.
                    if (!current.point.isAvailable) {
                        val reason = courierUnavailableMessage(
                            current.point.title,
                            current.point.availabilityNote,
                            current.point.availabilityLabel
                        )
                        CourierUnavailableDialog(
                            message = reason,
                            onDismiss = onBack
                        )
                    } else {
                        val externalOrder = current.point.externalOrderEnabled
                        if (externalOrder) {
                            // Keyed on the point id, the hand-off runs once per id for as long as
                            // this branch stays composed. If the state re-emits with the same id
                            // it does not fire again, but a different id fires it once more. While
                            // it runs, only the background Box is drawn.
                            androidx.compose.runtime.LaunchedEffect(current.point.id) {
                                onOpenRequest(current.point.id)
                            }
                        } else {
                            Column(modifier = Modifier.fillMaxSize()) {
                                CourierHeroHeader(
                                    title = current.point.title,
                                    onBack = onBack
                                )
                                // weight(1f) gives the content all the height left below the
                                // header, so its bottom-aligned action bar sits at the screen's
                                // bottom.
                                PointDetailContent(
                                    point = current.point,
                                    transientNotice = current.transientNotice,
                                    onDismissNotice = vm::dismissTransientNotice,
                                    onCreateRequest = { onCreateRequest(current.point.id) },
                                    onMyRequests = onMyRequestsClick,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PointDetailContent(
    point: CourierPointDetailDto,
    transientNotice: String?,
    onDismissNotice: () -> Unit,
    onCreateRequest: () -> Unit,
    onMyRequests: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on the notice text, so each new notice restarts the timer and cancels the previous
    // one. For example, notice A arriving at 0 s and notice B at 2 s produces a single dismissal
    // at 5 s. A null notice starts no timer.
    LaunchedEffect(transientNotice) {
        if (transientNotice != null) {
            delay(3000)
            onDismissNotice()
        }
    }
    Box(modifier = modifier.fillMaxWidth()) {
        // The 196dp bottom padding lets the last card scroll clear of the action bar, which is
        // drawn over the bottom of this Box.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp, bottom = 196.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A null or blank URL shows no image at all, while a URL that fails to load falls back
            // to the courier tile drawable, which is also shown during loading.
            point.imageUrl?.takeIf { it.isNotBlank() }?.let { rawImage ->
                AsyncImage(
                    model = NewsApi.resolveMediaUrl(rawImage),
                    contentDescription = point.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(190.dp)
                        .clip(RoundedCornerShape(22.dp)),
                    placeholder = painterResource(R.drawable.ic_tile_courier),
                    error = painterResource(R.drawable.ic_tile_courier),
                    contentScale = ContentScale.Crop
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A label sent with the point overrides the fallback text, but the chip colours
                // still follow isAvailable alone.
                val label = point.availabilityLabel ?: if (point.isAvailable) "Доступно" else "Недоступно"
                CourierStatusChip(
                    label,
                    if (point.isAvailable) CourierColors.successText else CourierColors.errorText,
                    if (point.isAvailable) CourierColors.successContainer else CourierColors.errorContainer
                )
                // Цена показывается, только если она известна и не отрицательна.
                point.currentDeliveryPriceTokens?.let { price ->
                    if (price >= 0) {
                        // With a price of 0 the chip reads "от 0", and with -1 the chip is
                        // skipped. It is greyed out when the point is unavailable.
                        CourierCrystalChip(
                            text = "от $price",
                            drawable = R.drawable.ic_crystal_badge,
                            muted = !point.isAvailable
                        )
                    }
                }
            }

            // A transient notice takes precedence over the availability note, and a blank note
            // counts as absent, so the banner appears only when one of the two has text.
            val infoMessage = transientNotice ?: point.availabilityNote?.takeIf { it.isNotBlank() }
            AnimatedVisibility(
                visible = infoMessage != null,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // During the exit animation the content is still composed with the now-null
                // message, so the fallback keeps the banner drawing empty text while it shrinks
                // away.
                CourierInfoBanner(text = infoMessage ?: "", icon = Icons.Default.Info)
            }

            CourierSectionCard {
                // The address row is always present, whereas the description row and its spacer
                // appear only for non-blank text.
                InfoRow(Icons.Default.LocationOn, "Адрес", point.address)
                point.description?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.height(14.dp))
                    InfoRow(Icons.Default.Description, "Описание", it)
                }
            }

            // The rules card is left out entirely when the text is null or blank.
            point.rulesText?.takeIf { it.isNotBlank() }?.let { rules ->
                CourierSectionCard {
                    InfoRow(Icons.Default.Info, "Правила", rules)
                }
            }

            // The full and short working-hours values both go to CourierFormatters.workingHours,
            // which decides what text to show.
            CourierSectionCard {
                InfoRow(
                    Icons.Default.Schedule,
                    "График",
                    CourierFormatters.workingHours(point.workingHours, point.workingHoursShort)
                )
            }

            // The card appears when at least one of name or phone is non-blank.
            if (!point.contactName.isNullOrBlank() || !point.contactPhone.isNullOrBlank()) {
                CourierSectionCard {
                    // Only non-blank parts are collected and then joined with " • ". A name and a
                    // phone give "name • phone", and a phone alone shows just the phone.
                    val contactParts = mutableListOf<String>()
                    point.contactName?.takeIf { it.isNotBlank() }?.let { contactParts += it }
                    point.contactPhone?.takeIf { it.isNotBlank() }?.let { contactParts += it }
                    InfoRow(Icons.Default.Call, "Контакт", contactParts.joinToString(" • "))
                }
            }
        }

        // Composed after the scrolling column, this bar draws on top of it. Its opaque background
        // hides the content beneath, and navigationBarsPadding keeps the buttons above the system
        // navigation bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(CourierColors.screenBackground)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // In this branch the primary button is enabled only when the point is both active and
            // supports courier dispatch, while the secondary button is always enabled. Both call
            // the same onCreateRequest.
            if (point.externalOrderEnabled) {
                Text(
                    text = "Закажите самовывоз у партнёра, затем вызовите курьера. Сначала проверьте адрес и время доставки.",
                    style = MaterialTheme.typography.bodySmall
                )
                // Without a label supplied by the server, the text is built from the point title.
                CourierPrimaryButton(
                    text = point.externalOrderButtonLabel ?: "Заказать в ${point.title}",
                    onClick = onCreateRequest,
                    enabled = point.isActive && point.supportsCourierDispatch
                )
                CourierSecondaryButton(
                    text = "Я оформил заказ — вызвать курьера",
                    onClick = onCreateRequest
                )
            } else {
                // For an unavailable point the button shows the availability label, or a fixed
                // fallback, and stays disabled. Its enabled flag mirrors isAvailable.
                CourierPrimaryButton(
                    text = if (point.isAvailable) "Оформить заявку" else point.availabilityLabel ?: "Недоступно",
                    onClick = onCreateRequest,
                    enabled = point.isAvailable
                )
            }
            // The requests list stays reachable in every branch, whether or not the point is
            // available.
            CourierSecondaryButton(
                text = "Мои заявки",
                onClick = onMyRequests
            )
        }
    }
}

/**
 * Draws a labelled value with an optional leading icon. A null icon also drops the 12dp gap, so
 * the text starts at the row's start edge.
 */
@Composable
private fun InfoRow(
    icon: ImageVector?,
    label: String,
    value: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        icon?.let {
            // The padding is applied after size, so it shrinks the glyph inside its 20dp box and
            // nudges it down to line up with the label's first line.
            Icon(
                imageVector = it,
                contentDescription = null,
                tint = CourierColors.info,
                modifier = Modifier
                    .size(20.dp)
                    .padding(top = 1.dp)
            )
            Spacer(modifier = Modifier.width(12.dp))
        }
        // The weight lets the text column take the remaining width and wrap long values instead of
        // pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = CourierColors.textHint,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = value,
                style = MaterialTheme.typography.bodyLarge,
                color = CourierColors.textPrimary
            )
        }
    }
}

/**
 * Centres the message above a retry button inside the space left under the header. The 24dp
 * padding keeps long messages away from the screen edges.
 */
@Composable
private fun PointDetailErrorState(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge,
                color = CourierColors.textSecondary,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            CourierPrimaryButton(
                text = "Повторить",
                onClick = onRetry
            )
        }
    }
}
