/*
 * Severity of a check; the snapshot's overall level is the most severe level present.
 */
package com.selnenix.vl

enum class FoodPushHealthLevel {
    READY,
    WARNING,
    BLOCKED
}
