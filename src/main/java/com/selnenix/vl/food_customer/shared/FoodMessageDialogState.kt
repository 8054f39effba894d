/*
 * Describes a message dialog with a required title, message and positive label, while the negative
 * button and both callbacks are optional.
 */
package com.selnenix.vl.food_customer.shared

data class FoodMessageDialogState(
    val title: String,
    val message: String,
    val positiveLabel: String,
    val negativeLabel: String? = null,
    val cancelable: Boolean = true,
    val onPositive: (() -> Unit)? = null,
    val onNegative: (() -> Unit)? = null,
)
