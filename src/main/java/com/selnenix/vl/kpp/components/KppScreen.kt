/*
 * Renders the KPP applications screen, which switches between a list of application cards and the
 * detail view of one application, with a date-filter bottom sheet on top. Everything displayed
 * comes from the view model's uiState, and user actions go back as vm calls such as openDetail,
 * back, applyFilter and openPdf. The filter sheet edits a local draft and sends it to the view
 * model only when Apply is pressed. Private helpers below turn raw DTO fields into display text:
 * status labels and colours, organization names, guest names and cars, the detail hint and the
 * filter summary.
 */
package com.selnenix.vl.kpp.components

import com.selnenix.vl.kpp.components.ComposableSingletonsKppScreen.applyButtonLabel
import com.selnenix.vl.kpp.components.ComposableSingletonsKppScreen.errorRetryLabel
import com.selnenix.vl.kpp.components.ComposableSingletonsKppScreen.filterIcon
import com.selnenix.vl.kpp.components.ComposableSingletonsKppScreen.onlineIcon
import com.selnenix.vl.kpp.components.ComposableSingletonsKppScreen.pdfButtonLabel
import com.selnenix.vl.kpp.components.ComposableSingletonsKppScreen.resetButtonLabel
import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.KppApplicationDetailDto
import com.selnenix.vl.KppApplicationListItemDto
import com.selnenix.vl.KppGuestDto
import com.selnenix.vl.R
import com.selnenix.vl.kpp.KppDateFilterState
import com.selnenix.vl.kpp.KppFilterMode
import com.selnenix.vl.kpp.KppFormatters
import com.selnenix.vl.kpp.KppMode
import com.selnenix.vl.kpp.KppViewModel
import com.selnenix.vl.ui.KupolTopBar
import java.time.LocalDate

/**
 * Entry composable. The top bar, the body branch and the back action are all chosen from
 * state.mode: DETAIL shows one application, and any other mode shows the filtered list. Back
 * leaves detail mode through vm.back() and otherwise calls onExit.
 */
@Composable
fun KppScreen(
    vm: KppViewModel,
    onExit: () -> Unit,
) {
    // Read once per composition, so the title, body and filter sheet below all use the same
    // snapshot of state.
    val state = vm.uiState
    val context = LocalContext.current
    // Sheet visibility lives only in this composable, not in the view model. A plain remember does
    // not survive a configuration change, so a rotation closes the sheet.
    var showFilterSheet by remember { mutableStateOf(false) }

    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves. The collector keeps the context captured on the first run.
    LaunchedEffect(Unit) {
        vm.events.collect(KppEventCollector(context))
    }

    // This single flag drives the title, subtitle, back behaviour, toolbar actions and the body
    // branch.
    val isDetail = state.mode == KppMode.DETAIL
    val detail = state.detail

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // In detail mode the title uses the detail id, or 0 while detail is still null. In list
        // mode the title is the fixed screen title.
        KupolTopBar(
            title = if (isDetail) stringResource(R.string.kpp_card_title, detail?.id ?: 0) else stringResource(R.string.kpp_title),
            subtitle = if (isDetail) {
                // A null status becomes an empty string before it is normalized, so the subtitle
                // always receives a String.
                stringResource(
                    R.string.kpp_detail_status_summary,
                    humanStatus(context, KppFormatters.normalizeStatusKey(detail?.status.orEmpty()))
                )
            } else {
                // In list mode the subtitle summarizes the active date filter, for example a
                // single date or a from-to range.
                filterSummaryText(context, state.filterState)
            },
            onBack = {
                if (isDetail) vm.back() else onExit()
            },
            actions = {
                if (!isDetail) {
                    // The online and filter actions appear only in list mode. The filter button
                    // only flips the local flag; the sheet itself is composed at the end of this
                    // function.
                    IconButton(onClick = { vm.openOnline() }) { onlineIcon() }
                    IconButton(onClick = { showFilterSheet = true }) { filterIcon() }
                }
            },
        )

        // weight(1f) gives the body all the height left under the top bar.
        Box(modifier = Modifier.weight(1f)) {
            // Branch order matters. The spinner shows only on a list load with nothing to show
            // yet, so a refresh over existing items keeps the list visible. An error hides any
            // stale items. When DETAIL mode has a null detail, evaluation falls through to the
            // error, list and empty branches.
            when {
                state.isLoading && state.items.isEmpty() && !isDetail -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary,
                )
                isDetail && detail != null -> DetailContent(
                    dto = detail,
                    guestsById = state.guestsById,
                    organizationsById = state.organizationsById,
                    onOpenPdf = { vm.openPdf() },
                )
                // Retry always reloads the list, even when the error appeared in detail mode with
                // a null detail.
                state.error != null -> ErrorState(state.error, onRetry = { vm.loadApplications() })
                state.items.isNotEmpty() -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Item keys are application ids, so each id must be unique in state.items;
                    // LazyColumn rejects duplicate keys at runtime.
                    items(
                        items = state.items,
                        key = { it.id },
                    ) { dto ->
                        KppCard(
                            dto = dto,
                            organizationsById = state.organizationsById,
                            onClick = { vm.openDetail(dto) },
                        )
                    }
                }
                else -> CenterText(stringResource(R.string.kpp_list_empty))
            }
        }
    }

    // Composed outside the Column so the modal sheet overlays the whole screen. Apply and Reset
    // each call the view model first and then close the sheet. A dismiss closes it without
    // changing the filter.
    if (showFilterSheet) {
        KppFilterSheet(
            initial = state.filterState,
            onApply = { filter ->
                vm.applyFilter(filter)
                showFilterSheet = false
            },
            onReset = {
                vm.resetFilter()
                showFilterSheet = false
            },
            onDismiss = { showFilterSheet = false },
        )
    }
}

/**
 * One list row: a coloured status stripe on the left, then a title with the id and a status chip,
 * the description, and a meta line with the organization and creation date. Tapping anywhere on
 * the surface calls onClick.
 */
@Composable
private fun KppCard(
    dto: KppApplicationListItemDto,
    organizationsById: Map<Int, String>,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Normalized here only to pick the stripe colour. StatusChip gets the raw status and
    // normalizes it again on its own.
    val status = KppFormatters.normalizeStatusKey(dto.status)
    val visual = statusVisual(status)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        onClick = onClick,
    ) {
        // IntrinsicSize.Min fixes the row height to its content, so the stripe's fillMaxHeight
        // matches the text column. Inside a lazy list the height would otherwise be unbounded, and
        // the stripe would have nothing to fill.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .fillMaxHeight()
                    .background(visual.stripe),
            )
            Column(
                modifier = Modifier
                    .padding(14.dp)
                    .weight(1f),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.kpp_card_title, dto.id),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    StatusChip(dto.status)
                }
                Spacer(Modifier.height(6.dp))
                // Only null falls back to the placeholder. An empty description renders as empty
                // text.
                Text(
                    text = dto.description ?: stringResource(R.string.kpp_card_desc_empty),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(6.dp))
                // See resolveOrganizationText for the order of lookup: personal, index, fallback
                // name, then a numbered label.
                val organizationName = resolveOrganizationText(
                    context = context,
                    organizationId = dto.organizationId,
                    fallbackName = dto.organizationName,
                    organizationsById = organizationsById,
                )
                // Only the date is shown. When formatDate returns null, the placeholder is used
                // instead.
                val dateOnly = KppFormatters.formatDate(dto.createdAt) ?: stringResource(R.string.kpp_card_date_empty)
                Text(
                    text = stringResource(R.string.kpp_card_meta_template, organizationName, dateOnly),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Normalizes the raw status once and uses it for both the colours and the label, so the chip's
 * colour and text always describe the same key.
 */
@Composable
private fun StatusChip(status: String) {
    val context = LocalContext.current
    val normalized = KppFormatters.normalizeStatusKey(status)
    val visual = statusVisual(normalized)
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = visual.bg,
    ) {
        Text(
            text = humanStatus(context, normalized),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = visual.fg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Maps a normalized status to its text colour, chip background and card stripe colour. Only
 * CREATED and DONE have their own triples. READY, SENT, blank and every unknown status share the
 * default triple, even though humanStatus gives READY and SENT their own labels.
 */
private fun statusVisual(normalizedStatus: String): KppStatusVisual {
    return when (normalizedStatus) {
        "CREATED" -> KppStatusVisual(
            fg = Color(0xFF92400E),
            bg = Color(0xFFFEF3C7),
            stripe = Color(0xFFEAB308),
        )
        "DONE" -> KppStatusVisual(
            fg = Color(0xFF166534),
            bg = Color(0xFFDCFCE7),
            stripe = Color(0xFF16A34A),
        )
        else -> KppStatusVisual(
            fg = Color(0xFF374151),
            bg = Color(0xFFE5E7EB),
            stripe = Color(0xFFA4ADB9),
        )
    }
}

/**
 * The detail view is a lazy column of four items: a status card with description and hint, a card
 * with creation date, organization and visit period, a card with two guest and car pairs, and a
 * PDF button. The guest and organization maps are only lookup indexes; the DTO's own names are
 * used as fallbacks.
 */
@Composable
private fun DetailContent(
    dto: KppApplicationDetailDto,
    guestsById: Map<Int, KppGuestDto>,
    organizationsById: Map<Int, String>,
    onOpenPdf: () -> Unit,
) {
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            DetailCard {
                StatusChip(dto.status)
                Spacer(Modifier.height(10.dp))
                Text(
                    text = dto.description ?: stringResource(R.string.kpp_card_desc_empty),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                )
                Spacer(Modifier.height(6.dp))
                // The hint depends on the status and on which PDF references are present; see
                // buildDetailHint.
                Text(
                    text = buildDetailHint(context, dto),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }

        item {
            DetailCard {
                DetailLine(
                    stringResource(
                        R.string.kpp_detail_created_at,
                        KppFormatters.formatDate(dto.createdAt) ?: stringResource(R.string.kpp_card_date_empty)
                    )
                )
                DetailLine(
                    stringResource(
                        R.string.kpp_detail_organization,
                        resolveOrganizationText(
                            context = context,
                            organizationId = dto.organizationId,
                            fallbackName = dto.organizationName,
                            organizationsById = organizationsById,
                        )
                    )
                )
                // Both visitFrom and visitTo go to formatPeriod unchanged, and it decides how to
                // show missing ends.
                DetailLine(stringResource(R.string.kpp_detail_period, KppFormatters.formatPeriod(dto.visitFrom, dto.visitTo)))
            }
        }

        item {
            DetailCard {
                // The two guests are resolved the same way: the primary from guestId and
                // guestPrimary, the secondary from guestId2 and guestSecondary. Each result
                // supplies a name and a car line.
                val guestPrimary = resolveGuestDisplay(context, dto.guestId, dto.guestPrimary, guestsById)
                val guestSecondary = resolveGuestDisplay(context, dto.guestId2, dto.guestSecondary, guestsById)

                DetailLine(stringResource(R.string.kpp_detail_guest_primary, guestPrimary.name))
                DetailLine(stringResource(R.string.kpp_detail_car_primary, guestPrimary.car))
                Spacer(Modifier.height(8.dp))
                DetailLine(stringResource(R.string.kpp_detail_guest_secondary, guestSecondary.name))
                DetailLine(stringResource(R.string.kpp_detail_car_secondary, guestSecondary.car))
            }
        }

        // The button is always shown and enabled, whatever the hint says. What happens on press is
        // left to onOpenPdf.
        item {
            Button(
                onClick = onOpenPdf,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                pdfButtonLabel()
            }
        }
    }
}

/**
 * A bordered rounded surface that stacks its content in a padded Column. All three detail cards
 * share it.
 */
@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
        ) {
            content()
        }
    }
}

/**
 * One body-size text line with a little vertical padding, used for the label: value lines in the
 * detail cards.
 */
@Composable
private fun DetailLine(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
    )
}

/**
 * Centres a muted message in the whole body area. It is used for the empty-list state.
 */
@Composable
private fun CenterText(text: String) {
    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
    }
}

/**
 * Shows the raw error string from state in the error colour, with a retry button under it. The
 * button's label comes from errorRetryLabel.
 */
@Composable
private fun ErrorState(error: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry, shape = RoundedCornerShape(10.dp)) {
            errorRetryLabel()
        }
    }
}

/**
 * Modal date-filter editor. Preset chips and date pickers change only a local draft. Apply hands
 * the draft to onApply, Reset calls onReset without the draft, and dismissing throws the draft
 * away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun KppFilterSheet(
    initial: KppDateFilterState,
    onApply: (KppDateFilterState) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // skipPartiallyExpanded opens the sheet straight to its full height, so the date buttons are
    // never hidden in a half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // remember has no key, so the draft is copied from initial once per opening of the sheet.
    // Later changes to initial while the sheet is open do not reach the draft.
    var draft by remember { mutableStateOf(initial.copy()) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text(
                text = stringResource(R.string.kpp_filter_title),
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )

            // The TODAY, WEEK and MONTH chips change only the mode. Any from and to already in the
            // draft are kept and are sent along on Apply.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                PresetChip(
                    label = stringResource(R.string.kpp_filter_today),
                    selected = draft.mode == KppFilterMode.TODAY,
                    modifier = Modifier.weight(1f),
                    onClick = { draft = draft.copy(mode = KppFilterMode.TODAY) },
                )
                PresetChip(
                    label = stringResource(R.string.kpp_filter_week),
                    selected = draft.mode == KppFilterMode.WEEK,
                    modifier = Modifier.weight(1f),
                    onClick = { draft = draft.copy(mode = KppFilterMode.WEEK) },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                PresetChip(
                    label = stringResource(R.string.kpp_filter_month),
                    selected = draft.mode == KppFilterMode.MONTH,
                    modifier = Modifier.weight(1f),
                    onClick = { draft = draft.copy(mode = KppFilterMode.MONTH) },
                )
                // Switching to PERIOD stores the from and to that normalized() yields, so the date
                // buttons start from the same range the summary would show.
                PresetChip(
                    label = stringResource(R.string.kpp_filter_period),
                    selected = draft.mode == KppFilterMode.PERIOD,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        val normalized = draft.normalized()
                        draft = draft.copy(mode = KppFilterMode.PERIOD, from = normalized.from, to = normalized.to)
                    },
                )
            }

            // The date buttons exist only in PERIOD mode. Both pickers also force the mode to
            // PERIOD when a date is chosen.
            if (draft.mode == KppFilterMode.PERIOD) {
                Spacer(Modifier.height(12.dp))
                // The labels use the normalized period. The pickers below open on the raw
                // draft.from and draft.to, which pickDate turns into today when they cannot be
                // parsed.
                val period = draft.normalized()
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(
                        onClick = {
                            pickDate(context, context.getString(R.string.kpp_filter_pick_from), draft.from) { iso ->
                                draft = draft.copy(mode = KppFilterMode.PERIOD, from = iso)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        Text(
                            text = stringResource(
                                R.string.kpp_filter_from_label,
                                KppFormatters.formatLocalDateShort(period.from)
                            ),
                            fontSize = 13.sp,
                        )
                    }
                    OutlinedButton(
                        onClick = {
                            pickDate(context, context.getString(R.string.kpp_filter_pick_to), draft.to) { iso ->
                                draft = draft.copy(mode = KppFilterMode.PERIOD, to = iso)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        Text(
                            text = stringResource(
                                R.string.kpp_filter_to_label,
                                KppFormatters.formatLocalDateShort(period.to)
                            ),
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            // Apply sends the draft exactly as edited; it is not normalized here. Reset ignores
            // the draft completely.
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(
                    onClick = onReset,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    resetButtonLabel()
                }
                Button(
                    onClick = { onApply(draft) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    applyButtonLabel()
                }
            }
        }
    }
}

/**
 * A selectable preset tile. Selection only switches between primary and surface-variant colours;
 * clicks go straight to onClick.
 */
@Composable
private fun PresetChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        onClick = onClick,
    ) {
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The lookup order is: a null or non-positive id gives the personal label, even if fallbackName is
 * set. Next comes the index entry, then fallbackName, then a fixed label with the id appended. For
 * example, id 7 missing from the index with a blank fallback name gives the label ending in #7.
 */
private fun resolveOrganizationText(
    context: Context,
    organizationId: Int?,
    fallbackName: String?,
    organizationsById: Map<Int, String>
): String {
    val id = organizationId ?: 0
    if (id <= 0) return context.getString(R.string.kpp_org_personal)
    val fromIndex = organizationsById[id]
    if (!fromIndex.isNullOrBlank()) return fromIndex
    if (!fallbackName.isNullOrBlank()) return fallbackName
    return "Организация #$id"
}

/**
 * Expects a normalized key. The four known keys map to string resources. Any other key is shown
 * verbatim, and only a blank key becomes the unknown label.
 */
private fun humanStatus(context: Context, status: String): String {
    return when (status) {
        "CREATED" -> context.getString(R.string.kpp_status_created)
        "READY" -> context.getString(R.string.kpp_status_ready)
        "SENT" -> context.getString(R.string.kpp_status_sent)
        "DONE" -> context.getString(R.string.kpp_status_done)
        else -> status.ifBlank { context.getString(R.string.kpp_status_unknown) }
    }
}

/**
 * The name prefers the DTO's own fallbackName over the indexed guest, then the indexed guest's
 * short name, then a numbered label, then the no-guest label. The car comes only from the indexed
 * guest. For example, guestId 5 with a null name and no index entry gives the label ending in #5,
 * with the no-car text.
 */
private fun resolveGuestDisplay(
    context: Context,
    guestId: Int?,
    fallbackName: String?,
    guestsById: Map<Int, KppGuestDto>
): GuestDisplay {
    val id = guestId ?: 0
    // A null or non-positive id never reaches the index, so such a guest always gets the no-guest
    // or fallback name and the no-car text.
    val guest = if (id > 0) guestsById[id] else null

    val name = when {
        // The non-null assertion holds because this branch's condition has just checked
        // fallbackName.
        fallbackName.isNullOrBlank().not() -> fallbackName!!
        guest != null -> KppFormatters.guestShortFio(guest)
        id > 0 -> "Гость #$id"
        else -> context.getString(R.string.kpp_detail_guest_none)
    }

    val car = guest?.let { KppFormatters.guestCarText(it) } ?: context.getString(R.string.kpp_detail_car_none)
    // The no-car text covers both a missing guest and a guest whose car text is blank.
    return GuestDisplay(name = name, car = car.ifBlank { context.getString(R.string.kpp_detail_car_none) })
}

/**
 * Picks one hint, with earlier checks winning. A CREATED status gives the ready-to-send hint even
 * when PDF references exist. Next, a pdfUrl beats a tgPdfFileId, and with neither present the
 * waiting hint is used.
 */
private fun buildDetailHint(context: Context, dto: KppApplicationDetailDto): String {
    val status = KppFormatters.normalizeStatusKey(dto.status)
    val hasPdf = dto.pdfUrl.isNullOrBlank().not()
    val hasTg = dto.tgPdfFileId.isNullOrBlank().not()

    return when {
        status == "CREATED" -> context.getString(R.string.kpp_detail_hint_ready_to_send)
        hasPdf -> context.getString(R.string.kpp_detail_hint_pdf_ready)
        hasTg -> context.getString(R.string.kpp_detail_hint_pdf_sent)
        else -> context.getString(R.string.kpp_detail_hint_pdf_wait)
    }
}

/**
 * The fixed presets give their chip label. PERIOD shows the normalized range with a hyphen, or a
 * single date when both ends format the same.
 */
private fun filterSummaryText(context: Context, filter: KppDateFilterState): String {
    val f = when (filter.mode) {
        KppFilterMode.TODAY -> context.getString(R.string.kpp_filter_today)
        KppFilterMode.WEEK -> context.getString(R.string.kpp_filter_week)
        KppFilterMode.MONTH -> context.getString(R.string.kpp_filter_month)
        KppFilterMode.PERIOD -> {
            val normalized = filter.normalized()
            val from = KppFormatters.formatLocalDateShort(normalized.from)
            val to = KppFormatters.formatLocalDateShort(normalized.to)
            // The comparison is on formatted strings, so two different dates that format
            // identically also collapse to one date.
            if (from == to) from else "$from-$to"
        }
    }
    return f
}

/**
 * Opens the platform date picker on the current ISO date, or on today when parseLocalDate returns
 * null. The chosen date is passed to onPick in ISO yyyy-MM-dd form through LocalDate.toString.
 */
private fun pickDate(
    context: Context,
    title: String,
    currentIso: String?,
    onPick: (String) -> Unit,
) {
    val date = KppFormatters.parseLocalDate(currentIso) ?: LocalDate.now()
    // The month goes in as monthValue - 1 to match the picker's callback convention. March is
    // passed as 2, and the callback's 2 becomes 3 again.
    val dialog = DatePickerDialog(
        context,
        { _, year, month, day ->
            // DatePicker months are zero-based
            onPick(LocalDate.of(year, month + 1, day).toString())
        },
        date.year,
        date.monthValue - 1,
        date.dayOfMonth,
    )
    // No cancel listener is set, so cancelling the dialog never calls onPick and the draft stays
    // as it was.
    dialog.setTitle(title)
    dialog.show()
}
