/*
 * Builds the recipient section of the free-courier screen as a Compose card with a phone field, a
 * check button, an optional paste-from-clipboard button and a name field. All displayed values and
 * flags are read from FreeCourierUiState. Text edits go straight to the view model's onPhoneChange
 * and onNameChange, while checking and pasting are left to lambdas the caller passes in. The name
 * field only becomes editable once state.recipientChecked is set, so the phone check comes first
 * in the expected flow. Both fields share the color scheme from freeCourierTextFieldColors.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.food_seller.call.FreeCourierUiState
import com.selnenix.vl.food_seller.call.FreeCourierViewModel

/**
 * Stateless apart from the view model callbacks: it renders whatever state holds and reports input
 * back, so recomposition happens whenever the caller supplies a new state object.
 */
@Composable
fun FreeCourierRecipientCard(
    state: FreeCourierUiState,
    vm: FreeCourierViewModel,
    onCheckRecipient: () -> Unit,
    onPasteClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, then 14dp horizontal and 12dp top padding are added
    // outside the card's own 14dp inner padding.
    FreeCourierCard(modifier = modifier.padding(horizontal = 14.dp).padding(top = 12.dp)) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Disabled whenever state.isBusy is true, so the number cannot change during a lookup
            // or paste. Pressing Done on the keyboard calls onCheckRecipient, the same action as
            // the check button.
            OutlinedTextField(
                value = state.phone,
                onValueChange = vm::onPhoneChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Номер телефона") },
                leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
                isError = state.phoneError != null,
                singleLine = true,
                enabled = !state.isBusy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { onCheckRecipient() }),
                shape = RoundedCornerShape(10.dp),
                colors = freeCourierTextFieldColors()
            )
            // Slides and fades the error in and out instead of shifting the layout abruptly.
            AnimatedVisibility(
                visible = state.phoneError != null,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically()
            ) {
                // The elvis fallback keeps the Text valid during the exit animation, when
                // phoneError has already become null but the content is still being drawn.
                Text(
                    state.phoneError ?: "",
                    color = FreeCourierColors.error,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp)
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                // weight(1f) gives this button all the width the paste button does not use, so it
                // fills the whole row when the paste button is hidden.
                OutlinedButton(
                    onClick = onCheckRecipient,
                    enabled = !state.isBusy,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // During a lookup a 16dp spinner is shown in front of the label, and the label
                    // itself stays visible.
                    if (state.isLookupBusy) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text("Проверить получателя", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // The spacer sits inside this branch so no gap is left when the clipboard parser
                // is turned off.
                if (state.clipboardParserEnabled) {
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(
                        onClick = onPasteClick,
                        enabled = !state.isBusy,
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        // Here the spinner replaces the label rather than sitting beside it,
                        // keeping this compact button about the same width.
                        if (state.isClipboardBusy) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Из буфера", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Editable only when not busy and after the recipient has been checked. For example,
            // if isBusy is false but recipientChecked is false, the field stays disabled. Unlike
            // the phone field it has no keyboardActions, so Done does not trigger anything here.
            OutlinedTextField(
                value = state.name,
                onValueChange = vm::onNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Имя получателя") },
                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                isError = state.nameError != null,
                singleLine = true,
                enabled = !state.isBusy && state.recipientChecked,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                shape = RoundedCornerShape(10.dp),
                colors = freeCourierTextFieldColors()
            )
            // Shows the name error with the same animation and fallback as the phone error above.
            AnimatedVisibility(
                visible = state.nameError != null,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically()
            ) {
                Text(
                    state.nameError ?: "",
                    color = FreeCourierColors.error,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp)
                )
            }
        }
    }
}

@Composable
fun freeCourierTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = FreeCourierColors.textPrimary,
    unfocusedTextColor = FreeCourierColors.textPrimary,
    cursorColor = FreeCourierColors.primaryBlue,
    focusedPlaceholderColor = FreeCourierColors.textSecondary,
    unfocusedPlaceholderColor = FreeCourierColors.textSecondary,
    focusedBorderColor = FreeCourierColors.primaryBlue,
    unfocusedBorderColor = FreeCourierColors.inputBorder,
    focusedLabelColor = FreeCourierColors.primaryBlue,
    unfocusedLabelColor = FreeCourierColors.textHint,
    focusedLeadingIconColor = FreeCourierColors.primaryBlue,
    unfocusedLeadingIconColor = FreeCourierColors.textHint,
    unfocusedContainerColor = FreeCourierColors.inputBackground,
    focusedContainerColor = FreeCourierColors.cardBackground,
    errorBorderColor = FreeCourierColors.error,
    errorLabelColor = FreeCourierColors.error
)
