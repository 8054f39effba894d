/*
 * Compose bottom sheets that edit one storefront record, with one sheet for each of four areas:
 * basics, delivery times, schedule and management toggles. StorefrontSheetHost picks the editor
 * from the requested sheet. Each editor seeds local draft state from the DTO and puts its fields
 * inside the shared EditSheet frame. On save it checks the drafts and passes a copy of the DTO
 * with only its own fields changed to onSave. The schedule editor keeps seven mutable day rows and
 * one shared edit target, which decides which day shows the hour/minute wheels; wheel picks write
 * "HH:mm" strings back into that row.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.FoodSellerStorefrontDto
import com.selnenix.vl.FoodSellerStorefrontShared
import com.selnenix.vl.FoodWorkingHoursDto
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.deliveries.components.WheelPicker
import com.selnenix.vl.food_seller.storefront.StorefrontSheet

/**
 * Sends every editor the same storefront, saving flag and callbacks, so the caller closes a sheet
 * by passing null and shows progress by setting saving while its onSave work runs.
 */
@Composable
fun StorefrontSheetHost(
    sheet: StorefrontSheet?,
    storefront: FoodSellerStorefrontDto,
    saving: Boolean,
    onSave: (FoodSellerStorefrontDto) -> Unit,
    onDismiss: () -> Unit,
) {
    when (sheet) {
        StorefrontSheet.Basics -> BasicsSheet(storefront, saving, onSave, onDismiss)
        StorefrontSheet.Delivery -> DeliverySheet(storefront, saving, onSave, onDismiss)
        StorefrontSheet.Schedule -> ScheduleSheet(storefront, saving, onSave, onDismiss)
        StorefrontSheet.Manage -> ManageSheet(storefront, saving, onSave, onDismiss)
        // A null sheet draws nothing, and no bottom sheet is in the composition.
        null -> Unit
    }
}

/**
 * Shared frame for all editors: a title, then the caller's content, then Cancel and Save. onSave
 * here takes no arguments because each editor's lambda reads its own drafts and decides whether to
 * call the outer onSave.
 */
@Composable
private fun EditSheet(
    title: String,
    saving: Boolean,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully, so the buttons at the bottom of the column are
    // reachable without a drag; swiping or tapping outside calls onDismiss like Cancel.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    ) {
        // verticalScroll lets tall content such as seven schedule rows with an open wheel scroll
        // inside the sheet, and navigationBarsPadding keeps the button row above the system
        // navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
        ) {
            Text(
                text = title,
                color = StorefrontColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp),
            )
            content()
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons are disabled while saving, so the user can neither cancel nor
                // submit a second time during a save that is already in progress.
                OutlinedButton(
                    onClick = onDismiss,
                    enabled = !saving,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.common_cancel)) }
                Spacer(Modifier.width(12.dp))
                Button(
                    onClick = onSave,
                    enabled = !saving,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = StorefrontColors.info),
                ) {
                    // The spinner replaces the label while saving, and the button keeps its weight
                    // so its width does not change.
                    if (saving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        Text("Сохранить")
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Editors use an empty string to mean no error, so a blank message hides the banner with a fade,
 * and any non-blank message shows it.
 */
@Composable
private fun ErrorBanner(message: String) {
    AnimatedVisibility(visible = message.isNotBlank(), enter = fadeIn(), exit = fadeOut()) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * Edits the title and description. Both drafts use rememberSaveable without keys, so they are
 * seeded from dto once and survive rotation, but later changes to dto do not reset them while the
 * sheet stays composed.
 */
@Composable
private fun BasicsSheet(
    dto: FoodSellerStorefrontDto,
    saving: Boolean,
    onSave: (FoodSellerStorefrontDto) -> Unit,
    onDismiss: () -> Unit,
) {
    var title by rememberSaveable { mutableStateOf(dto.title) }
    var description by rememberSaveable { mutableStateOf(dto.description.orEmpty()) }
    // The error uses plain remember, so it is cleared after a configuration change while the
    // drafts are kept.
    var error by remember { mutableStateOf("") }
    // The message is resolved here during composition because stringResource is composable and
    // cannot be called inside the onSave click lambda.
    val titleRequired = stringResource(R.string.food_seller_storefront_title_required)

    EditSheet(
        title = stringResource(R.string.food_seller_storefront_basics),
        saving = saving,
        onDismiss = onDismiss,
        onSave = {
            val trimmed = title.trim()
            if (trimmed.isBlank()) {
                // A title such as "   " trims to an empty string, so the banner appears and onSave
                // is not called; otherwise the trimmed title is saved, and a blank description is
                // stored as null.
                error = titleRequired
                return@EditSheet
            }
            onSave(dto.copy(title = trimmed, description = description.trim().ifBlank { null }))
        },
    ) {
        // Typing in the title clears any shown error, so the banner only reflects the most recent
        // save attempt.
        OutlinedTextField(
            value = title,
            onValueChange = {
                title = it
                error = ""
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Название") },
            placeholder = { Text("Название витрины") },
            singleLine = true,
            enabled = !saving,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Описание") },
            placeholder = { Text("Коротко о витрине") },
            enabled = !saving,
            maxLines = 4,
            minLines = 2,
        )
        ErrorBanner(error)
    }
}

/**
 * Edits the delivery time range. Both values are kept as text so the fields can be empty mid-edit,
 * and they are parsed only when Save is pressed.
 */
@Composable
private fun DeliverySheet(
    dto: FoodSellerStorefrontDto,
    saving: Boolean,
    onSave: (FoodSellerStorefrontDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // The same seeding rule as BasicsSheet applies: the values are taken from dto once and kept
    // across rotation.
    var minEta by rememberSaveable { mutableStateOf(dto.minEtaMinutes.toString()) }
    var maxEta by rememberSaveable { mutableStateOf(dto.maxEtaMinutes.toString()) }
    var error by remember { mutableStateOf("") }
    val etaRequired = stringResource(R.string.food_seller_storefront_eta_required)
    val etaInvalid = stringResource(R.string.food_seller_storefront_eta_invalid)

    EditSheet(
        title = stringResource(R.string.food_seller_storefront_delivery),
        saving = saving,
        onDismiss = onDismiss,
        onSave = {
            val min = minEta.trim().toIntOrNull()
            val max = maxEta.trim().toIntOrNull()
            if (min == null || max == null || min <= 0 || max <= 0) {
                // An empty field, zero, or digits too large for Int, where toIntOrNull returns
                // null, all end up here; for example "0" and "45" gives the required message.
                error = etaRequired
                return@EditSheet
            }
            if (max < min) {
                // The range must not be reversed: 30 and 20 is rejected, while 20 and 20 passes
                // because only max < min is refused.
                error = etaInvalid
                return@EditSheet
            }
            onSave(dto.copy(minEtaMinutes = min, maxEtaMinutes = max))
        },
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Non-digit characters are dropped as they are typed, so a pasted "30 мин" becomes
            // "30", and a minus sign can never get in.
            OutlinedTextField(
                value = minEta,
                onValueChange = {
                    minEta = it.filter { ch -> ch.isDigit() }
                    error = ""
                },
                modifier = Modifier.weight(1f),
                label = { Text("От, мин") },
                singleLine = true,
                enabled = !saving,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            )
            OutlinedTextField(
                value = maxEta,
                onValueChange = {
                    maxEta = it.filter { ch -> ch.isDigit() }
                    error = ""
                },
                modifier = Modifier.weight(1f),
                label = { Text("До, мин") },
                singleLine = true,
                enabled = !saving,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            )
        }
        Text(
            text = stringResource(R.string.food_seller_storefront_delivery_hint),
            color = StorefrontColors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        ErrorBanner(error)
    }
}

/**
 * Edits the active and open flags. An inactive storefront is always saved as closed, whatever the
 * open draft holds.
 */
@Composable
private fun ManageSheet(
    dto: FoodSellerStorefrontDto,
    saving: Boolean,
    onSave: (FoodSellerStorefrontDto) -> Unit,
    onDismiss: () -> Unit,
) {
    var isActive by rememberSaveable { mutableStateOf(dto.isActive) }
    var isOpen by rememberSaveable { mutableStateOf(dto.isOpen) }

    EditSheet(
        title = stringResource(R.string.food_seller_storefront_manage),
        saving = saving,
        onDismiss = onDismiss,
        onSave = { onSave(dto.copy(isActive = isActive, isOpen = if (isActive) isOpen else false)) },
    ) {
        ToggleRow(
            title = stringResource(R.string.food_seller_storefront_active),
            hint = stringResource(R.string.food_seller_storefront_active_hint),
            checked = isActive,
            enabled = !saving,
            onCheckedChange = { isActive = it },
        )
        Spacer(Modifier.height(8.dp))
        // The open switch is shown off and disabled while inactive, which matches the value that
        // would be saved.
        ToggleRow(
            title = stringResource(R.string.food_seller_storefront_open),
            hint = stringResource(R.string.food_seller_storefront_open_hint),
            checked = isActive && isOpen,
            enabled = !saving && isActive,
            onCheckedChange = { isOpen = it },
        )
    }
}

/**
 * A labelled switch row; the caller owns the checked state and updates it through onCheckedChange.
 */
@Composable
private fun ToggleRow(
    title: String,
    hint: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(StorefrontColors.screenBackground, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = StorefrontColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(hint, color = StorefrontColors.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = StorefrontColors.info),
        )
    }
}

/**
 * Edits weekly hours. The rows are observable state objects that are changed in place, and a save
 * turns them into a fresh list of working-hour DTOs.
 */
@Composable
private fun ScheduleSheet(
    dto: FoodSellerStorefrontDto,
    saving: Boolean,
    onSave: (FoodSellerStorefrontDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on dto, so a new dto rebuilds the rows and drops unsaved edits; rows are not saveable,
    // so rotation also resets them.
    val rows = remember(dto) {
        // This always yields exactly days 1..7: an empty list takes the defaults as a whole, a
        // missing day takes that day's default, and for duplicate days associateBy keeps the last
        // entry. It relies on defaultWorkingHours containing every day 1..7, otherwise the !!
        // throws.
        val base = dto.workingHours.ifEmpty { FoodSellerStorefrontShared.defaultWorkingHours() }
        val byDay = base.associateBy { it.dayOfWeek }
        val defaults = FoodSellerStorefrontShared.defaultWorkingHours().associateBy { it.dayOfWeek }
        (1..7).map { day ->
            val d = byDay[day] ?: defaults[day]!!
            // A missing time becomes an empty string, which the wheel shows as 09:00 and which
            // fails the save check until a value is picked.
            ScheduleRowState(day, d.isClosed, d.openTime.orEmpty(), d.closeTime.orEmpty())
        }.toMutableStateList()
    }
    var error by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<EditTarget?>(null) }
    val invalid = stringResource(R.string.food_seller_storefront_schedule_invalid)

    EditSheet(
        title = stringResource(R.string.food_seller_storefront_schedule_title),
        saving = saving,
        onDismiss = onDismiss,
        onSave = {
            val result = rows.map { row ->
                if (row.closed) FoodWorkingHoursDto(
                    dayOfWeek = row.dayOfWeek,
                    isClosed = true,
                    openTime = null,
                    closeTime = null,
                )
                else {
                    val openLabel = row.open.trim()
                    val closeLabel = row.close.trim()
                    // The check compares strings, which orders times correctly when both are
                    // zero-padded "HH:mm" as the wheel writes them. "09:00" to "18:00" passes,
                    // while equal times, an empty close, and overnight "22:00" to "02:00" are all
                    // rejected.
                    if (openLabel.isEmpty() || closeLabel <= openLabel) {
                        error = invalid
                        // Because map is inline, this return leaves the whole onSave lambda, so
                        // the first invalid open day stops the save and no partial list is sent.
                        return@EditSheet
                    }
                    FoodWorkingHoursDto(
                        dayOfWeek = row.dayOfWeek,
                        isClosed = false,
                        openTime = openLabel,
                        closeTime = closeLabel,
                    )
                }
            }
            onSave(dto.copy(workingHours = result))
        },
    ) {
        // Used only to enable the apply-all button; the click handler looks up the source row
        // again at click time.
        val openRepresentative = rows.firstOrNull { !it.closed }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.food_seller_storefront_schedule_hint),
                color = StorefrontColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            // Copies the first open day's times, in Monday-first order, to every other open day.
            // Closed days keep the times they had, so reopening one brings back its old hours.
            TextButton(
                onClick = {
                    val source = rows.firstOrNull { !it.closed } ?: return@TextButton
                    rows.forEach {
                        if (!it.closed) {
                            it.open = source.open
                            it.close = source.close
                        }
                    }
                    error = ""
                },
                enabled = !saving && openRepresentative != null,
            ) {
                Text(
                    text = stringResource(R.string.food_seller_storefront_schedule_apply_all),
                    color = StorefrontColors.info,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // There is a single editing target for the whole sheet, so at most one wheel is open
        // across all days.
        rows.forEach { row ->
            ScheduleDayRow(
                row = row,
                saving = saving,
                editing = editing,
                onToggleClosed = {
                    row.closed = !row.closed
                    if (row.closed && editing?.dayOfWeek == row.dayOfWeek) editing = null
                    error = ""
                },
                onOpenWheel = { isOpen ->
                    val target = EditTarget(row.dayOfWeek, isOpen)
                    editing = if (editing == target) null else target
                    error = ""
                },
                onTimeChange = {
                    error = ""
                },
            )
            Spacer(Modifier.height(8.dp))
        }
        ErrorBanner(error)
    }
}

/**
 * Draws one day and changes that day's row in place. editing is a plain parameter, so the smart
 * cast below holds for the whole block.
 */
@Composable
private fun ScheduleDayRow(
    row: ScheduleRowState,
    saving: Boolean,
    editing: EditTarget?,
    onToggleClosed: () -> Unit,
    onOpenWheel: (isOpen: Boolean) -> Unit,
    onTimeChange: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(StorefrontColors.screenBackground, RoundedCornerShape(14.dp))
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = dayLabel(row.dayOfWeek),
                color = StorefrontColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = if (row.closed) stringResource(R.string.food_seller_storefront_schedule_closed)
                else stringResource(R.string.food_seller_storefront_open),
                color = StorefrontColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(end = 8.dp),
            )
            // The switch shows open hours, so it is the inverse of row.closed; the callback
            // ignores the new value and simply flips the row.
            Switch(
                checked = !row.closed,
                onCheckedChange = { onToggleClosed() },
                enabled = !saving,
                colors = SwitchDefaults.colors(checkedTrackColor = StorefrontColors.info),
            )
        }

        if (!row.closed) {
            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TimePill(
                    prefix = "с",
                    value = row.open,
                    isEditing = editing == EditTarget(row.dayOfWeek, true),
                    enabled = !saving,
                    modifier = Modifier.weight(1f),
                    onClick = { onOpenWheel(true) },
                )
                TimePill(
                    prefix = "до",
                    value = row.close,
                    isEditing = editing == EditTarget(row.dayOfWeek, false),
                    enabled = !saving,
                    modifier = Modifier.weight(1f),
                    onClick = { onOpenWheel(false) },
                )
            }
            // The wheel appears under the day that owns the target and edits open or close
            // depending on target.isOpen.
            if (editing != null && editing.dayOfWeek == row.dayOfWeek) {
                TimeWheelPanel(
                    value = if (editing.isOpen) row.open else row.close,
                    onChange = { value ->
                        if (editing.isOpen) row.open = value else row.close = value
                        onTimeChange()
                    },
                )
            }
        }
    }
}

/**
 * A tappable time chip that is tinted with the info colour while its wheel is open.
 */
@Composable
private fun TimePill(
    prefix: String,
    value: String,
    isEditing: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (isEditing) StorefrontColors.info.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Two spaces separate the prefix from the bold time value.
        Text(prefix + "  ", color = StorefrontColors.textSecondary, fontSize = 13.sp)
        Text(
            value,
            color = if (isEditing) StorefrontColors.info else StorefrontColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Turns an "HH:mm" string into wheel indices and writes picks back as zero-padded "HH:mm". An
 * unparseable part falls back to 9 or 0, and out-of-range parts are clamped, so "25:70" shows as
 * 23:55.
 */
@Composable
private fun TimeWheelPanel(value: String, onChange: (String) -> Unit) {
    val parts = value.split(":")
    val hour = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 9
    val minute = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
    val hours = remember { (0..23).map { "%02d".format(it) } }
    val minutes = remember { (0..11).map { "%02d".format(it * 5) } } // 5-min slots
    // Minutes round down to a five-minute slot: 17 gives index 3, which shows 15.
    val minuteIndex = (minute / 5).coerceIn(0, minutes.lastIndex)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hour index equals the hour, since the items run from 00 to 23. Picking an hour
        // writes the snapped minute, so "09:17" becomes "HH:15".
        WheelPicker(
            items = hours,
            selectedIndex = hour,
            onSelected = { h -> onChange("%02d:%02d".format(h, minuteIndex * 5)) },
            modifier = Modifier.weight(1f),
        )
        Text(":", color = StorefrontColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // The minute wheel's index is multiplied by 5 to give the minute value that is written.
        WheelPicker(
            items = minutes,
            selectedIndex = minuteIndex,
            onSelected = { m -> onChange("%02d:%02d".format(hour, m * 5)) },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Maps 1 to Monday up to 6 for Saturday; 7, and any other value, is labelled Sunday.
 */
@Composable
private fun dayLabel(day: Int): String = when (day) {
    1 -> stringResource(R.string.food_seller_storefront_day_mon)
    2 -> stringResource(R.string.food_seller_storefront_day_tue)
    3 -> stringResource(R.string.food_seller_storefront_day_wed)
    4 -> stringResource(R.string.food_seller_storefront_day_thu)
    5 -> stringResource(R.string.food_seller_storefront_day_fri)
    6 -> stringResource(R.string.food_seller_storefront_day_sat)
    else -> stringResource(R.string.food_seller_storefront_day_sun)
}
