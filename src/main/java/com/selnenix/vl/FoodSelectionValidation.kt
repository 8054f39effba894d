/*
 * Outcome of validating a selection, with errors keyed by Int group and an optional general
 * message.
 */
package com.selnenix.vl

data class FoodSelectionValidation(
    val isValid: Boolean,
    val errorsByGroup: Map<Int, String> = emptyMap(),
    val generalError: String? = null
)
