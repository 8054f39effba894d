/*
 * Describes a required app update as parsed from a 426 response.
 */
package com.selnenix.vl

data class AppUpdateGateInfo(
    val message: String,
    val latestVersionName: String,
    val latestVersionCode: Long,
    val apkUrl: String?,
    val sha256: String?,
    val changelog: String,
)
