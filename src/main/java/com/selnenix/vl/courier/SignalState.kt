/*
 * Six signal states: success, progress, warning, error, idle and a separate Unknown.
 */
package com.selnenix.vl.courier

enum class SignalState {
    Success,
    Progress,
    Warning,
    Error,
    Idle,
    Unknown
}
