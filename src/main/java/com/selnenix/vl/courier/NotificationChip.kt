/*
 * Lists the three chip kinds a NotificationSignal can carry: call, SMS or link.
 */
package com.selnenix.vl.courier

enum class NotificationChip {
    Call,
    Sms,
    Link,
}
