/*
 * Effect cleanup that reapplies a saved orientation, doing nothing when the value or the activity
 * is null.
 */
package com.selnenix.vl

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class FullscreenOrientationRestore(
    private val orientation: Int?,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        orientation?.let { activity?.requestedOrientation = it }
    }
}
