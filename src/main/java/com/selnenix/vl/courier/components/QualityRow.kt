/*
 * One pass or fail check, pairing a shown label with its result.
 */
package com.selnenix.vl.courier.components

private data class QualityRow(
    val label: String,
    val passed: Boolean,
)
