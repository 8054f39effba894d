/*
 * Connects the map WebView to the tile cache and to the load state kept in MapWebHolder.
 */
package com.selnenix.vl.food_seller.deliveries.components

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selnenix.vl.PartnerMapTileCache

internal class DeliveryTrackWebViewClient(
    private val context: Context,
    private val holder: MapWebHolder,
) : WebViewClient() {
    /**
     * When interceptOrNull returns null, the WebView loads the request itself as usual.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? = PartnerMapTileCache.interceptOrNull(context, request)

    /**
     * Sets ready, then replays lastPayload, which may have arrived while the page was loading.
     */
    override fun onPageFinished(view: WebView, url: String) {
        holder.ready = true
        holder.lastPayload?.let { pushPayload(holder, it) }
    }
}
