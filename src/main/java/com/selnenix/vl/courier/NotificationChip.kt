package com.selnenix.vl.courier

/**
 * Adding a chip breaks compilation of every exhaustive when over this enum.
 */
internal enum class NotificationChip {
    Call,
    Sms,
    Link,
}
