/*
 * Sorts payment status into four tones: paid, pending, problem or action.
 */
package com.selnenix.vl.courier

enum class PaymentTone {
    Paid,
    Pending,
    Problem,
    Action,
}
