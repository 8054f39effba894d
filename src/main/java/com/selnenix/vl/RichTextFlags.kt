/*
 * Private to this file: three style switches, all off by default.
 */
package com.selnenix.vl

private data class RichTextFlags(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false
)
