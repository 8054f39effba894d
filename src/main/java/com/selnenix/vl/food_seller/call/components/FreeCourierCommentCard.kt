/*
 * Renders the comment field of the free-courier form. It reads its text from FreeCourierUiState
 * and reports each edit through onCommentChange, so the caller owns the value. The field is locked
 * until the recipient check passes, and stays locked while a lookup, clipboard or submit operation
 * is running.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.selnenix.vl.R
import com.selnenix.vl.food_seller.call.FreeCourierUiState

/**
 * The field keeps no state of its own: if the caller does not write the new value back into
 * state.comment, the field keeps showing the old text.
 */
@Composable
fun FreeCourierCommentCard(
    state: FreeCourierUiState,
    onCommentChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, then 14dp horizontal and 8dp top padding are added to
    // inset the card.
    FreeCourierCard(
        modifier = modifier.padding(horizontal = 14.dp).padding(top = 8.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // The field grows from two to four visible lines, and longer text scrolls inside it.
            // Sentence capitalization only sets the keyboard's shift behaviour and does not change
            // the stored text.
            OutlinedTextField(
                value = state.comment,
                onValueChange = onCommentChange,
                label = { Text(stringResource(R.string.call_free_courier_comment_label)) },
                placeholder = { Text(stringResource(R.string.call_free_courier_comment_placeholder)) },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.Notes, contentDescription = null) },
                minLines = 2,
                maxLines = 4,
                // Editing is only allowed once the recipient is confirmed and nothing is in progress
                enabled = state.recipientChecked &&
                    !state.isLookupBusy &&
                    !state.isClipboardBusy &&
                    !state.isSubmitBusy,
                modifier = Modifier.fillMaxWidth(),
                colors = freeCourierTextFieldColors(),
                shape = RoundedCornerShape(10.dp),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
        }
    }
}
