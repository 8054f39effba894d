/*
 * Converts light markup into styled Compose text in one left-to-right scan that keeps bold, italic
 * and underline flags. Markers only change the flags and are dropped from the output, and each
 * other character is appended with a style built from the current flags.
 */
package com.selnenix.vl

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/** Разбирает разметку: **жирный**, _курсив_, <u>подчёркнутый</u>. */
fun parseCommunityRichText(raw: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    var bold = false
    var italic = false
    var underline = false
    while (i < raw.length) {
        when {
            // This is checked before the single underscore, so "**" is never read as two italic
            // markers; an unclosed marker keeps bold on to the end of the text.
            raw.startsWith("**", i) -> {
                bold = !bold
                i += 2
            }
            // The underline tags set and clear the flag rather than toggle it, so several opening
            // tags still need only one closing tag.
            raw.startsWith("<u>", i, ignoreCase = true) -> {
                underline = true
                i += 3
            }
            raw.startsWith("</u>", i, ignoreCase = true) -> {
                underline = false
                i += 4
            }
            raw[i] == '_' -> {
                italic = !italic
                i++
            }
            else -> {
                // Each character gets its own span, e.g. "a **b**" yields plain "a " and a bold
                // "b".
                withStyle(
                    SpanStyle(
                        fontWeight = if (bold) FontWeight.Bold else null,
                        fontStyle = if (italic) FontStyle.Italic else null,
                        textDecoration = if (underline) TextDecoration.Underline else null
                    )
                ) {
                    append(raw[i])
                }
                i++
            }
        }
    }
}
