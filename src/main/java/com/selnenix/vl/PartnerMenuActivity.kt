/*
 * Serves as a partner's hub screen: it reads a user id from its intent, shows online courier,
 * point and active request counts plus a small map preview, and starts the other partner screens
 * with that id. Data comes from one background fetch of the partner online map, whose result
 * updates the three counters, the summary line, the status text and the preview WebView on the UI
 * thread. The preview swallows all touches and, like the map card, opens PartnerMapActivity. A
 * missing or non-positive id blocks loading and shows an access-denied message instead.
 */
package com.selnenix.vl

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class PartnerMenuActivity : AppCompatActivity() {
    private lateinit var summaryText: TextView
    private lateinit var statusText: TextView
    private lateinit var couriersCountText: TextView
    private lateinit var pointsCountText: TextView
    private lateinit var activeCountText: TextView
    private lateinit var mapWeb: WebView

    private lateinit var tasksButton: Button
    private lateinit var updatesButton: Button
    private lateinit var dividendsButton: Button
    private lateinit var deliveriesButton: Button
    private lateinit var plannedDeliveriesButton: Button
    private lateinit var pointsButton: Button
    private lateinit var couriersButton: Button
    private lateinit var financeButton: Button

    /**
     * Zero means no usable id; loadMap then refuses to fetch.
     */
    private var userId: Int = 0
    /**
     * Holds the last successfully fetched map and is replaced on each successful load.
     */
    private var currentMap: PartnerOnlineMapDto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_menu)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing or negative extra becomes 0, for example -7 gives 0, which makes loadMap show
        // access denied.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)

        mapWeb = findViewById(R.id.partnerMenuMapWeb)
        summaryText = findViewById(R.id.partnerMenuSummary)
        statusText = findViewById(R.id.partnerMenuStatus)
        couriersCountText = findViewById(R.id.partnerMenuCouriersCount)
        pointsCountText = findViewById(R.id.partnerMenuPointsCount)
        activeCountText = findViewById(R.id.partnerMenuActiveCount)

        deliveriesButton = findViewById(R.id.partnerMenuDeliveriesBtn)
        plannedDeliveriesButton = findViewById(R.id.partnerMenuPlannedDeliveriesBtn)
        pointsButton = findViewById(R.id.partnerMenuPointsBtn)
        couriersButton = findViewById(R.id.partnerMenuCouriersBtn)
        tasksButton = findViewById(R.id.partnerMenuTasksBtn)
        financeButton = findViewById(R.id.partnerMenuFinanceBtn)
        dividendsButton = findViewById(R.id.partnerMenuDividendsBtn)
        updatesButton = findViewById(R.id.partnerMenuUpdatesBtn)

        findViewById<View>(R.id.partnerMenuBack).setOnClickListener { finish() }
        findViewById<View>(R.id.partnerMenuMapCard).setOnClickListener { openFullMap() }

        // Each destination receives the same id, but under a different extra key.
        deliveriesButton.setOnClickListener {
            startActivity(Intent(this, PartnerDeliveriesActivity::class.java).putExtra("partner_deliveries_user_id", userId))
        }
        plannedDeliveriesButton.setOnClickListener {
            startActivity(Intent(this, PartnerPlannedDeliveriesActivity::class.java).putExtra("partner_planned_deliveries_user_id", userId))
        }

        pointsButton.setOnClickListener {
            startActivity(Intent(this, PartnerPointsActivity::class.java).putExtra("partner_points_user_id", userId))
        }

        couriersButton.setOnClickListener {
            startActivity(Intent(this, PartnerCouriersActivity::class.java).putExtra("partner_couriers_user_id", userId))
        }
        tasksButton.setOnClickListener {
            startActivity(Intent(this, PartnerTasksActivity::class.java).putExtra("partner_tasks_user_id", userId))
        }


        financeButton.setOnClickListener {
            startActivity(Intent(this, PartnerFinanceActivity::class.java).putExtra("partner_finance_user_id", userId))
        }
        dividendsButton.setOnClickListener {
            startActivity(Intent(this, PartnerDividendsActivity::class.java).putExtra("partner_dividends_user_id", userId))
        }
        updatesButton.setOnClickListener {
            startActivity(Intent(this, PartnerUpdatesActivity::class.java).putExtra("partner_updates_user_id", userId))
        }


        mapWeb.settings.javaScriptEnabled = true
        mapWeb.settings.domStorageEnabled = false
        mapWeb.webViewClient = WebViewClient()
        mapWeb.setBackgroundColor(Color.parseColor("#EAF1F8"))
        // The preview consumes all touches; a tap opens the full map.
        mapWeb.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Opening happens on release only, so one tap starts the full map once rather than
                // on every move event.
                openFullMap()
                true
            } else {
                // Returning true for down and move events too keeps them from reaching the
                // WebView, so the preview cannot be scrolled or zoomed.
                true
            }
        }

        loadMap()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the data is refreshed whenever the screen
        // comes back to the foreground.
        if (userId > 0) {
            loadMap()
        }
    }

    private fun loadMap() {
        // Guards against the clamped 0 id so no request is sent without a user.
        if (userId <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }

        statusText.text = getString(R.string.partner_loading)

        thread {
            // Any exception from the network call is captured into the Result rather than ending
            // the worker thread.
            val result = runCatching { CourierMobileApi.fetchPartnerOnlineMap(userId) }
            // Views may only be changed on the main thread, so both outcomes are applied through
            // runOnUiThread.
            runOnUiThread {
                result.onSuccess { map ->
                    currentMap = map

                    val summary = map.summary
                    couriersCountText.text = summary.couriersOnline.toString()
                    pointsCountText.text = summary.pointsWithCoordinates.toString()
                    activeCountText.text = summary.activeRequests.toString()
                    summaryText.text = getString(
                        R.string.partner_map_summary_format,
                        summary.couriersOnline,
                        summary.pointsWithCoordinates,
                        summary.activeRequests,
                    )
                    statusText.text = getString(R.string.partner_map_updated)

                    // The preview passes true to PartnerMapHtml.build, unlike the full map screen,
                    // which passes false.
                    mapWeb.loadDataWithBaseURL(
                        "https://partner-app.example/",
                        PartnerMapHtml.build(map, true),
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }.onFailure { e ->
                    statusText.text = e.message ?: getString(R.string.partner_load_error)
                    // Failure is reported twice: the status line shows the exception message when
                    // there is one, and a long toast always shows the generic load error.
                    Toast.makeText(this, getString(R.string.partner_load_error), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun openFullMap() {
        // The full map reads its id under its own EXTRA_USER_ID key, not this activity's key.
        startActivity(Intent(this, PartnerMapActivity::class.java).putExtra(PartnerMapActivity.EXTRA_USER_ID, userId))
    }

    companion object {
        const val EXTRA_USER_ID = "partner_menu_user_id"
    }
}
