/*
 * Settings screens that a health item can ask openSettings to open.
 */
package com.selnenix.vl

enum class FoodPushHealthAction {
    APP_NOTIFICATIONS,
    FOOD_CHANNEL,
    BATTERY,
    FULL_SCREEN
}
