/*
 * Four pickup wait phases, whose ordinals follow the declared order Free, Soon, Paid, Elapsed.
 */
package com.selnenix.vl.courier

enum class PickupWaitPhase {
    Free,
    Soon,
    Paid,
    Elapsed
}
