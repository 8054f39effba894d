/*
 * Shows one directory listing to a moderator and sends the approve or reject decision back through
 * the view model. The top-level composable reads the view model's uiState and chooses a spinner,
 * an error message or a scrolling list of private card composables, all built from one
 * DirectoryListingDetailDto. The view model's isChangesReview decides the card set: a review of
 * owner edits shows a before/after diff card, and the tariff and balance cards are left out. A
 * bottom ActionBar appears only once detail is loaded and passes comment edits and button taps to
 * the view model. A launched collector turns the view model's one-off events into a toast or the
 * onDone callback. Tapping the preview builds a deduplicated photo list and starts a separate
 * viewer activity with it.
 */
package com.selnenix.vl.directory.moderation.components

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.DirectoryListingDetailDto
import com.selnenix.vl.DirectoryPhotoViewerActivity
import com.selnenix.vl.R
import com.selnenix.vl.directory.components.DirectoryColors
import com.selnenix.vl.directory.moderation.DirectoryModerationDetailEvent
import com.selnenix.vl.directory.moderation.DirectoryModerationDetailViewModel
import com.selnenix.vl.directory.moderation.computePeriodEndFromToday
import com.selnenix.vl.directory.moderation.formatIsoDateToRu
import com.selnenix.vl.directory.moderation.normalizeNullableText
import com.selnenix.vl.directory.moderation.resolveDirectoryStatusLabel
import com.selnenix.vl.ui.KupolTopBar
import java.time.LocalDate

/**
 * Maps pendingChanges keys to the labels PendingChangesCard shows. A key missing here is shown
 * under its raw name, so a new editable field needs an entry here and also in PendingChangesCard's
 * current map, or its "before" value reads as a dash.
 */
private val PENDING_FIELD_TITLES: Map<String, String> = mapOf(
    "title" to "Название",
    "description" to "Описание",
    "phone" to "Телефон",
    "whatsapp" to "WhatsApp",
    "telegram" to "Telegram",
    "address" to "Адрес",
    "working_hours" to "Часы работы",
    "website" to "Сайт",
    "category_id" to "Категория (id)",
    "subcategory_id" to "Подкатегория (id)",
)

/**
 * Экран модерации карточки: показывает карточку,
 * позволяет одобрить или отклонить с комментарием.
 */
@Composable
fun DirectoryModerationDetailScreen(
    model: DirectoryModerationDetailViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    // This state snapshot drives every branch below, including whether the action bar is shown and
    // whether its controls are enabled.
    val state = model.uiState
    // The composition's context, captured once and used by the event collector to post toasts.
    val context = LocalContext.current

    // Collects one-off events for as long as the screen is composed, and is not restarted on
    // recomposition. The view model sends its message before Done, so the toast is posted even
    // when the caller leaves the screen.
    LaunchedEffect(Unit) {
        model.events.collect { event ->
            when (event) {
                is DirectoryModerationDetailEvent.Done -> {
                    onDone()
                }
                is DirectoryModerationDetailEvent.ShowToast -> {
                    Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DirectoryColors.screenBackground)
            .imePadding(),
    ) {
        KupolTopBar(
            title = stringResource(R.string.directory_moderation_detail_title),
            onBack = onBack,
        )
        // weight(1f) gives the content area all the height left after the top bar and the action
        // bar. The action bar therefore stays pinned at the bottom while only the list scrolls.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            val detail = state.detail
            // The order of these branches matters. The spinner appears only while nothing is
            // loaded yet, so a later request keeps the content visible and only disables the
            // actions. An error takes over the whole area only when there is no detail. When
            // detail exists, the error is shown as a last list row instead. If no branch matches,
            // the box stays empty.
            when {
                state.loading && detail == null -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = DirectoryColors.info,
                    )
                }
                // invalidId and authRequired are checked before detail, so either flag replaces
                // the listing content even when a detail object is present.
                state.invalidId -> Center(message = stringResource(R.string.directory_invalid_listing_id), isError = true)
                state.authRequired -> Center(message = stringResource(R.string.directory_create_requires_auth), isError = true)
                state.error != null && detail == null -> Center(message = state.error, isError = true)
                detail != null -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        item { HeaderCard(item = detail) }
                        // Example: in a changes review the rows are Header, PendingChanges, Photos
                        // and Info. Otherwise they are Header, Photos, Info, Tariff and Balance.
                        if (model.isChangesReview()) {
                            item { PendingChangesCard(item = detail) }
                        }
                        item { PhotosCard(item = detail) }
                        item { InfoCard(item = detail) }
                        if (!model.isChangesReview()) {
                            item { TariffCard(item = detail) }
                            item { BalanceCard(item = detail) }
                        }
                        // The error is copied into a local so that the null check still holds
                        // inside the item lambda.
                        val errorText = state.error
                        if (errorText != null) {
                            item {
                                Text(
                                    text = errorText,
                                    color = MaterialTheme.colorScheme.error,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }
        }

        // This keys off detail alone, not the when above. No approve or reject request can be sent
        // before a listing has been loaded.
        if (state.detail != null) {
            ActionBar(
                reason = state.rejectComment,
                onReasonChange = { model.onCommentChange(it) },
                canApprove = state.canApprove,
                loading = state.loading,
                onReject = { model.reject() },
                onApprove = { model.approve() },
            )
        }
    }
}

/**
 * A full-size padded box that centres one message. isError only switches the text colour, from
 * secondary text to the theme's error colour.
 */
@Composable
private fun Center(message: String, isError: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = if (isError) MaterialTheme.colorScheme.error else DirectoryColors.textSecondary,
            fontSize = 14.sp,
        )
    }
}

/**
 * The shared frame for every section: a full-width rounded surface with a one-dp border. Its
 * content is stacked in a padded column, so cards can place several children directly.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = DirectoryColors.cardBackground,
        border = BorderStroke(1.dp, DirectoryColors.cardBorder),
    ) {
        Column(modifier = Modifier.padding(14.dp)) { content() }
    }
}

/**
 * The top summary row: the logo, the title, a status and placement line, and a category line when
 * one exists.
 */
@Composable
private fun HeaderCard(item: DirectoryListingDetailDto) {
    val context = LocalContext.current
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both the placeholder and the error drawable are the avatar placeholder. A slow or
            // failing logo load therefore still fills the 48 dp slot.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(DirectoryApi.resolveMediaUrl(item.logoUrl))
                    .crossfade(true)
                    .placeholder(R.drawable.img_avatar_placeholder)
                    .error(R.drawable.img_avatar_placeholder)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // When the title is absent after normalizing, the listing id is formatted into a
                // fallback string, so the header is never left without a title.
                Text(
                    text = normalizeNullableText(item.title)
                        ?: stringResource(R.string.directory_listing_title_fallback, item.id),
                    color = DirectoryColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Only the exact value "organization" gets the organisation label. Every other
                // value, null included, is shown as an individual placement.
                val placementText = if (item.placementType == "organization") {
                    stringResource(R.string.directory_placement_org)
                } else {
                    stringResource(R.string.directory_placement_individual)
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    text = stringResource(
                        R.string.directory_moderation_meta_format,
                        resolveDirectoryStatusLabel(context, item.status),
                        placementText,
                    ),
                    color = DirectoryColors.textSecondary,
                    fontSize = 12.sp,
                )
                // Names missing after normalizing are dropped before joining. Category "Food" with
                // subcategory "Cafes" gives "Food / Cafes". Category alone gives "Food". With
                // neither, the result is an empty string, and both the spacer and the line are
                // skipped.
                val categoryLine = listOfNotNull(
                    normalizeNullableText(item.categoryName),
                    normalizeNullableText(item.subcategoryName),
                ).joinToString(" / ")
                if (categoryLine.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(text = categoryLine, color = DirectoryColors.textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun PhotosCard(item: DirectoryListingDetailDto) {
    val context = LocalContext.current
    // The gallery is rebuilt on each recomposition from photoUrls and photoUrl. The preview and
    // the viewer share this one ordered list.
    val gallery = buildPhotoGallery(item)
    // The preview prefers the first non-blank photoUrls entry, then photoUrl, then the logo. The
    // gallery never includes the logo, so when only a logo exists the preview shows it but a tap
    // does nothing.
    val primaryPhoto = gallery.firstOrNull() ?: item.logoUrl
    Card {
        // primaryPhoto is normalized before the blank check, so a whitespace-only logo counts as
        // no photo.
        if (normalizeNullableText(primaryPhoto).isNullOrBlank()) {
            Text(
                text = stringResource(R.string.directory_moderation_no_photos),
                color = DirectoryColors.textSecondary,
                fontSize = 13.sp,
            )
        } else {
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(DirectoryApi.resolveMediaUrl(primaryPhoto))
                    .crossfade(true)
                    .error(R.drawable.img_avatar_placeholder)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.6f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable {
                        // Opening the viewer at index 0 shows the same photo as the preview,
                        // because a non-empty gallery supplies primaryPhoto.
                        if (gallery.isNotEmpty()) {
                            openPhotoViewer(context, gallery, 0)
                        }
                    },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * The description, or a fallback when it is absent, followed by one text block of contact lines.
 */
@Composable
private fun InfoCard(item: DirectoryListingDetailDto) {
    Card {
        Text(
            text = normalizeNullableText(item.description)
                ?: stringResource(R.string.directory_detail_no_description),
            color = DirectoryColors.textPrimary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Each contact is formatted only when present, in the order phone, WhatsApp, Telegram,
        // address, and the entries are joined with newlines. A listing with only a phone and an
        // address shows two lines. One with none shows the empty-contacts string. Working hours
        // and website are not part of this card.
        val contacts = listOfNotNull(
            normalizeNullableText(item.phone)?.let {
                stringResource(R.string.directory_listing_phone_format, it)
            },
            normalizeNullableText(item.whatsapp)?.let {
                stringResource(R.string.directory_detail_whatsapp_format, it)
            },
            normalizeNullableText(item.telegram)?.let {
                stringResource(R.string.directory_detail_telegram_format, it)
            },
            normalizeNullableText(item.address)?.let {
                stringResource(R.string.directory_listing_address_format, it)
            },
        )
        Text(
            text = if (contacts.isEmpty()) {
                stringResource(R.string.directory_listing_contacts_empty)
            } else {
                contacts.joinToString("\n")
            },
            color = DirectoryColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * Карточка diff-ревью: показывает отредактированные владельцем поля
 * «Было → Стало» из `pendingChanges`.
 */
@Composable
private fun PendingChangesCard(item: DirectoryListingDetailDto) {
    // Текущие live-значения карточки — показываем «Было».
    val current: Map<String, String?> = mapOf(
        "title" to item.title,
        "description" to item.description,
        "phone" to item.phone,
        "whatsapp" to item.whatsapp,
        "telegram" to item.telegram,
        "address" to item.address,
        "working_hours" to item.workingHours,
        "website" to item.website,
        "category_id" to item.categoryId.toString(),
        "subcategory_id" to item.subcategoryId?.toString(),
    )
    // The keys of current match those of PENDING_FIELD_TITLES. categoryId is always turned into a
    // string, and a missing subcategoryId stays null and reads as a dash.
    Card {
        Text(
            text = "Владелец изменил опубликованную карточку",
            color = DirectoryColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // One block is drawn for each pending entry, in the map's own iteration order. Example:
        // pendingChanges {"phone": "123"} with no current phone shows "Телефон", then "Было: —",
        // then "Стало: 123". A new value that is null or normalizes to null shows "Стало: —",
        // which reads as a cleared field.
        item.pendingChanges.forEach { (field, newValue) ->
            Spacer(Modifier.height(10.dp))
            Text(
                text = PENDING_FIELD_TITLES[field] ?: field,
                color = DirectoryColors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Было: " + (normalizeNullableText(current[field]) ?: "—"),
                color = DirectoryColors.textSecondary,
                fontSize = 13.sp,
            )
            Text(
                text = "Стало: " + (normalizeNullableText(newValue) ?: "—"),
                color = DirectoryColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shows the tariff name, a period line and the days left, each falling back from the owner's
 * values to the tariff snapshot.
 */
@Composable
private fun TariffCard(item: DirectoryListingDetailDto) {
    val notSpecified = stringResource(R.string.directory_value_not_specified)
    // The owner's tariff name is preferred. The snapshot name is used when that is absent, and the
    // not-specified string when both are.
    val tariffName = normalizeNullableText(item.ownerTariffName) ?: normalizeNullableText(item.tariffSnapshotName)
    // A snapshot duration of zero or less is treated as unknown, which turns off both estimate
    // paths below.
    val durationDays = item.tariffSnapshotDurationDays?.takeIf { it > 0 }
    val periodStart = formatIsoDateToRu(item.ownerPeriodStartsAt)
    // When the owner's end date cannot be formatted, an end date is estimated from the snapshot
    // duration by computePeriodEndFromToday.
    val periodEnd = formatIsoDateToRu(item.ownerPeriodEndsAt) ?: durationDays?.let { formatIsoDateToRu(computePeriodEndFromToday(it)) }
    // When there is no owner start date but a duration is known, today's date is used as the
    // period start.
    val periodFrom = periodStart ?: if (durationDays != null) formatIsoDateToRu(LocalDate.now().toString()) else null
    // Example: with no owner dates and a 30-day snapshot, periodFrom is today and the end is
    // estimated, so the from/to format is chosen. With only an owner end date and no duration, the
    // "until" format is used. With neither, the unknown text is used.
    val periodText = when {
        !periodStart.isNullOrBlank() && !periodEnd.isNullOrBlank() -> {
            stringResource(R.string.directory_moderation_period_format, periodStart, periodEnd)
        }
        !periodFrom.isNullOrBlank() && !periodEnd.isNullOrBlank() -> {
            stringResource(R.string.directory_moderation_period_format, periodFrom, periodEnd)
        }
        !periodEnd.isNullOrBlank() -> {
            stringResource(R.string.directory_moderation_period_until_format, periodEnd)
        }
        else -> stringResource(R.string.directory_moderation_period_unknown)
    }
    // The owner's days left wins over the snapshot duration. A negative value is shown as 0 below,
    // and null shows the unknown text.
    val daysLeft = item.ownerDaysLeft ?: durationDays
    Card {
        Text(
            text = stringResource(
                R.string.directory_moderation_tariff_format,
                tariffName ?: notSpecified,
            ),
            color = DirectoryColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = periodText,
            color = DirectoryColors.textSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = daysLeft?.let {
                stringResource(R.string.directory_moderation_days_left_format, it.coerceAtLeast(0))
            } ?: stringResource(R.string.directory_moderation_days_left_unknown),
            color = DirectoryColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * Shows where the moderation charge is drawn from, the amount charged, the balance and whether
 * there are enough tokens.
 */
@Composable
private fun BalanceCard(item: DirectoryListingDetailDto) {
    val context = LocalContext.current
    val source = normalizeNullableText(item.moderationChargeSource)
    // Only "org_tokens" and "user_tokens" are recognised. Any other source, null included, is
    // shown as not specified.
    val sourceLabel = when (source) {
        "org_tokens" -> stringResource(R.string.directory_moderation_charge_source_org)
        "user_tokens" -> stringResource(R.string.directory_moderation_charge_source_user)
        else -> stringResource(R.string.directory_value_not_specified)
    }
    // Unlike the tariff card, missing amounts are shown as 0 instead of unknown, and negative
    // values are clamped to 0.
    val charged = item.moderationChargeAmount?.coerceAtLeast(0) ?: 0
    val balanceAfter = item.moderationChargeBalance?.coerceAtLeast(0) ?: 0
    val enoughTokens = item.moderationChargeEnoughTokens
    Card {
        Text(
            text = stringResource(
                R.string.directory_moderation_balance_source_format,
                sourceLabel,
                balanceAfter,
            ),
            color = DirectoryColors.textPrimary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(
                R.string.directory_moderation_balance_charge_format,
                charged,
                balanceAfter,
            ),
            color = DirectoryColors.textSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(8.dp))
        // enoughTokens is tri-state, and each state gets a matching colour pair below. true uses
        // the active colours, false the inactive ones, and null the draft ones with the
        // not-specified text.
        val (fg, bg) = when (enoughTokens) {
            true -> DirectoryColors.statusActiveFg to DirectoryColors.statusActiveBg
            false -> DirectoryColors.statusInactiveFg to DirectoryColors.statusInactiveBg
            null -> DirectoryColors.statusDraftFg to DirectoryColors.statusDraftBg
        }
        val enoughText = when (enoughTokens) {
            true -> stringResource(R.string.directory_moderation_charge_enough_yes)
            false -> stringResource(R.string.directory_moderation_charge_enough_no)
            null -> stringResource(R.string.directory_value_not_specified)
        }
        Surface(shape = RoundedCornerShape(8.dp), color = bg) {
            Text(
                text = stringResource(
                    R.string.directory_moderation_balance_enough_format,
                    enoughText,
                ),
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                color = fg,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The bottom bar with a controlled comment field and the reject and approve buttons. Every control
 * is disabled while loading.
 */
@Composable
private fun ActionBar(
    reason: String,
    onReasonChange: (String) -> Unit,
    canApprove: Boolean,
    loading: Boolean,
    onReject: () -> Unit,
    onApprove: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = DirectoryColors.cardBackground,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(14.dp),
        ) {
            // The field's value comes back from the view model's rejectComment, so each keystroke
            // goes through onReasonChange before it appears.
            OutlinedTextField(
                value = reason,
                onValueChange = onReasonChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.directory_moderation_reason_placeholder)) },
                enabled = !loading,
                shape = RoundedCornerShape(10.dp),
                singleLine = false,
                maxLines = 3,
                minLines = 2,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onReject,
                    modifier = Modifier.weight(1f),
                    enabled = !loading,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text(stringResource(R.string.directory_moderation_reject_btn), fontWeight = FontWeight.SemiBold) }
                // When approval is not allowed, the approve button is not rendered at all, and the
                // reject button's weight lets it take the full row width.
                if (canApprove) {
                    Button(
                        onClick = onApprove,
                        modifier = Modifier.weight(1f),
                        enabled = !loading,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DirectoryColors.info,
                        ),
                    ) { Text(stringResource(R.string.directory_moderation_approve_btn), fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

/**
 * Non-null photoUrls entries keep their order, and photoUrl is appended after them. distinct then
 * keeps the first copy of each URL. Example: photoUrls ["a", "b"] with photoUrl "a" gives ["a",
 * "b"]. The logo is never added here.
 */
private fun buildPhotoGallery(item: DirectoryListingDetailDto): List<String> = buildList {
    item.photoUrls.forEach { url ->
        normalizeNullableText(url)?.let { add(it) }
    }
    normalizeNullableText(item.photoUrl)?.let { add(it) }
}.distinct()

/**
 * The photos are passed as a string-array extra "photos", together with "initial_index" clamped to
 * at least 0. The upper end of the index is not checked here. The viewer activity must read these
 * same keys.
 */
private fun openPhotoViewer(context: Context, photos: List<String>, initialIndex: Int) {
    val intent = Intent(context, DirectoryPhotoViewerActivity::class.java)
        .putStringArrayListExtra("photos", ArrayList(photos))
        .putExtra("initial_index", initialIndex.coerceAtLeast(0))
    context.startActivity(intent)
}
