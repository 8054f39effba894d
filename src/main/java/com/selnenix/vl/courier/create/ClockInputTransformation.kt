/*
 * Shows raw digits as a clock value by putting a colon after the first two, so "1230" reads
 * "12:30" while the stored text stays "1230".
 */
package com.selnenix.vl.courier.create

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object ClockInputTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val formatted = if (digits.length <= 2) digits else digits.take(2) + ":" + digits.drop(2)
        val map = object : OffsetMapping {
            // Offsets past the second digit move one place right for the colon: original 3 in
            // "123" becomes 4 in "12:3".
            override fun originalToTransformed(offset: Int): Int =
                if (offset <= 2) offset else offset + 1

            // Moving back subtracts the colon, so transformed 3 maps to 2. The result is clamped
            // so it never passes the end of the raw digits.
            override fun transformedToOriginal(offset: Int): Int =
                (if (offset <= 2) offset else offset - 1).coerceAtMost(digits.length)
        }
        return TransformedText(AnnotatedString(formatted), map)
    }
}
