/*
 * Mutable holder pairing a picker WebView with the HTML last loaded into it.
 */
package com.selnenix.vl.addresspicker.components

import android.webkit.WebView

internal class PickerWebHolder {
    var webView: WebView? = null
    var loadedHtml: String? = null
}
