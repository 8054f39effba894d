/*
 * Renders a moderator's detail view of one courier verification request and passes the moderator's
 * decision back to the view model. CourierModerationDetailScreen reads vm.uiState and picks one
 * body state: a spinner, an auth message, an error, or the request content. While an item is
 * loaded and actionable, it pins an ActionBar whose comment field and up to three buttons call
 * onCommentChange, doNeedsFix, doReject and doApprove. One-shot events from vm.events are
 * collected for as long as the screen is composed. The content is a LazyColumn of header, profile,
 * optional transport and comment cards, then a two-column grid of document cards.
 */
package com.selnenix.vl.courier.verification.moderation.components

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
import androidx.compose.foundation.shape.CircleShape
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
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.CourierUi
import com.selnenix.vl.CourierVerificationFileDto
import com.selnenix.vl.CourierVerificationModerationItemDto
import com.selnenix.vl.CourierVerificationRequestDto
import com.selnenix.vl.DirectoryPhotoViewerActivity
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.courier.verification.components.VerificationColors
import com.selnenix.vl.courier.verification.moderation.CourierModerationDetailEvent
import com.selnenix.vl.courier.verification.moderation.CourierModerationDetailViewModel
import com.selnenix.vl.ui.KupolTopBar

/**
 * Two callbacks connect the screen to the outside. onBack is wired only to the top bar. onDone
 * runs only when the view model emits a Done event, so the screen never decides by itself that
 * moderation has finished.
 */
@Composable
fun CourierModerationDetailScreen(
    vm: CourierModerationDetailViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    // The screen reads uiState directly during composition, so every branch below is chosen again
    // whenever the view model replaces that state.
    val ui = vm.uiState
    val context = LocalContext.current

    // The Unit key starts this collector once, when the screen enters composition. It is cancelled
    // when the screen leaves, so events emitted while the screen is not composed are not handled
    // here.
    LaunchedEffect(Unit) {
        vm.events.collect { event ->
            when {
                // The view model sends the done message as a toast first, while this screen's
                // context is still current. onDone() then leaves the screen.
                event is CourierModerationDetailEvent.Done -> {
                    onDone()
                }
                event is CourierModerationDetailEvent.ShowToast -> {
                    // The context is captured when the effect starts, so the toast is tied to the
                    // screen that was current then.
                    Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // imePadding on the outer column pushes the bottom action bar above the soft keyboard while
    // the moderator types a comment.
    Column(
        Modifier
            .fillMaxSize()
            .background(VerificationColors.screenBackground)
            .imePadding()
    ) {
        KupolTopBar(
            title = stringResource(R.string.courier_moderation_detail_title),
            subtitle = stringResource(R.string.courier_moderation_detail_subtitle),
            onBack = onBack
        )

        // weight(1f) gives the body all the height left between the top bar and the action bar, so
        // only the list scrolls and the action bar stays fixed.
        Box(Modifier.weight(1f)) {
            // Branch order matters. A first load with no item shows the spinner even if
            // authRequired or error is already set. authRequired is checked before error. An error
            // with an item already loaded keeps the content and is shown inside the list instead.
            // If no branch matches (not loading, no auth, no error, no item), the box stays empty.
            when {
                ui.loading && ui.item == null -> {
                    CircularProgressIndicator(
                        Modifier.align(Alignment.Center),
                        color = VerificationColors.primaryBlue
                    )
                }
                ui.authRequired -> {
                    Center(stringResource(R.string.courier_verification_auth_required), true)
                }
                // Reached only when nothing is loaded yet. Here ui.error replaces the whole body
                // with a red centred message.
                ui.error != null && ui.item == null -> {
                    Center(ui.error, true)
                }
                ui.item != null -> {
                    // Copied into a local so the lambdas inside the LazyColumn work on one
                    // non-null value instead of reading ui.item again.
                    val item = ui.item
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(16.dp)
                    ) {
                        item {
                            HeaderCard(item)
                        }
                        item {
                            ProfileSection(item.request)
                        }
                        // The type is normalised before it is compared, so " Car " becomes "car"
                        // and gets the transport section. A null, blank or other type gets no
                        // transport item at all. TransportSectionContent repeats the same
                        // normalisation, and the two checks must accept the same values.
                        val courierType = item.request.courierType.orEmpty().trim().lowercase()
                        if (courierType == "bicycle" || courierType == "car") {
                            item {
                                TransportSectionContent(item.request)
                            }
                        }
                        // The comment is trimmed, and a card is added only if text remains. A
                        // comment made only of spaces or newlines produces no card.
                        val comment = item.request.commentForModerator.orEmpty().trim()
                        if (comment.isNotBlank()) {
                            item {
                                CommentCard(comment)
                            }
                        }
                        item {
                            DocumentsSection(item.request)
                        }
                        // An error that appears while an item is loaded is added as the last list
                        // item, below the documents, rather than replacing the content.
                        ui.error?.let { err ->
                            item {
                                Text(
                                    err,
                                    color = MaterialTheme.colorScheme.error,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            }
        }

        // Both conditions must hold for the decision bar to appear. With no item, or an item that
        // is not actionable, the moderator can only read the request and go back.
        if (ui.item != null && ui.actionable) {
            ActionBar(
                comment = ui.comment,
                onCommentChange = vm::onCommentChange,
                canApprove = ui.canApprove,
                loading = ui.loading,
                onNeedsFix = { vm.doNeedsFix() },
                onReject = { vm.doReject() },
                onApprove = { vm.doApprove() }
            )
        }
    }
}

/**
 * Fills the body box and centres one line of text. error switches the colour from secondary text
 * to the theme's error colour.
 */
@Composable
private fun Center(text: String, error: Boolean = false) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (error) MaterialTheme.colorScheme.error else VerificationColors.textSecondary,
            fontSize = 14.sp
        )
    }
}

@Composable
private fun HeaderCard(item: CourierVerificationModerationItemDto) {
    val context = LocalContext.current
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = VerificationColors.cardBackground,
        border = BorderStroke(1.dp, VerificationColors.cardBorder)
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar URL goes through NewsApi.resolveMediaUrl before Coil loads it. The same
            // placeholder drawable is shown while loading and when loading fails, so a missing or
            // broken avatar looks the same as one still loading.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(NewsApi.resolveMediaUrl(item.user?.avatarUrl))
                    .crossfade(true)
                    .placeholder(R.drawable.img_avatar_placeholder)
                    .error(R.drawable.img_avatar_placeholder)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A null user, a null name and a blank name all fall back to the same "empty"
                // string, so this header always shows some title.
                Text(
                    item.user?.name?.ifBlank { stringResource(R.string.profile_data_empty) } ?: stringResource(R.string.profile_data_empty),
                    color = VerificationColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                // The queue meta line and its 2 dp spacer are added only when buildQueueMeta
                // returns non-blank text. An empty result leaves the name vertically centred
                // alone.
                buildQueueMeta(context, item).takeIf { it.isNotBlank() }?.let { meta ->
                    Spacer(Modifier.height(2.dp))
                    Text(meta, color = VerificationColors.textSecondary, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            // The label and the colour data come from the same request status, so the chip's text
            // and its style cannot disagree.
            VerificationStatusChip(
                CourierStatusUi.verificationLabel(context, item.request.status),
                item.request.status
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        color = VerificationColors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Shows the profile fields of the request. Any missing or blank value falls back to one shared
 * "not specified" string.
 */
@Composable
private fun ProfileSection(dto: CourierVerificationRequestDto) {
    val context = LocalContext.current
    val unspecified = stringResource(R.string.directory_value_not_specified)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(stringResource(R.string.courier_moderation_detail_profile_section))
        DetailRow(
            stringResource(R.string.courier_moderation_detail_type_label),
            CourierUi.typeLabel(context, dto.courierType)
        )
        // The city is trimmed first, so a value made only of spaces counts as missing and shows
        // "not specified".
        DetailRow(
            stringResource(R.string.courier_moderation_detail_city_label),
            dto.city?.trim()?.takeIf { it.isNotBlank() } ?: unspecified
        )
        // The number is passed as a format argument to a string resource, so the unit and its
        // placement come from resources. Only null falls back to "not specified"; a value of 0 is
        // still formatted.
        DetailRow(
            stringResource(R.string.courier_moderation_detail_radius_label),
            dto.serviceRadiusKm?.let { stringResource(R.string.courier_moderation_detail_km_value, it) }
                ?: unspecified
        )
        DetailRow(
            stringResource(R.string.courier_moderation_detail_weight_label),
            dto.maxWeightKg?.let { stringResource(R.string.courier_moderation_detail_weight_value, it) }
                ?: unspecified
        )
        // hasThermalBag is a plain Boolean here, so this row always shows either the yes label or
        // the no label, never "not specified".
        DetailRow(
            stringResource(R.string.courier_moderation_detail_bag_label),
            if (dto.hasThermalBag) {
                stringResource(R.string.courier_moderation_bag_yes_short)
            } else {
                stringResource(R.string.courier_moderation_bag_no_short)
            }
        )
    }
}

/**
 * Fills in the transport block for the two types that ProfileSection's caller lets through. For
 * any other normalised type the when matches nothing and the column stays empty.
 */
@Composable
private fun TransportSectionContent(dto: CourierVerificationRequestDto) {
    val context = LocalContext.current
    val unspecified = stringResource(R.string.directory_value_not_specified)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        when (dto.courierType.orEmpty().trim().lowercase()) {
            "bicycle" -> {
                SectionTitle(stringResource(R.string.courier_moderation_detail_bicycle_section))
                DetailRow(
                    stringResource(R.string.courier_moderation_detail_transport_mode_label),
                    CourierUi.typeLabel(context, dto.courierType)
                )
                DetailRow(
                    stringResource(R.string.courier_moderation_detail_bicycle_model_label),
                    dto.bicycleModel?.trim()?.takeIf { it.isNotBlank() } ?: unspecified,
                    true
                )
            }
            "car" -> {
                SectionTitle(stringResource(R.string.courier_moderation_detail_car_section))
                // The brand and model are trimmed, blank parts are dropped, and the rest is joined
                // with one space. Brand "Lada" with a blank model gives "Lada", both present gives
                // "Lada Vesta", and both blank gives "not specified".
                val carName = listOf(
                    dto.carBrand?.trim().orEmpty(),
                    dto.carModel?.trim().orEmpty()
                ).filter { it.isNotBlank() }.joinToString(" ").ifBlank { unspecified }
                DetailRow(stringResource(R.string.courier_moderation_detail_car_name_label), carName, true)
                DetailRow(
                    stringResource(R.string.carpool_verification_plate),
                    dto.carLicensePlate?.trim()?.takeIf { it.isNotBlank() } ?: unspecified
                )
                // As with radius and weight, only null is treated as missing. Zero years is
                // formatted through the years string.
                DetailRow(
                    stringResource(R.string.courier_moderation_detail_experience_label),
                    dto.drivingExperienceYears?.let {
                        stringResource(R.string.courier_moderation_detail_years_value, it)
                    } ?: unspecified
                )
            }
        }
    }
}

@Composable
private fun CommentCard(text: String) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = VerificationColors.infoLight
    ) {
        Column(Modifier.padding(12.dp)) {
            SectionTitle(stringResource(R.string.courier_moderation_detail_comment_section))
            Spacer(Modifier.height(6.dp))
            Text(text, color = VerificationColors.textPrimary, fontSize = 14.sp)
        }
    }
}

/**
 * Builds the documents grid from the files that filterRelevantFiles keeps for this request. Files
 * for which documentUrl returns null are dropped, so every card rendered below has a URL.
 */
@Composable
private fun DocumentsSection(dto: CourierVerificationRequestDto) {
    val context = LocalContext.current
    val relevant = filterRelevantFiles(dto)
        .filter { documentUrl(it) != null }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(stringResource(R.string.courier_moderation_detail_documents_section))
        // The empty text is shown both when the request has no relevant files and when none of
        // them has a URL.
        if (relevant.isEmpty()) {
            Text(
                stringResource(R.string.courier_moderation_detail_documents_empty),
                color = VerificationColors.textSecondary,
                fontSize = 13.sp
            )
        } else {
            Text(
                stringResource(R.string.courier_moderation_detail_documents_hint),
                color = VerificationColors.textSecondary,
                fontSize = 13.sp
            )
            // Only image documents are passed to the photo viewer.
            val imageUrls = relevant
                .filter { isImageFile(it) }
                .mapNotNull { documentUrl(it) }
                .distinct()
            // chunked(2) pairs the files into rows. Three files give rows [a, b] and [c], and the
            // lone last card gets a spacer so it keeps half the width instead of stretching across
            // the row.
            relevant.chunked(2).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { file ->
                        Box(Modifier.weight(1f)) {
                            // onOpen looks up the clicked file's URL in imageUrls to get the
                            // viewer's starting page. distinct keeps first occurrences, so two
                            // cards sharing a URL both open at that URL's first position. An index
                            // of -1 is raised to 0, and nothing opens when imageUrls is empty.
                            DocumentCard(
                                dto = file,
                                onOpen = {
                                    val url = documentUrl(file)
                                    val startIndex = imageUrls.indexOf(url).coerceAtLeast(0)
                                    if (imageUrls.isNotEmpty()) {
                                        // The viewer receives the whole list of image URLs under
                                        // "photos", the start position under "initial_index" and
                                        // the "authenticated" flag set to true. It can then page
                                        // through every image document, not only the one tapped.
                                        context.startActivity(
                                            Intent(context, DirectoryPhotoViewerActivity::class.java)
                                                .putStringArrayListExtra("photos", ArrayList(imageUrls))
                                                .putExtra("initial_index", startIndex)
                                                .putExtra("authenticated", true)
                                        )
                                    }
                                },
                                onUnsupported = {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.secure_document_image_only),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            )
                        }
                    }
                    // Fills the empty second column of an odd last row so weight(1f) on the single
                    // card yields half the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Renders one document tile. isImageFile decides both what the square preview shows and which
 * callback a tap triggers.
 */
@Composable
private fun DocumentCard(
    dto: CourierVerificationFileDto,
    onOpen: () -> Unit,
    onUnsupported: () -> Unit
) {
    val context = LocalContext.current
    val image = isImageFile(dto)
    // An image file calls onOpen when tapped, and any other file calls onUnsupported, which only
    // shows a toast. The choice uses the same image flag as the preview below.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { if (image) onOpen() else onUnsupported() },
        shape = RoundedCornerShape(12.dp),
        color = VerificationColors.cardBackground,
        border = BorderStroke(1.dp, VerificationColors.cardBorder)
    ) {
        Column(Modifier.padding(8.dp)) {
            // aspectRatio(1f) keeps every preview square whatever its content, so the two cards in
            // a row line up in height.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(10.dp))
            ) {
                if (image) {
                    // The card is only built for files that passed the documentUrl filter in
                    // DocumentsSection, so the URL passed here comes from that same function.
                    SecureDocumentImage(
                        documentUrl(dto),
                        Modifier.fillMaxSize()
                    )
                } else {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(VerificationColors.inputBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.courier_moderation_document_file_badge),
                            color = VerificationColors.textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                courierFileLabel(context, dto.fileType),
                color = VerificationColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // The subtitle shows the raw trimmed MIME type. A null or blank MIME type falls back
            // to the generic "image" string, even for files that are not treated as images.
            Text(
                dto.mimeType?.trim()?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.courier_moderation_document_image),
                color = VerificationColors.textSecondary,
                fontSize = 11.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * The comment field and every button share one loading flag, so the moderator cannot edit or send
 * a second decision while one is in progress. Each button only calls its lambda, and reading the
 * comment is left to the view model.
 */
@Composable
private fun ActionBar(
    comment: String,
    onCommentChange: (String) -> Unit,
    canApprove: Boolean,
    loading: Boolean,
    onNeedsFix: () -> Unit,
    onReject: () -> Unit,
    onApprove: () -> Unit
) {
    Surface(
        Modifier.fillMaxWidth(),
        color = VerificationColors.cardBackground,
        shadowElevation = 8.dp
    ) {
        // navigationBarsPadding keeps the buttons clear of the system navigation bar, and
        // imePadding higher up handles the keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(14.dp)
        ) {
            // minLines 2 and maxLines 3 keep the field between two and three lines high. Longer
            // text scrolls inside the field rather than pushing the buttons down.
            OutlinedTextField(
                value = comment,
                onValueChange = onCommentChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.courier_moderation_comment_label)) },
                minLines = 2,
                maxLines = 3,
                enabled = !loading,
                shape = RoundedCornerShape(10.dp)
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The needs-fix button is always present. Because each button has weight(1f), it
                // fills the whole row when canApprove is false, and a third of the row otherwise.
                OutlinedButton(
                    onClick = onNeedsFix,
                    enabled = !loading,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(stringResource(R.string.courier_moderation_needs_fix))
                }
                // canApprove controls both reject and approve together, so the moderator can never
                // see one without the other.
                if (canApprove) {
                    OutlinedButton(
                        onClick = onReject,
                        enabled = !loading,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text(stringResource(R.string.courier_moderation_reject))
                    }
                    Button(
                        onClick = onApprove,
                        enabled = !loading,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = VerificationColors.primaryBlue
                        )
                    ) {
                        Text(stringResource(R.string.courier_moderation_approve))
                    }
                }
            }
        }
    }
}
