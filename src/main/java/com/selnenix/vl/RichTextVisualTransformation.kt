/*
 * Draws stored span styles over an input field's plain text without changing its characters, so
 * offsets map one to one.
 */
package com.selnenix.vl

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class RichTextVisualTransformation(
    private val styles: List<AnnotatedString.Range<SpanStyle>>
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Starts from the bare text, so any styles already on the input are dropped.
        val builder = AnnotatedString.Builder(text.text)
        styles.forEach { rangeStyle ->
            val start = rangeStyle.start.coerceIn(0, text.length)
            val end = rangeStyle.end.coerceIn(start, text.length)
            if (start < end) {
                builder.addStyle(rangeStyle.item, start, end)
            }
        }
        return TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
    }
}
