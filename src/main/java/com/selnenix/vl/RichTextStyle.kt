/*
 * Names three inline text styles: bold, italic and underline.
 */
package com.selnenix.vl

enum class RichTextStyle {
    BOLD,
    ITALIC,
    UNDERLINE
}
