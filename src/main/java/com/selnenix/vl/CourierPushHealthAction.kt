/*
 * Settings screens the health report can ask openSettings to open.
 */
package com.selnenix.vl

enum class CourierPushHealthAction {
    APP_NOTIFICATIONS,
    OFFER_CHANNEL,
    BATTERY,
    FULL_SCREEN
}
