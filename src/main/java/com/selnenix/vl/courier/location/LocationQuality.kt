/*
 * Quality levels set by evaluation and rendered in the status text.
 */
package com.selnenix.vl.courier.location

enum class LocationQuality {
    RELIABLE,
    UNCERTAIN,
    STALE,
    UNAVAILABLE,
}
