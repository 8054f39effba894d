/*
 * Pads a view by the system-bar insets, and optionally the keyboard, on top of the padding it had
 * when the listener was installed. applyToContentRoot passes the first child of the activity's
 * content frame to applyToView.
 */
package com.selnenix.vl

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Edge-to-edge: применяем системные инсеты к корню контента. */
object WindowInsetsHelper {

    fun applyToContentRoot(activity: Activity, includeIme: Boolean = false) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val root = content.getChildAt(0) ?: return
        applyToView(root, includeIme)
    }

    fun applyToView(view: View, includeIme: Boolean = false) {
        // Padding is captured once, so repeated inset dispatches don't add up.
        val basePadLeft = view.paddingLeft
        val basePadTop = view.paddingTop
        val basePadRight = view.paddingRight
        val basePadBottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // With includeIme, bars 48 and keyboard 300 give 300.
            val bottom = if (includeIme) maxOf(bars.bottom, ime.bottom) else bars.bottom
            v.setPadding(
                basePadLeft + bars.left,
                basePadTop + bars.top,
                basePadRight + bars.right,
                basePadBottom + bottom,
            )
            // Insets are returned unconsumed, so children still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
