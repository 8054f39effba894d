/*
 * Stands in for the R class that the uCrop library's resources would generate: the view ids of its
 * crop screen that the app looks up (UCropActivity gives its views these ids).
 */
package com.yalantis.ucrop

import android.view.View

object R {
    object id {
        val toolbar = View.generateViewId()
        val ucrop_photobox = View.generateViewId()
    }
}
