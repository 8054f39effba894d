/*
 * Lists four job stages, visible only inside this module, in the order Pickup, AtPickup, Delivery,
 * Done.
 */
package com.selnenix.vl.courier

internal enum class JobStage {
    Pickup,
    AtPickup,
    Delivery,
    Done,
}
