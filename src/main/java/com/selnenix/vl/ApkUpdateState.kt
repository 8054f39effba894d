/*
 * Lists the stages an APK update moves through, with download progress and network wait on
 * Downloading and a message on Error.
 */
package com.selnenix.vl

/**
 * Состояние обновления APK.
 */
sealed interface ApkUpdateState {
    data object Idle : ApkUpdateState
    data class Downloading(val progressPercent: Int?, val waitingForNetwork: Boolean) : ApkUpdateState
    data object Verifying : ApkUpdateState
    data object Ready : ApkUpdateState
    data object Installing : ApkUpdateState
    data class Error(val message: String) : ApkUpdateState
}
