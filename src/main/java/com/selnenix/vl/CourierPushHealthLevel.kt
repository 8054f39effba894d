/*
 * Check levels from best to worst; snapshot reports the worst one present.
 */
package com.selnenix.vl

enum class CourierPushHealthLevel {
    READY,
    WARNING,
    BLOCKED
}
