package com.selnenix.vl.courier

/**
 * Four tones; an exhaustive when must handle each one without else.
 */
internal enum class PaymentTone {
    Paid,
    Pending,
    Problem,
    Action,
}
