/*
 * Shows the stored digits in the form +7 (XXX) XXX-XX-XX. filter builds the display string and
 * records the display offset after each original offset, plus the display position of each digit.
 * The offset mapping reads the first table forward and maps back by counting the digits placed
 * before a display offset.
 */
package com.selnenix.vl.accountaccess

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object PhoneNumberVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalToTransformed = IntArray(text.length + 1)
        val digitOffsets = ArrayList<Int>()
        val display = StringBuilder().apply {
            append("+7 ")
            if (text.isNotEmpty()) {
                append('(')
            }
        }
        // Offset 0 maps past the prefix: 4 for "+7 (" or 3 when there is no text.
        originalToTransformed[0] = display.length
        text.forEachIndexed { index, digit ->
            when (index) {
                3 -> display.append(") ")
                6, 8 -> display.append('-')
            }
            digitOffsets += display.length
            display.append(digit)
            originalToTransformed[index + 1] = display.length
        }
        val result = display.toString()

        return TransformedText(
            AnnotatedString(result),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int) =
                    originalToTransformed[offset]

                // For "9123", the display is "+7 (912) 3" and offset 9 falls before the '3'; three
                // digits lie before it, so the result is 3.
                override fun transformedToOriginal(offset: Int) =
                    digitOffsets.count { it < offset }
            },
        )
    }
}
