/*
 * Five tones that FoodStatusChip takes to choose a chip's styling.
 */
package com.selnenix.vl.food_customer.shared

enum class FoodStatusTone {
    Positive,
    Negative,
    Accent,
    Neutral,
    Warning,
}
