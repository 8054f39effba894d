/*
 * Holds the mutable state that the map composable, pushPayload and the WebView client share.
 */
package com.selnenix.vl.food_seller.deliveries.components

import android.webkit.WebView

internal class MapWebHolder {
    var webView: WebView? = null
    var ready: Boolean = false
    var pushed: String? = null
    var lastPayload: String? = null
}
