/*
 * Extends the uCrop crop screen so its toolbar and a custom apply button sit clear of the system
 * bars. After the parent builds its views, the toolbar's top padding is raised by the status bar
 * height. A full-width button is then pinned to the bottom of the photo box; it calls
 * cropAndSaveImage and its bottom margin is raised by the navigation bar height. None of this
 * happens when the toolbar view is not found.
 */
package com.selnenix.vl

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.yalantis.ucrop.UCropActivity

class CommunityCropActivity : UCropActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        val toolbar = findViewById<View?>(com.yalantis.ucrop.R.id.toolbar)
        if (toolbar != null) {
            // Captured once, so every insets pass adds the status bar height to the original
            // padding instead of piling up.
            val initialTopPadding = toolbar.paddingTop
            ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
                val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                view.setPadding(
                    view.paddingLeft,
                    initialTopPadding + statusBars.top,
                    view.paddingRight,
                    view.paddingBottom
                )
                // Insets are passed on unconsumed, so other views still receive them.
                insets
            }
            ViewCompat.requestApplyInsets(toolbar)

            // Without the photo box the button is skipped, but the toolbar padding still applies.
            val photoBox = findViewById<RelativeLayout?>(com.yalantis.ucrop.R.id.ucrop_photobox) ?: return
            val doneButton = Button(this).apply {
                text = getString(R.string.community_crop_apply)
                setTextColor(Color.WHITE)
                background = getDrawable(R.drawable.bg_primary_button)
                isAllCaps = false
                setOnClickListener { cropAndSaveImage() }
            }
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                marginStart = dp(16)
                marginEnd = dp(16)
                bottomMargin = dp(16)
            }
            doneButton.gravity = Gravity.CENTER
            photoBox.addView(doneButton, params)
            ViewCompat.setOnApplyWindowInsetsListener(doneButton) { view, insets ->
                val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val lp = view.layoutParams as RelativeLayout.LayoutParams
                // Rebuilt from dp(16) on each pass: at density 2.0 that is 32 px, plus a 48 px
                // navigation bar gives 80 px.
                lp.bottomMargin = dp(16) + navigationBars.bottom
                view.layoutParams = lp
                insets
            }
            ViewCompat.requestApplyInsets(doneButton)
        }
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero: 16 at density 2.625 gives 42.
        return (value * resources.displayMetrics.density).toInt()
    }
}
