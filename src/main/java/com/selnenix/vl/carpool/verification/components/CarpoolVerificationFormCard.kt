/*
 * Renders a stateless card form for carpool vehicle verification. The caller supplies four string
 * values, one enabled flag and one callback per field, and each edit is passed back through that
 * callback rather than stored here. Because nothing is held locally, the caller must feed the
 * updated value back in for typed text to appear. The public card lays out a title, a subtitle and
 * four fields, and hands each field to a private helper that fixes the shared styling and keyboard
 * setup.
 */
package com.selnenix.vl.carpool.verification.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.courier.verification.components.VerificationColors

/**
 * One enabled flag governs all four fields together. When it is false, every field takes no input
 * and switches to its disabled colors.
 */
@Composable
fun CarpoolVerificationFormCard(
    carBrand: String,
    carModel: String,
    licensePlate: String,
    drivingExperienceYears: String,
    enabled: Boolean,
    onCarBrand: (String) -> Unit,
    onCarModel: (String) -> Unit,
    onLicensePlate: (String) -> Unit,
    onDrivingExperience: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip and border use the same 14.dp shape, so the background and the outline follow identical
    // corners. Padding comes last, so it insets the content inside the border rather than outside
    // it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(VerificationColors.cardBackground)
            .border(1.dp, VerificationColors.cardBorder, RoundedCornerShape(14.dp))
            .padding(16.dp),
    ) {
        Text(
            text = stringResource(R.string.carpool_verification_form_title),
            color = VerificationColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )

        Text(
            text = stringResource(R.string.carpool_verification_form_subtitle),
            color = VerificationColors.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )

        // Brand and model ask the keyboard to capitalize each word, while the plate field asks for
        // all capitals. These are only soft-keyboard hints, so text reaching the callbacks is not
        // transformed here.
        CarpoolVerificationField(
            value = carBrand,
            label = stringResource(R.string.carpool_verification_car_brand),
            enabled = enabled,
            onValueChange = onCarBrand,
            capitalization = KeyboardCapitalization.Words,
            modifier = Modifier.padding(top = 16.dp),
        )

        CarpoolVerificationField(
            value = carModel,
            label = stringResource(R.string.carpool_verification_car_model),
            enabled = enabled,
            onValueChange = onCarModel,
            capitalization = KeyboardCapitalization.Words,
            modifier = Modifier.padding(top = 10.dp),
        )

        CarpoolVerificationField(
            value = licensePlate,
            label = stringResource(R.string.carpool_verification_plate),
            enabled = enabled,
            onValueChange = onLicensePlate,
            capitalization = KeyboardCapitalization.Characters,
            modifier = Modifier.padding(top = 10.dp),
        )

        // Experience stays a string with a numeric keyboard, and nothing here parses or filters
        // it, so callers receive raw text, possibly empty. This is the only field with Done; the
        // rest keep the helper's Next default, which moves focus down the form.
        CarpoolVerificationField(
            value = drivingExperienceYears,
            label = stringResource(R.string.carpool_verification_experience),
            enabled = enabled,
            onValueChange = onDrivingExperience,
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

/**
 * Defaults are a plain text keyboard, no capitalization, the Next action and a change callback
 * that does nothing.
 */
@Composable
private fun CarpoolVerificationField(
    value: String,
    label: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit = {},
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Next,
    modifier: Modifier = Modifier,
) {
    // singleLine keeps each entry on one line. In the disabled state the outline uses the card
    // border color, so disabled fields fade into the card.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = false,
        label = { Text(label, fontSize = 13.sp) },
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            keyboardType = keyboardType,
            imeAction = imeAction,
        ),
        singleLine = true,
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
