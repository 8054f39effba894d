/*
 * Receives calls from page JavaScript through @JavascriptInterface methods and forwards them to
 * the two constructor callbacks. select expects a JSON array of integers such as "[3,7]" and
 * passes [3, 7] on.
 */
package com.selnenix.vl.courier.components

import android.webkit.JavascriptInterface
import org.json.JSONArray

private class ZoneMapBridge(
    private val select: (List<Int>) -> Unit,
    private val onDiagnostic: (String) -> Unit,
) {
    @JavascriptInterface
    fun select(ids: String) {
        // If the text is not valid JSON or any element is not an integer, the callback still runs,
        // with an empty list.
        val parsed = runCatching {
            JSONArray(ids).let { array ->
                buildList {
                    repeat(array.length()) { index ->
                        add(array.getInt(index))
                    }
                }
            }
        }.getOrDefault(emptyList())
        select(parsed)
    }

    @JavascriptInterface
    fun diagnostic(value: String) {
        onDiagnostic(value)
    }
}
