/*
 * Renders the courier cabinet by collecting the view model's state flows and choosing a spinner, a
 * retryable error screen, or a scrolling list of cards built from the loaded profile. Every
 * navigation action goes to a caller-supplied lambda. Failures from going online and from zone
 * updates arrive as throwables in their own flows. Two effects read the server code in the JSON
 * body, show the matching dialog (line block, cash handover, photo check or zone required), and
 * then tell the view model to clear the error. Going online needs at least one selected zone and a
 * location permission, which is requested through a launcher that calls setOnline again when
 * granted.
 */
package com.selnenix.vl.courier.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.selnenix.vl.CourierLoadTimelineDto
import com.selnenix.vl.CourierLoadTimelineItemDto
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.CourierPushHealth
import com.selnenix.vl.R
import com.selnenix.vl.courier.CourierCabinetUiState
import com.selnenix.vl.courier.CourierCabinetViewModel
import java.util.Calendar
import java.util.TimeZone

/**
 * The screen never navigates on its own: each on* lambda is called from a card or dialog.
 * onOpenPhotoCheck and onOpenZones default to no-ops, so callers may omit them.
 */
@Composable
fun CourierCabinetScreen(
    vm: CourierCabinetViewModel,
    onBack: () -> Unit,
    onOpenJob: (Int) -> Unit,
    onOpenActiveJobs: () -> Unit,
    onOpenJobHistory: () -> Unit,
    onOpenShifts: () -> Unit,
    onOpenOffers: () -> Unit,
    onOpenNews: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenCityChat: () -> Unit,
    onOpenRentals: () -> Unit,
    onOpenErrands: () -> Unit,
    onOpenRatingStats: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPhotoCheck: () -> Unit = {},
    onOpenZones: () -> Unit = {},
) {
    val context = LocalContext.current
    // Kept as a MutableState holder rather than a delegate; the error effect sets it and the
    // dialog buttons reset it. It uses remember, not rememberSaveable, so an open dialog is not
    // restored after a configuration change.
    val showCashHandoverRequiredDialog = remember { mutableStateOf(false) }
    // A non-null value shows the photo-check dialog and holds the upper-cased server code. Only
    // "COURIER_PHOTO_CHECK_PENDING" is treated as pending; any other code is treated as a required
    // check.
    var photoCheckDialogCode by remember { mutableStateOf<String?>(null) }
    // Remembered above the uiState branches, so the same list state is reused when the Content
    // branch is composed again.
    val listState = rememberLazyListState()

    val uiState by vm.uiState.collectAsState()
    val connection by vm.connection.collectAsState()
    val onlineError by vm.onlineError.collectAsState()
    val zonesError by vm.zonesError.collectAsState()
    val zoneBoundaries by vm.zoneBoundaries.collectAsState()
    val boundaryError by vm.boundaryError.collectAsState()

    // The callback gets a map from permission to granted flag, and either fine or coarse location
    // is enough, as in hasCourierLocationPermission. On denial nothing is called, so the courier
    // stays offline with no message.
    val onlinePermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val fineGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val coarseGranted = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            if (fineGranted || coarseGranted) {
                vm.setOnline(true)
            }
        }

    // Keyed on the error value, so it reruns whenever a new throwable is emitted. The checks run
    // in a fixed order (line block, cash handover, photo check, zone message) and the first match
    // wins. An error that matches none of them is consumed without any feedback.
    LaunchedEffect(onlineError) {
        val throwable = onlineError ?: return@LaunchedEffect
        val linePayload = extractLineBlockPayload(throwable)
        if (linePayload != null) {
            showLineBlockedDialog(
                context = context,
                blockedUntil = linePayload.first,
                comment = linePayload.second,
            )
        } else if (isCashHandoverRequiredError(throwable)) {
            showCashHandoverRequiredDialog.value = true
        } else {
            val photoCode = photoCheckErrorCode(throwable)
            // The dialog code is set and vm.reload() is called in the same step, so the cabinet
            // data is fetched again while the dialog is on screen.
            if (photoCode != null) {
                photoCheckDialogCode = photoCode
                vm.reload()
            } else if (throwable.message?.contains("At least one delivery zone", ignoreCase = true) == true) {
                showZoneRequiredDialog(context)
            }
        }
        // Returns the flow to null for every non-null error, matched or not, so the next error
        // changes the effect key and relaunches the effect.
        vm.consumeOnlineError()
    }

    // For zone updates, only the missing-zone message produces a dialog; any other failure is
    // cleared without feedback.
    LaunchedEffect(zonesError) {
        val throwable = zonesError ?: return@LaunchedEffect
        if (throwable.message?.contains("At least one delivery zone", ignoreCase = true) == true) {
            showZoneRequiredDialog(context)
        }
        vm.consumeZonesError()
    }

    CourierCabinetTheme {
        photoCheckDialogCode?.let { code ->
            val isPending = code == "COURIER_PHOTO_CHECK_PENDING"
            AlertDialog(
                onDismissRequest = { photoCheckDialogCode = null },
                containerColor = CourierColors.cardBackground,
                title = {
                    Text(
                        if (isPending) {
                            stringResource(R.string.photo_control_pending_title)
                        } else {
                            stringResource(R.string.photo_control_required_title)
                        },
                        color = CourierColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                },
                text = {
                    Text(
                        if (isPending) {
                            stringResource(R.string.photo_control_pending_message)
                        } else {
                            stringResource(R.string.photo_control_required_dialog_message)
                        },
                        color = CourierColors.textSecondary,
                    )
                },
                confirmButton = {
                    Button(
                        onClick = {
                            photoCheckDialogCode = null
                            if (!isPending) onOpenPhotoCheck()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                    ) {
                        Text(
                            if (isPending) {
                                stringResource(R.string.photo_control_ok)
                            } else {
                                stringResource(R.string.photo_control_open)
                            },
                        )
                    }
                },
                dismissButton = if (!isPending) {
                    {
                        TextButton(onClick = { photoCheckDialogCode = null }) {
                            Text(stringResource(R.string.cancel))
                        }
                    }
                } else {
                    null
                },
            )
        }
        // Only informs the courier: its single button closes the dialog and triggers nothing else.
        if (showCashHandoverRequiredDialog.value) {
            AlertDialog(
                onDismissRequest = { showCashHandoverRequiredDialog.value = false },
                containerColor = CourierColors.cardBackground,
                title = { Text(stringResource(R.string.courier_cabinet_cash_required_title), color = CourierColors.textPrimary) },
                text = { Text(stringResource(R.string.courier_cabinet_cash_required_message), color = CourierColors.textSecondary) },
                confirmButton = {
                    Button(
                        onClick = { showCashHandoverRequiredDialog.value = false },
                        colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                    ) { Text(stringResource(R.string.ok)) }
                },
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CourierColors.screenBackground),
        ) {
            // Binding uiState to a local val lets each branch smart-cast and read its own fields,
            // such as title or profile.
            when (val state = uiState) {
                is CourierCabinetUiState.Loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = CourierColors.info,
                    )
                }
                is CourierCabinetUiState.Error -> {
                    ErrorContent(
                        title = state.title,
                        message = state.message,
                        network = state.isNetwork,
                        onRetry = { vm.load() },
                        onBack = onBack,
                    )
                }
                is CourierCabinetUiState.Content -> {
                    // Pairs a LazyColumn key with its card. Keys must be unique within the list;
                    // every key added below is a distinct literal.
                    class Section(val key: String, val content: @Composable () -> Unit)

                    val profile = state.profile
                    // The status is trimmed and lower-cased before the comparison, so " Approved "
                    // also counts. Any other status disables the navigation grid items and queue
                    // entry.
                    val isApproved = profile.status.trim().lowercase() == "approved"
                    val workMode = CourierWorkMode.from(profile.workMode)
                    // The personal-offers entry in the navigation grid is hidden only in
                    // MANUAL_OFFERS mode and shown in every other mode.
                    val showPersonalOffersFeature = workMode != CourierWorkMode.MANUAL_OFFERS
                    // Takes a first snapshot synchronously, and a new one whenever the user id or
                    // online flag changes. The effect below then updates the same holder through
                    // refreshPushHealth.
                    val pushHealth = remember(vm.userId, profile.isOnline) {
                        mutableStateOf(CourierPushHealth.snapshot(context, vm.userId, profile.isOnline))
                    }
                    LaunchedEffect(vm.userId, profile.isOnline) {
                        refreshPushHealth(context, vm, profile, pushHealth)
                    }
                    // When the server sends available zones, their own isSelected flags are used.
                    // Otherwise the courier's assigned zones are all shown as selected. For
                    // example, assigned zones 3 and 5 with no available list appear as two checked
                    // zones.
                    val visibleDeliveryZones = when {
                        profile.availableDeliveryZones.isNotEmpty() -> profile.availableDeliveryZones
                        profile.deliveryZones.isNotEmpty() -> profile.deliveryZones.map { it.copy(isSelected = true) }
                        else -> emptyList()
                    }
                    // The selected ids gate going online and also form the base for each
                    // single-zone edit below.
                    val effectiveDeliveryZoneIds = visibleDeliveryZones
                        .asSequence()
                        .filter { it.isSelected }
                        .map { it.id }
                        .toSet()
                    val hasActiveJobs = state.activeJobs.isNotEmpty()

                    // Re-syncs location when approval, the online flag, or the presence of active
                    // jobs changes. A change in job count that leaves the list non-empty does not
                    // trigger it again.
                    LaunchedEffect(isApproved, profile.isOnline, hasActiveJobs) {
                        syncCourierLocation(
                            context = context,
                            state = state,
                            approved = isApproved,
                            profile = profile,
                            vm = vm,
                        )
                    }

                    // Locks the online switch and zone editing while the device is offline, while
                    // a cached cabinet is shown, or while a sync is pending.
                    val cabinetControlsEnabled = !connection.offline && !state.fromCache && !state.needsSync

                    // Only switching on is gated; switching off goes straight to setOnline(false).
                    // The zone check runs first, so a courier with no zones sees the zone dialog
                    // instead of a permission prompt. After a permission grant, the launcher
                    // callback calls setOnline(true) without checking zones again.
                    fun runToggleOnline(checked: Boolean) {
                        if (checked && effectiveDeliveryZoneIds.isEmpty()) {
                            showZoneRequiredDialog(context)
                            return
                        }
                        if (checked && !hasCourierLocationPermission(context)) {
                            onlinePermissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                            return
                        }
                        vm.setOnline(checked)
                    }

                    // Approved couriers jump straight to their assigned job(s).
                    fun runEnterQueue() {
                        // Does nothing if the courier is not approved or has no active jobs. One
                        // job opens its detail by id; two or more open the active-jobs list.
                        val activeJobs = state.activeJobs
                        if (isApproved && activeJobs.isNotEmpty()) {
                            if (activeJobs.size == 1) onOpenJob(activeJobs.first().id) else onOpenActiveJobs()
                        }
                    }

                    // The order of the add calls is the on-screen order. The timeline,
                    // photo-control and offline-notice cards are added only when their data or
                    // condition is present; the other cards are always added.
                    val sections = buildList {
                        state.loadTimeline?.let { timeline ->
                            add(Section(key = "load-timeline") { CourierLoadTimelineCard(timeline) })
                        }
                        profile.photoCheck?.let { photoCheck ->
                            add(
                                Section(key = "photo-control") {
                                    CourierPhotoControlCard(
                                        photoCheck = photoCheck,
                                        isOnline = profile.isOnline,
                                        onOpenPhotoCheck = onOpenPhotoCheck,
                                    )
                                },
                            )
                        }
                        // A cached or unsynced cabinet with no server notice falls back to the
                        // fixed Russian text below.
                        if (state.fromCache || state.needsSync || state.notice != null) {
                            add(
                                Section(key = "offline-notice") {
                                    Text(
                                        text = state.notice
                                            ?: "Сохранённый кабинет. Для изменения данных обновите состояние после подключения.",
                                        modifier = Modifier.padding(16.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                },
                            )
                        }
                        add(
                            Section(key = "online") {
                                CourierOnlineCard(
                                    workMode = workMode,
                                    online = profile.isOnline,
                                    profileApproved = isApproved,
                                    loading = state.isOnlineUpdating,
                                    assignedCount = profile.currentShiftRewardTokens,
                                    deliveredCount = profile.currentShiftJobsCompleted,
                                    activeJobs = state.activeJobs,
                                    pushHealth = pushHealth.value,
                                    onOpenPushHealthSettings = { action ->
                                        CourierPushHealth.openSettings(context, action)
                                    },
                                    onToggle = { checked -> runToggleOnline(checked) },
                                    onOpenCurrentJob = { runEnterQueue() },
                                    switchEnabled = cabinetControlsEnabled,
                                )
                            },
                        )
                        add(
                            Section(key = "stats") {
                                CourierStatsRow(
                                    rating = profile.ratingAvg,
                                    reviewCount = profile.ratingCount,
                                    xp = profile.experiencePoints,
                                    activeOffers = state.activeJobs.size,
                                    onClick = onOpenRatingStats,
                                )
                            },
                        )
                        add(
                            Section(key = "nav") {
                                CourierNavGrid(
                                    isActive = isApproved,
                                    showPlanned = showPersonalOffersFeature,
                                    showErrands = profile.allowErrands,
                                    newsBadge = state.unreadNewsCount,
                                    chatBadge = state.unreadChatCount,
                                    onHistory = onOpenJobHistory,
                                    onShifts = onOpenShifts,
                                    onPlanned = onOpenOffers,
                                    onNews = onOpenNews,
                                    onChat = onOpenCityChat,
                                    onTasks = onOpenTasks,
                                    onRentals = onOpenRentals,
                                    onErrands = onOpenErrands,
                                    onSettings = onOpenSettings,
                                )
                            },
                        )
                        add(
                            Section(key = "zones") {
                                CourierZonesCard(
                                    availableZones = visibleDeliveryZones,
                                    selectedZoneIds = effectiveDeliveryZoneIds,
                                    expanded = state.areZonesExpanded,
                                    isLoading = state.isZonesUpdating,
                                    isEditable = profile.status.trim().lowercase() != "blocked" && cabinetControlsEnabled,
                                    onToggleExpand = vm::toggleZonesExpanded,
                                    onMasterToggle = { checked ->
                                        if (checked) {
                                            // Checking the master switch sends every visible zone
                                            // id, dropping ids that are not positive and any
                                            // duplicates; for example, [4, 0, 4, 7] becomes [4,
                                            // 7]. Unchecking it never calls the view model and
                                            // only shows the zone-required dialog.
                                            vm.updateZones(visibleDeliveryZones.map { it.id }.filter { it > 0 }.distinct())
                                        } else {
                                            showZoneRequiredDialog(context)
                                        }
                                    },
                                    onZoneToggle = { zoneId, checked ->
                                        val updated = effectiveDeliveryZoneIds.toMutableSet()
                                        if (checked) updated.add(zoneId) else updated.remove(zoneId)
                                        if (updated.isEmpty()) {
                                            // Unchecking the last selected zone would leave an
                                            // empty set, so the dialog is shown and nothing is
                                            // sent. For example, with only zone 2 selected,
                                            // unchecking 2 leaves the selection unchanged.
                                            showZoneRequiredDialog(context)
                                        } else {
                                            // Sends the whole new selection, not just the toggled
                                            // zone, in the set's iteration order.
                                            vm.updateZones(updated.toList())
                                        }
                                    },
                                    hint = if (workMode == CourierWorkMode.DISPATCH_ONLY) {
                                        "Зоны помогают диспетчеру подбирать вам заявки"
                                    } else {
                                        "Больше зон — больше персональных офферов"
                                    },
                                    geometries = zoneBoundaries,
                                    onShowMore = onOpenZones,
                                )
                            },
                        )
                    }

                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The hero section sits above the LazyColumn, so it stays in place while
                        // the cards scroll.
                        CourierHeroSection(profile, onBack)
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                        ) {
                            item(key = "hero-spacer") {
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                            // Keys come from the sections, so cards keep their identity when
                            // optional sections appear or disappear above them.
                            items(sections.size, key = { sections[it].key }) { index ->
                                sections[index].content()
                            }
                            item(key = "bottom") {
                                Spacer(modifier = Modifier.height(32.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a fixed row of 16 bars for the hour buckets ending at 8 through 23. Each bar's height and
 * colour come from its average relative to the busiest bucket, and the current bucket is drawn
 * wider with a bold label.
 */
@Composable
private fun CourierLoadTimelineCard(dto: CourierLoadTimelineDto) {
    // Indexes the server items by hourEnd; if two items share an hourEnd, the last one is kept.
    // Hours outside 8..23 are ignored, and any missing hour gets a placeholder with a 0.0 average,
    // so the list always has 16 entries.
    val items = remember(dto.items) {
        val map = dto.items.associateBy { it.hourEnd }
        (8..23).map { h -> map[h] ?: CourierLoadTimelineItemDto(h, h - 1, h, 0, 0.0, 0) }
    }
    // The peak average is the scale for every bar. It falls back to 1.0 when every bucket is zero,
    // so the division below never divides by zero.
    val maxAvg = items.maxOfOrNull { it.average }?.takeIf { it > 0.0 } ?: 1.0
    val labelHours = remember { setOf(8, 12, 18, 21, 23) }
    // The hour bucket that ends after the current local hour, if it is within the shown range.
    val currentHour = remember(dto.timezone) {
        // A null or blank timezone from the server falls back to Europe/Moscow, and so does any
        // exception raised while looking up the zone.
        val tz = runCatching {
            TimeZone.getTimeZone(dto.timezone?.takeIf(String::isNotBlank) ?: "Europe/Moscow")
        }.getOrElse { TimeZone.getTimeZone("Europe/Moscow") }
        (Calendar.getInstance(tz).get(Calendar.HOUR_OF_DAY) + 1).takeIf { it in 8..23 }
    }

    CourierSectionCard(cornerRadius = 14.dp) {
        Text(
            "Временная нагрузка",
            color = CourierColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(74.dp)) {
            // A 1dp baseline placed 17dp above the box bottom, about the height of the 6dp gap
            // plus the 10dp label row under each bar, so it sits near the bar feet.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = 17.dp)
                    .height(1.dp)
                    .background(CourierColors.tonalSurface),
            )
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                items.forEach { item ->
                    val isNow = item.hourEnd == currentHour
                    val normalized = (item.average / maxAvg).coerceIn(0.0, 1.0)
                    // A non-zero bucket gets normalized × 48dp, with a 6dp minimum; a zero bucket
                    // gets a 2dp stub. For example, with a peak of 12, an average of 3 gives 0.25
                    // × 48 = 12dp, and an average of 0.5 gives 2dp, which is raised to 6dp.
                    val height = if (item.average > 0.0) {
                        (normalized * 48.0).toFloat().coerceAtLeast(6f).dp
                    } else {
                        2.dp
                    }
                    // Bars at 0.78 or more of the peak use warning to info, bars at 0.45 or more
                    // use info to transit, and lower bars use the reverse. Empty buckets get a
                    // flat tonal fill.
                    val brush = when {
                        item.average <= 0.0 -> Brush.verticalGradient(
                            listOf(CourierColors.tonalSurface, CourierColors.tonalSurface),
                        )
                        normalized >= 0.78 -> Brush.verticalGradient(
                            listOf(CourierColors.warning, CourierColors.info),
                        )
                        normalized >= 0.45 -> Brush.verticalGradient(
                            listOf(CourierColors.info, CourierColors.transit),
                        )
                        else -> Brush.verticalGradient(
                            listOf(CourierColors.transit, CourierColors.info),
                        )
                    }
                    // Every column is 18dp wide, and SpaceBetween spreads the 16 columns across
                    // the full card width.
                    Column(
                        modifier = Modifier.width(18.dp),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .width(if (isNow) 9.dp else 6.dp)
                                .height(height)
                                .clip(RoundedCornerShape(50))
                                .background(brush),
                        )
                        Spacer(Modifier.height(6.dp))
                        // Labels are shown only at the fixed hours and at the current bucket.
                        // Every other column gets a 10dp spacer, the same as the label's line
                        // height, so all bars sit at the same baseline.
                        if (item.hourEnd in labelHours || isNow) {
                            Text(
                                text = item.hourEnd.toString(),
                                color = if (isNow) CourierColors.warning else CourierColors.textHint,
                                fontSize = 9.sp,
                                lineHeight = 10.sp,
                                textAlign = TextAlign.Center,
                                fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                            )
                        } else {
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the screen with a centred icon, a title, a message and a retry button. The icon is a
 * Wi-Fi-off glyph for network failures and a generic error glyph otherwise, and a blank title or
 * message is replaced with fixed Russian text.
 */
@Composable
private fun ErrorContent(
    title: String,
    message: String,
    network: Boolean,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(CourierColors.infoContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (network) Icons.Outlined.WifiOff else Icons.Filled.ErrorOutline,
                    contentDescription = null,
                    tint = CourierColors.info,
                    modifier = Modifier.size(38.dp),
                )
            }
            Spacer(Modifier.height(18.dp))
            Text(
                text = title.ifBlank { "Не удалось загрузить" },
                color = CourierColors.textPrimary,
                fontSize = 22.sp,
                lineHeight = 26.sp,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = message.ifBlank { "Проверьте подключение и попробуйте ещё раз." },
                color = CourierColors.textSecondary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 10.dp),
            )
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                modifier = Modifier.height(48.dp),
            ) {
                Text("Повторить")
            }
        }
    }
}

/**
 * Either fine or coarse location is enough. This is the same rule the launcher callback applies
 * after a request, so both paths agree on when going online may proceed.
 */
fun hasCourierLocationPermission(context: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    return fine || coarse
}

/**
 * Returns null unless the throwable is an API HTTP exception whose JSON body has the code
 * COURIER_LINE_BLOCKED, ignoring case and surrounding spaces. Otherwise it returns the
 * blocked_until and comment values, each trimmed and turned into null when blank.
 */
private fun extractLineBlockPayload(error: Throwable): Pair<String?, String?>? {
    val apiError = error as? CourierMobileApiHttpException ?: return null
    val body = apiError.responseJson ?: return null
    val code = body.optString("code").trim()
    if (!code.equals("COURIER_LINE_BLOCKED", ignoreCase = true)) return null
    val blockedUntil = body.optString("blocked_until").trim().ifBlank { null }
    val comment = body.optString("comment").trim().ifBlank { null }
    return blockedUntil to comment
}

/**
 * Returns the trimmed, upper-cased code only for the two photo-check codes; for example, "
 * courier_photo_check_pending " becomes "COURIER_PHOTO_CHECK_PENDING", the exact string the dialog
 * tests for pending. Any other code, and any error without a JSON body, returns null.
 */
private fun photoCheckErrorCode(error: Throwable): String? {
    val apiError = error as? CourierMobileApiHttpException ?: return null
    val body = apiError.responseJson ?: return null
    return when (body.optString("code").trim().uppercase()) {
        "COURIER_PHOTO_CHECK_REQUIRED",
        "COURIER_PHOTO_CHECK_PENDING",
        -> body.optString("code").trim().uppercase()
        else -> null
    }
}

/**
 * Follows the same pattern as the other code checks: false for a non-API error or a missing body,
 * otherwise a trimmed, case-insensitive match of the code.
 */
private fun isCashHandoverRequiredError(error: Throwable): Boolean {
    val apiError = error as? CourierMobileApiHttpException ?: return false
    val body = apiError.responseJson ?: return false
    return body.optString("code").trim().equals(
        "COURIER_CASH_HANDOVER_REQUIRED",
        ignoreCase = true,
    )
}

/**
 * Builds a framework AlertDialog around an inflated layout instead of a Compose dialog. The window
 * background is made transparent so the layout draws its own shape. Each call creates and shows a
 * new dialog, so repeated triggers open stacked dialogs.
 */
private fun showZoneRequiredDialog(context: Context) {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_courier_zone_required, null)
    val okButton = view.findViewById<android.widget.Button>(R.id.courierZoneRequiredOkBtn)
    val dialog = android.app.AlertDialog.Builder(context)
        .setView(view)
        .create()

    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    okButton.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * Shows "-" in the message when no date was sent, and hides the comment row when the comment is
 * null or blank. Touches outside the dialog do not close it, so the OK button (or the back key) is
 * needed.
 */
private fun showLineBlockedDialog(
    context: Context,
    blockedUntil: String?,
    comment: String?,
) {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_courier_line_blocked, null)
    val message = view.findViewById<TextView>(R.id.courierLineBlockedMessage)
    val commentView = view.findViewById<TextView>(R.id.courierLineBlockedComment)
    val okButton = view.findViewById<android.widget.Button>(R.id.courierLineBlockedOkBtn)
    message.text = context.getString(
        R.string.courier_cabinet_line_blocked_message_format,
        blockedUntil ?: "-",
    )
    if (comment.isNullOrBlank()) {
        commentView.visibility = View.GONE
    } else {
        commentView.visibility = View.VISIBLE
        commentView.text = context.getString(
            R.string.courier_cabinet_line_blocked_comment_format,
            comment,
        )
    }
    val dialog = android.app.AlertDialog.Builder(context)
        .setView(view)
        .create()
    dialog.setCanceledOnTouchOutside(false)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    okButton.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}
