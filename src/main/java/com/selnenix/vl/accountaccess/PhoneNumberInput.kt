/*
 * Reduces an edited text field value to at most ten phone digits and keeps the selection and
 * composition aligned with the new text. normalizePhoneEdit finds the inserted span by comparing
 * the old and new text and drops a leading country code digit when a full number was pasted. It
 * then strips every non-digit while recording where each original offset lands. phoneInputValue
 * runs the same path for a whole string, with the cursor at its end.
 */
package com.selnenix.vl.accountaccess

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal fun normalizePhoneEdit(previous: TextFieldValue, value: TextFieldValue) =
    if (value.text == previous.text) {
        value
    } else {
        // Capping at the old selection start keeps the change start at or before the cursor, even
        // when the typed character matches the one after it.
        val changeStart = previous.text.commonPrefixWith(value.text).length.coerceAtMost(
            previous.selection.min,
        )
        // The shared tail may not reach into the old selection or before the change start.
        val maximumRemovedLength = minOf(
            previous.text.length - previous.selection.max,
            value.text.length - changeStart,
        )
        // Length of the unchanged tail shared by the old and the new text
        var removedSuffixLength = 0
        while (
            removedSuffixLength < maximumRemovedLength &&
            previous.text[previous.text.lastIndex - removedSuffixLength] ==
            value.text[value.text.lastIndex - removedSuffixLength]
        ) {
            ++removedSuffixLength
        }

        val insertedText = value.text.substring(
            changeStart,
            value.text.length - removedSuffixLength,
        )
        val insertedDigits = insertedText.filter { it in '0'..'9' }
        // A pasted full number starting with 7, 8 or +7 carries a country code digit that is dropped
        val selectedCountryCodeDigitIndex =
            if (
                insertedDigits.length == 11 &&
                insertedDigits.first() in "78" ||
                insertedText.trimStart().startsWith("+7")
            ) {
                // This is the position in the new text of the first inserted digit; for "+7 912
                // 345 67 89" pasted at 0 it is 1, so the 7 is skipped and "9123456789" remains.
                insertedText.indexOfFirst { it in '0'..'9' } + changeStart
            } else {
                -1
            }
        // Entry i holds the number of kept digits before original offset i.
        val originalToDigitIndex = IntArray(value.text.length + 1)
        val digitsOnly = StringBuilder()
        var sourceIndex = 0
        for (character in value.text) {
            if (character in '0'..'9' && sourceIndex != selectedCountryCodeDigitIndex) {
                // Digits past the tenth are dropped, and their offsets map to the end.
                digitsOnly.takeIf { it.length < 10 }?.append(character)
            }
            originalToDigitIndex[++sourceIndex] = digitsOnly.length
        }
        val digitNormalizedValue = digitsOnly.toString()
        if (digitNormalizedValue == value.text) {
            value
        } else {
            fun TextRange.map() = TextRange(
                originalToDigitIndex[start],
                originalToDigitIndex[end],
            )

            value.copy(
                text = digitNormalizedValue,
                selection = value.selection.map(),
                composition = value.composition?.map()?.takeUnless(TextRange::collapsed),
            )
        }
    }

internal fun phoneInputValue(phone: String) = normalizePhoneEdit(
    previous = TextFieldValue(),
    value = TextFieldValue(phone, selection = TextRange(phone.length)),
)
