/*
 * Renders the courier-verification profile form as one stateless card, built from small private
 * helpers. VerificationFormCard lays out the sections top to bottom and hands each piece of caller
 * state to a helper. The courier type string drives both the highlighted tile in CourierTypeTiles
 * and which transport fields AnimatedVisibility shows, while text values flow through
 * VerificationField. Every edit leaves through its matching callback and appears on screen only
 * once the caller passes the new value back in. The single enabled flag reaches every input except
 * the city field, which is fixed as disabled.
 */
package com.selnenix.vl.courier.verification.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.R

/**
 * The courier-verification profile form as one card: courier type tiles, a thermal-bag toggle,
 * the city and preference fields, a type-specific section that slides in/out when the type
 * changes, and a comment for the moderator.
 *
 * Stateless: every bit of state comes in, every change goes out through the callbacks.
 */
@Composable
fun VerificationFormCard(
    courierType: String,
    hasThermalBag: Boolean,
    city: String,
    radiusKm: String,
    maxWeightKg: String,
    bicycleModel: String,
    carBrand: String,
    carModel: String,
    carPlate: String,
    drivingExperienceYears: String,
    commentForModerator: String,
    enabled: Boolean,
    onCourierType: (String) -> Unit,
    onHasThermalBag: (Boolean) -> Unit,
    onRadiusKm: (String) -> Unit,
    onMaxWeightKg: (String) -> Unit,
    onBicycleModel: (String) -> Unit,
    onCarBrand: (String) -> Unit,
    onCarModel: (String) -> Unit,
    onCarPlate: (String) -> Unit,
    onDrivingExperience: (String) -> Unit,
    onComment: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here: clip comes before background so the fill follows the 14dp
    // corners, the border reuses the same shape, and padding comes last so content sits inside the
    // border instead of under it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(VerificationColors.cardBackground)
            .border(1.dp, VerificationColors.cardBorder, RoundedCornerShape(14.dp))
            .padding(16.dp),
    ) {
        Text(
            text = stringResource(R.string.courier_verification_profile_title),
            color = VerificationColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(R.string.courier_verification_profile_subtitle),
            color = VerificationColors.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )

        SectionLabel(text = stringResource(R.string.courier_verification_section_type), topPadding = 16.dp)
        CourierTypeTiles(
            selected = courierType,
            enabled = enabled,
            onSelect = onCourierType,
        )
        ThermalBagRow(
            hasThermalBag = hasThermalBag,
            enabled = enabled,
            onHasThermalBagChange = onHasThermalBag,
        )

        SectionLabel(text = stringResource(R.string.courier_verification_section_conditions), topPadding = 16.dp)
        // The city is display-only: enabled is hard-coded to false and no onValueChange is passed,
        // so the helper's empty default lambda drops any edit. The field stays greyed out whatever
        // the card-level enabled flag says.
        VerificationField(
            value = city,
            label = stringResource(R.string.courier_city_hint),
            enabled = false,
            modifier = Modifier.padding(top = 10.dp),
        )
        // KeyboardType.Number only picks the soft keyboard layout; the field does not filter
        // characters, so any typed text reaches onRadiusKm as a raw String and parsing is left to
        // the caller. The same holds for the weight and driving-experience fields.
        VerificationField(
            value = radiusKm,
            label = stringResource(R.string.courier_radius_hint),
            enabled = enabled,
            keyboardType = KeyboardType.Number,
            onValueChange = onRadiusKm,
            modifier = Modifier.padding(top = 10.dp),
        )
        VerificationField(
            value = maxWeightKg,
            label = stringResource(R.string.courier_weight_hint),
            enabled = enabled,
            keyboardType = KeyboardType.Number,
            onValueChange = onMaxWeightKg,
            modifier = Modifier.padding(top = 10.dp),
        )

        SectionLabel(text = stringResource(R.string.courier_verification_section_transport), topPadding = 16.dp)
        // Each transport section is shown only while courierType equals its exact lowercase key. A
        // value other than "foot", "bicycle" or "car" shows no transport fields and highlights no
        // tile. Hidden sections are not cleared here, so switching from car to bicycle leaves
        // carBrand and the other car values in the caller's state.
        AnimatedVisibility(
            visible = courierType == "bicycle",
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            VerificationField(
                value = bicycleModel,
                label = stringResource(R.string.courier_verification_bicycle_model_hint),
                enabled = enabled,
                capitalization = KeyboardCapitalization.Words,
                onValueChange = onBicycleModel,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        AnimatedVisibility(
            visible = courierType == "car",
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The inner Column stacks the four car fields so they expand and collapse as one block
            // under a single AnimatedVisibility.
            Column {
                VerificationField(
                    value = carBrand,
                    label = stringResource(R.string.courier_verification_car_brand_hint),
                    enabled = enabled,
                    capitalization = KeyboardCapitalization.Words,
                    onValueChange = onCarBrand,
                    modifier = Modifier.padding(top = 10.dp),
                )
                VerificationField(
                    value = carModel,
                    label = stringResource(R.string.courier_verification_car_model_hint),
                    enabled = enabled,
                    capitalization = KeyboardCapitalization.Words,
                    onValueChange = onCarModel,
                    modifier = Modifier.padding(top = 10.dp),
                )
                // Characters capitalization asks the keyboard for capital letters on the plate. It
                // is only a hint, so lowercase text can still reach onCarPlate unchanged.
                VerificationField(
                    value = carPlate,
                    label = stringResource(R.string.courier_verification_car_plate_hint),
                    enabled = enabled,
                    capitalization = KeyboardCapitalization.Characters,
                    onValueChange = onCarPlate,
                    modifier = Modifier.padding(top = 10.dp),
                )
                VerificationField(
                    value = drivingExperienceYears,
                    label = stringResource(R.string.courier_verification_driving_experience_hint),
                    enabled = enabled,
                    keyboardType = KeyboardType.Number,
                    onValueChange = onDrivingExperience,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
        AnimatedVisibility(
            visible = courierType == "foot",
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
        }

        // Because maxLines is 6, VerificationField derives singleLine = false. The comment box
        // therefore starts three lines tall and grows to six before scrolling inside itself.
        VerificationField(
            value = commentForModerator,
            label = stringResource(R.string.courier_comment_for_moderator_hint),
            enabled = enabled,
            capitalization = KeyboardCapitalization.None,
            keyboardType = KeyboardType.Text,
            onValueChange = onComment,
            minLines = 3,
            maxLines = 6,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
}

/**
 * Small semibold heading that separates the form's groups; the top padding spaces it from the
 * group above.
 */
@Composable
private fun SectionLabel(text: String, topPadding: Dp = 0.dp) {
    Text(
        text = text,
        color = VerificationColors.textLabel,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = topPadding),
    )
}

/** Three tiles, one per courier type; the selected one is highlighted. */
@Composable
private fun CourierTypeTiles(
    selected: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Each tile takes weight(1f), so the three split the row width equally after the two 8dp gaps.
    // For example, a 316dp row leaves 300dp, which gives 100dp per tile.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is reported by the fixed key string, which is the same value the parent
        // compares in its AnimatedVisibility checks. The enabled check happens twice: clickable
        // ignores taps while disabled, and the lambda guard also blocks onSelect if the click
        // lambda is invoked directly.
        CourierTypeTile(
            emoji = "\uD83D\uDEB6",
            label = stringResource(R.string.courier_type_foot),
            selected = selected == "foot",
            enabled = enabled,
            onClick = { if (enabled) onSelect("foot") },
            modifier = Modifier.weight(1f),
        )
        CourierTypeTile(
            emoji = "\uD83D\uDEB2",
            label = stringResource(R.string.courier_type_bicycle),
            selected = selected == "bicycle",
            enabled = enabled,
            onClick = { if (enabled) onSelect("bicycle") },
            modifier = Modifier.weight(1f),
        )
        CourierTypeTile(
            emoji = "\uD83D\uDE97",
            label = stringResource(R.string.courier_type_car),
            selected = selected == "car",
            enabled = enabled,
            onClick = { if (enabled) onSelect("car") },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * One selectable tile showing the emoji above the label, with its colors animated between the
 * selected and idle states.
 */
@Composable
private fun CourierTypeTile(
    emoji: String,
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Three animateColorAsState values cross-fade the background, border and text colors whenever
    // selected flips. The label strings only name the animations for Compose tooling.
    val background by animateColorAsState(
        targetValue = if (selected) VerificationColors.primaryBlueLight else VerificationColors.cardBackground,
        label = "tile_bg",
    )
    val border by animateColorAsState(
        targetValue = if (selected) VerificationColors.primaryBlue else VerificationColors.cardBorder,
        label = "tile_border",
    )
    val textColor by animateColorAsState(
        targetValue = if (selected) VerificationColors.primaryBlue else VerificationColors.textPrimary,
        label = "tile_text",
    )
    // The border width switches between 2dp and 1dp instantly, while its color animates. The fixed
    // 80dp height keeps all three tiles level even if one label wraps. Clickable sits after clip
    // so the ripple stays inside the rounded corners, and before padding so the whole tile surface
    // responds to taps.
    Column(
        modifier = modifier
            .height(80.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .border(width = if (selected) 2.dp else 1.dp, color = border, shape = RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text = emoji, fontSize = 22.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Toggle row for the thermal bag. When the form is disabled, the label dims to the hint color so
 * the row reads as inactive along with the switch.
 */
@Composable
private fun ThermalBagRow(
    hasThermalBag: Boolean,
    enabled: Boolean,
    onHasThermalBagChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(VerificationColors.inputBackground)
            .border(1.dp, VerificationColors.cardBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.courier_verification_thermal_bag),
            modifier = Modifier.weight(1f),
            color = if (enabled) VerificationColors.textPrimary else VerificationColors.textHint,
            fontSize = 14.sp,
        )
        // Only the checked thumb color and the two track colors are overridden; all other switch
        // colors, including the disabled ones, come from SwitchDefaults. The enabled check inside
        // the lambda mirrors the guard on the type tiles.
        Switch(
            checked = hasThermalBag,
            onCheckedChange = { if (enabled) onHasThermalBagChange(it) },
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = VerificationColors.primaryBlue,
                uncheckedTrackColor = VerificationColors.cardBorder,
            ),
        )
    }
}

/** An outlined text field styled with the verification text, border and label colors. */
@Composable
private fun VerificationField(
    value: String,
    label: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit = {},
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Next,
    minLines: Int = 1,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
) {
    // Callers control singleLine only through maxLines. The default of 1 gives a one-line field,
    // and any larger value, such as the comment's 6, allows wrapping between minLines and
    // maxLines.
    val singleLine = maxLines == 1
    // Every field uses ImeAction.Next by default, and no caller here overrides it. Disabled fields
    // draw textSecondary text with a textHint label, which is how the fixed city field appears.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label, fontSize = 13.sp) },
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            keyboardType = keyboardType,
            imeAction = imeAction,
        ),
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = VerificationColors.textPrimary,
            unfocusedTextColor = VerificationColors.textPrimary,
            disabledTextColor = VerificationColors.textSecondary,
            focusedBorderColor = VerificationColors.primaryBlue,
            unfocusedBorderColor = VerificationColors.inputBorder,
            disabledBorderColor = VerificationColors.cardBorder,
            focusedLabelColor = VerificationColors.primaryBlue,
            unfocusedLabelColor = VerificationColors.textSecondary,
            disabledLabelColor = VerificationColors.textHint,
        ),
    )
}
