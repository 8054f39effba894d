/*
 * Fields parsed from the update JSON, before comparison with the installed version code.
 */
package com.selnenix.vl

internal data class UpdateInfo(
    val latestVersionCode: Long,
    val latestVersionName: String,
    val apkUrl: String,
    val sha256: String,
    val changelog: String,
    val minSupportedVersionCode: Long
)
