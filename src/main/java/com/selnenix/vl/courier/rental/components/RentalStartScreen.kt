/*
 * Lets a courier pick a rental period for one bike, see the tariff price and deposit, and submit
 * either an immediate rental or a future booking through the view model. All form state (period,
 * comment, photos, dialog flags) lives in remembered Compose state inside RentalStartScreen.
 * Duration, best price and the immediate-or-booking choice are recomputed from startMs and endMs
 * on each recomposition, and the two wheel dialogs write back into those values. Submission needs
 * a price and at least 30 minutes, plus 4 to 8 photos for an immediate rental. The remaining
 * functions are small display helpers.
 */
package com.selnenix.vl.courier.rental.components

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.rental.CapturedPhoto
import com.selnenix.vl.courier.rental.RentalCaptureUtils
import com.selnenix.vl.courier.rental.RentalViewModel
import com.selnenix.vl.ui.KupolTopBar
import java.text.SimpleDateFormat
import java.util.Locale

// A start within this window counts as an immediate rental rather than a booking.
private const val IMMEDIATE_GRACE_MS = 15L * 60L * 1000L

/**
 * Nothing is drawn until the bike detail flow emits a value, and vm.submitting drives the button
 * label and disables it while a request runs.
 */
@Composable
fun RentalStartScreen(vm: RentalViewModel, bikeId: Int, onBack: () -> Unit) {
    CourierCabinetTheme {
        val ctx = LocalContext.current
        val bikeState by vm.bikeDetail.collectAsState()
        val submitting by vm.submitting.collectAsState()

        // Keyed on bikeId, so the load reruns only when a different bike is shown, not on every
        // recomposition.
        LaunchedEffect(bikeId) { startRentalBikeLoad(vm, bikeId) }

        // Defaulting the start to now makes a freshly opened screen an immediate rental, and the
        // end defaults to 24 hours later.
        var startMs by remember { mutableStateOf(System.currentTimeMillis()) }
        var endMs by remember { mutableStateOf(System.currentTimeMillis() + 24L * 60L * 60L * 1000L) }
        var comment by remember { mutableStateOf("") }
        // A snapshot list, so adding or removing a photo recomposes the screen and re-evaluates
        // the 4..8 photo check below.
        val photos = remember { mutableStateListOf<CapturedPhoto>() }

        var showStartPicker by remember { mutableStateOf(false) }
        var showEndPicker by remember { mutableStateOf(false) }

        // The grant result is ignored; location is only read at submit time through
        // lastKnownLatLng, whose result is null-checked before use.
        val permissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { }
        // The Unit key makes the permission request run once when the screen enters composition.
        LaunchedEffect(Unit) {
            requestLocationPermission(ctx, permissionLauncher)
        }

        Scaffold(
            topBar = { KupolTopBar(title = "Оформление аренды", onBack = onBack) },
            containerColor = CourierColors.screenBackground
        ) { padding ->
            val dto = bikeState ?: run {
                // While bikeState is null a spinner is shown and return@Scaffold ends the content
                // lambda early, so no form is built without bike data.
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CourierColors.info)
                }
                return@Scaffold
            }
            // A missing tariff gives an empty rule list and a zero deposit, which hides the
            // deposit row; bestPrice is then called with no rules.
            val rules = dto.tariff?.rules.orEmpty()
            val depositTokens = dto.tariff?.depositTokens ?: 0
            // Whole minutes, truncated: a gap of 1 h 29 min 59 s gives 89. If the end picker sets
            // an end before the start, the negative result is clamped to 0, which then fails the
            // 30-minute minimum.
            val durationMin = ((endMs - startMs) / 60000L).coerceAtLeast(0L)
            // A null price hides the amount behind a dash and keeps the submit button disabled.
            val price = RentalPricing.bestPrice(rules, durationMin)
            // Compared with the clock read during composition: a start 10 minutes ahead counts as
            // immediate, 20 minutes ahead as a booking. The flag only changes when something else
            // triggers a recomposition.
            val isImmediate = startMs <= System.currentTimeMillis() + IMMEDIATE_GRACE_MS

            val scroll = rememberScrollState()
            Column(
                Modifier.fillMaxSize().padding(padding).background(CourierColors.screenBackground)
                    .verticalScroll(scroll).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(dto.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = CourierColors.textPrimary)
                // The zone notice appears only when the bike has a point.
                dto.point?.let { p ->
                    Surface(shape = RoundedCornerShape(14.dp), color = CourierColors.infoContainer) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.LocationOn, null, Modifier.size(18.dp), tint = CourierColors.infoText)
                            Text(
                                "  Брать и сдавать только в зоне точки «${p.name}» (радиус ${p.radiusMeters} м)",
                                fontSize = 13.sp,
                                color = CourierColors.infoText
                            )
                        }
                    }
                }

                RentalCard {
                    Text("Период аренды", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = CourierColors.textPrimary)
                    // Each row only raises a flag; the dialogs themselves are composed after the
                    // Scaffold.
                    PeriodRow("Начало", fmt(startMs)) { showStartPicker = true }
                    PeriodRow("Вернуть до", fmt(endMs)) { showEndPicker = true }
                    Text(
                        "Срок: ${humanDuration(durationMin)}",
                        fontSize = 13.sp,
                        color = CourierColors.textSecondary,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    if (!isImmediate) {
                        Text(
                            "Это бронирование: кристаллы спишутся при получении. До начала бронь можно отменить.",
                            fontSize = 12.sp,
                            color = CourierColors.infoText,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                    }
                }

                RentalCard {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            if (isImmediate) "К оплате" else "К оплате при получении",
                            fontSize = 15.sp,
                            color = CourierColors.textPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                        // price is checked for null here because CrystalAmount is given the plain
                        // amount.
                        if (price != null) {
                            CrystalAmount(price, color = CourierColors.info, fontSize = 22.sp, iconSize = 20.dp)
                        } else {
                            Text("—", color = CourierColors.textHint)
                        }
                    }
                    // A deposit of zero or less hides the row.
                    if (depositTokens > 0) {
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Залог ", fontSize = 13.sp, color = CourierColors.textSecondary)
                            CrystalAmount(
                                depositTokens,
                                color = CourierColors.textSecondary,
                                fontSize = 13.sp,
                                iconSize = 13.dp,
                                weight = FontWeight.Medium
                            )
                            Text(" — вернётся при сдаче", fontSize = 13.sp, color = CourierColors.textSecondary)
                        }
                    }
                }

                // The comment field and photo capture appear only for immediate rentals; bookings
                // go without inspection photos.
                if (isImmediate) {
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it },
                        label = { Text("Комментарий к осмотру") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = false,
                        shape = RoundedCornerShape(14.dp),
                        colors = themedFieldColors()
                    )

                    RentalCard {
                        // Removal checks the index against the current list, so a stale index from
                        // the capture section is ignored instead of throwing.
                        PhotoCaptureSection(
                            title = "Фото осмотра перед арендой",
                            photos = photos,
                            onCapture = { photos.add(it) },
                            onRemove = { idx -> if (idx in photos.indices) photos.removeAt(idx) }
                        )
                    }
                }

                // Uses the truncated minute count, so a 29-minute period fails and exactly 30
                // passes.
                val minRentalMet = durationMin >= 30L
                // Inclusive range: 3 photos or 9 photos both fail.
                val photosOk = photos.size in 4..8
                // Bookings skip the photo requirement, and the submitting flag blocks a second tap
                // while a request is in flight.
                val canSubmit = price != null && minRentalMet && (!isImmediate || photosOk) && !submitting
                // Location is read at tap time and only for immediate rentals. A blank comment is
                // sent as null, photos are sent as raw bytes, and onBack runs only on success.
                Button(
                    onClick = {
                        val loc = if (isImmediate) RentalCaptureUtils.lastKnownLatLng(ctx) else null
                        vm.submitCreate(
                            bikeId = dto.id,
                            plannedStartMs = startMs,
                            plannedEndMs = endMs,
                            lat = loc?.first,
                            lng = loc?.second,
                            note = comment.takeIf { it.isNotBlank() },
                            photos = if (isImmediate) photos.map { it.bytes } else emptyList(),
                            onSuccess = onBack
                        )
                    },
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info)
                ) {
                    // The in-flight label wins over the other two, so the text shows the sending
                    // state regardless of rental type.
                    Text(
                        if (submitting) "Отправляем…"
                        else if (isImmediate) "Оплатить и взять"
                        else "Забронировать",
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Only one hint is shown, and the duration rule takes precedence. A missing price
                // disables the button without any hint.
                if (!minRentalMet) {
                    Text("Минимальный срок аренды — 30 минут", color = CourierColors.errorText, fontSize = 12.sp)
                } else if (isImmediate && !photosOk) {
                    Text("Сделайте от 4 до 8 фото", color = CourierColors.errorText, fontSize = 12.sp)
                }
            }
        }

        // On confirm, an end at or before the new start is pushed to start plus 24 hours. For
        // example, moving the start to a time after the current end still leaves a one-day period.
        if (showStartPicker) {
            WheelDateTimeDialog(
                "Начало аренды",
                timeMillis = startMs,
                onDismiss = { showStartPicker = false },
                onConfirm = { ms ->
                    startMs = ms
                    if (endMs <= startMs) endMs = startMs + 24L * 60L * 60L * 1000L
                    showStartPicker = false
                }
            )
        }
        // Confirming the end does not touch the start, so an end earlier than the start leaves
        // durationMin at 0 and blocks submission.
        if (showEndPicker) {
            WheelDateTimeDialog(
                "Вернуть до",
                timeMillis = endMs,
                onDismiss = { showEndPicker = false },
                onConfirm = { ms ->
                    endMs = ms
                    showEndPicker = false
                }
            )
        }
    }
}

/**
 * Shows a label and formatted value with a button that only reports the tap; the caller decides
 * what changes.
 */
@Composable
private fun PeriodRow(title: String, value: String, onChange: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(title, fontSize = 12.sp, color = CourierColors.textHint)
            Text(value, fontSize = 15.sp, color = CourierColors.textPrimary, fontWeight = FontWeight.SemiBold)
        }
        OutlinedButton(onClick = onChange, shape = RoundedCornerShape(12.dp)) { Text("Изменить") }
    }
}

/**
 * The border and the surface use the same 18 dp radius so the outline follows the rounded
 * background.
 */
@Composable
fun RentalCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, CourierColors.cardBorder, RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp),
        color = CourierColors.cardBackground,
        tonalElevation = 1.dp
    ) {
        Column(Modifier.padding(16.dp)) { content() }
    }
}

/**
 * Only the focused border, the focused label and the cursor are recoloured; other states keep the
 * Material defaults.
 */
@Composable
fun themedFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = CourierColors.info,
    focusedLabelColor = CourierColors.info,
    cursorColor = CourierColors.info
)

/**
 * Formats day, full month name in Russian and 24-hour time, using the device's default time zone.
 */
private val DT_FMT = SimpleDateFormat("d MMMM, HH:mm", Locale("ru"))
/**
 * The Long is boxed and accepted by DateFormat.format(Object) as milliseconds since the epoch.
 */
private fun fmt(ts: Long): String = DT_FMT.format(ts)

/**
 * Splits minutes into days, hours and leftover minutes, but prints minutes only when days and
 * hours are both zero. So 1500 becomes "1 дн 1 ч", 90 becomes "1 ч" with the 30 minutes dropped,
 * and 0 becomes "0 мин". trim removes the trailing space left by the day or hour parts.
 */
fun humanDuration(min: Long): String {
    val d = min / (24L * 60L)
    val h = (min % (24L * 60L)) / 60L
    val m = min % 60L
    return buildString {
        if (d > 0) append("$d дн ")
        if (h > 0) append("$h ч ")
        if (d == 0L && h == 0L) append("$m мин")
    }.trim()
}
