/*
 * Outcome of one update check; apkUrl and sha256 are null unless an update is available.
 */
package com.selnenix.vl

internal data class UpdateCheckResult(
    val available: Boolean,
    val force: Boolean,
    val latestVersionName: String,
    val changelog: String,
    val latestVersionCode: Long,
    val apkUrl: String?,
    val sha256: String?
)
