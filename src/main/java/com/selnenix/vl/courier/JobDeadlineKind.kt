/*
 * Tells whether a JobDeadline applies to the pickup or to the delivery.
 */
package com.selnenix.vl.courier

enum class JobDeadlineKind {
    Pickup,
    Delivery,
}
