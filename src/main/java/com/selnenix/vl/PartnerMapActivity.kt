/*
 * Shows a full-screen partner map: it reads a user id from the launching intent, fetches the
 * partner's online map on a background thread and, back on the UI thread, writes a summary line
 * into the status text and renders the HTML built by PartnerMapHtml in a WebView. Loading runs
 * once from onCreate and again on each resume when the id is positive.
 */
package com.selnenix.vl

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class PartnerMapActivity : AppCompatActivity() {

    private lateinit var mapWeb: WebView
    private lateinit var statusText: TextView
    private var userId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_map)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing extra gives 0 and a negative one is clamped to 0, so -3 becomes 0; onResume
        // then skips reloading.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0)
            .coerceAtLeast(0)

        mapWeb = findViewById(R.id.partnerMapWeb)
        statusText = findViewById(R.id.partnerMapStatus)

        findViewById<View>(R.id.partnerMapBack)
            .setOnClickListener { finish() }

        mapWeb.settings.javaScriptEnabled = true
        mapWeb.settings.domStorageEnabled = false
        mapWeb.webViewClient = WebViewClient()
        mapWeb.setBackgroundColor(Color.parseColor("#EAF1F8"))

        loadMap()
    }

    override fun onResume() {
        super.onResume()

        if (userId > 0) {
            loadMap()
        }
    }

    private fun loadMap() {
        statusText.text = getString(R.string.partner_loading)

        // The fetch runs off the main thread, and runCatching turns any thrown exception into a
        // failed Result so the worker thread does not crash; views are only touched inside
        // runOnUiThread.
        thread {
            val result = runCatching {
                CourierMobileApi.fetchPartnerOnlineMap(userId)
            }

            runOnUiThread {
                result
                    .onSuccess { map ->
                        statusText.text = getString(
                            R.string.partner_map_summary_format,
                            map.summary.couriersOnline,
                            map.summary.pointsWithCoordinates,
                            map.summary.activeRequests
                        )

                        // PartnerMapHtml.build gets false here, whereas the menu preview passes
                        // true; the page is loaded with a fixed base URL as its origin.
                        mapWeb.loadDataWithBaseURL(
                            "https://partner-app.example/",
                            PartnerMapHtml.build(map, false),
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }
                    .onFailure { error ->
                        statusText.text = error.message ?: getString(R.string.partner_load_error)
                    }
            }
        }
    }

    companion object {
        const val EXTRA_USER_ID = "partner_map_user_id"
    }
}
