/*
 * A screen that hands a courier's order over to a colleague. onCreate reads the user, request and
 * penalty extras, builds the header, hint text, progress bar and scrollable list in code, and then
 * calls loadCandidates. loadCandidates fetches candidates on a background thread and, back on the
 * UI thread, either renders one button per candidate or shows an error. Tapping a button runs
 * submitTransfer, which posts the transfer and, on success, opens CourierJobActivity and closes
 * this screen. The isSubmitting flag, read and written only on the main thread, blocks a second
 * tap while a transfer request is running.
 */
package com.selnenix.vl

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/** Передать заказ коллеге. */
class CourierTransferActivity : AppCompatActivity() {

    private var userId = 0
    private var requestId = 0
    /**
     * Starts as the clamped intent value and is replaced by the server's value once candidates
     * load.
     */
    private var xpPenalty = 0
    private lateinit var messageText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var listContainer: LinearLayout
    private var isSubmitting = false

    /**
     * Extra keys that callers use to start this screen.
     */
    companion object {
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_REQUEST_ID = "request_id"
        const val EXTRA_XP_PENALTY = "xp_penalty"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The raw extra, or 0 when it is absent, goes through CourierFlowSupport.resolveUserId
        // before any network call uses it.
        userId = CourierFlowSupport.resolveUserId(
            this,
            intent.getIntExtra(EXTRA_USER_ID, 0)
        )
        // Negative ids become 0, so for example -5 becomes 0.
        requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0).coerceAtLeast(0)
        // The penalty is held to 0..100, so 150 becomes 100 and -3 becomes 0, until the server
        // sends its own value.
        xpPenalty = intent.getIntExtra(EXTRA_XP_PENALTY, 0).coerceIn(0, 100)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_community_feed_gradient)
        }
        setContentView(root)
        WindowInsetsHelper.applyToContentRoot(this)

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_community_feed_header_gradient)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                addView(
                    TextView(this@CourierTransferActivity).apply {
                        text = "<"
                        textSize = 28f
                        gravity = android.view.Gravity.CENTER
                        setTextColor(Color.WHITE)
                        // The back arrow only finishes the screen and sets no result.
                        setOnClickListener { finish() }
                    },
                    LinearLayout.LayoutParams(dp(40), dp(40))
                )
                addView(
                    TextView(this@CourierTransferActivity).apply {
                        text = getString(R.string.courier_transfer_title)
                        textSize = 21f
                        setTextColor(Color.WHITE)
                        setTypeface(typeface, Typeface.BOLD)
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
            }
        )

        messageText = TextView(this).apply {
            setPadding(dp(16), dp(12), dp(16), dp(8))
            setTextColor(0xFF475467.toInt())
            textSize = 14f
            text = getString(R.string.courier_transfer_hint, xpPenalty)
        }
        root.addView(messageText)

        progressBar = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(
            progressBar,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }
        )

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            listContainer = LinearLayout(this@CourierTransferActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(8), dp(16), dp(24))
            }
            addView(listContainer)
        }
        // A height of 0 with weight 1 lets the list take whatever space the header, hint and
        // progress bar leave.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        loadCandidates()
    }

    private fun loadCandidates() {
        progressBar.visibility = View.VISIBLE
        // Old rows are cleared before the fetch, so a reload does not add a second copy of the
        // list.
        listContainer.removeAllViews()
        thread {
            // runCatching turns any exception from the network call into a failed Result, so the
            // worker thread does not crash. The result is passed to runOnUiThread because views
            // may only be touched there.
            val result = runCatching { CourierMobileApi.fetchTransferCandidates(userId, requestId) }
            runOnUiThread {
                progressBar.visibility = View.GONE
                result.onSuccess { data ->
                    xpPenalty = data.transferXpPenalty
                    messageText.setTextColor(0xFF475467.toInt())
                    messageText.text = getString(R.string.courier_transfer_hint, xpPenalty)
                    renderCandidates(data.items)
                }.onFailure { err ->
                    messageText.setTextColor(0xFFB42318.toInt())
                    messageText.text = CourierErrorUi.message(this, err)
                }
            }
        }
    }

    private fun renderCandidates(items: List<CourierTransferCandidateDto>) {
        // An empty list gets a single message row instead of buttons.
        if (items.isEmpty()) {
            listContainer.addView(
                TextView(this).apply {
                    text = getString(R.string.courier_transfer_empty)
                    setTextColor(0xFF475467.toInt())
                    textSize = 15f
                }
            )
            return
        }
        for (candidate in items) {
            listContainer.addView(
                Button(this).apply {
                    isAllCaps = false
                    // Button text has two lines: the name, then the meta string filled with
                    // experience points and the active request count.
                    text = "${candidate.name}\n" + getString(
                        R.string.courier_transfer_candidate_meta,
                        candidate.experiencePoints,
                        candidate.activeRequestsCount
                    )
                    setBackgroundResource(R.drawable.bg_community_create_surface)
                    setTextColor(0xFF1F2937.toInt())
                    // Each listener captures its own candidate, so a tap transfers to that person.
                    setOnClickListener { submitTransfer(candidate) }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10) }
            )
        }
    }

    private fun submitTransfer(candidate: CourierTransferCandidateDto) {
        // A tap while a transfer is still running is ignored.
        if (isSubmitting) return
        isSubmitting = true
        progressBar.visibility = View.VISIBLE
        thread {
            // The candidate's userId is sent as the receiving courier.
            val result = runCatching { CourierMobileApi.transferJob(userId, requestId, candidate.userId) }
            runOnUiThread {
                // The flag is cleared before checking the result, so after a failure the user can
                // pick someone again.
                isSubmitting = false
                progressBar.visibility = View.GONE
                result.onSuccess {
                    Toast.makeText(this, getString(R.string.courier_transfer_sent), Toast.LENGTH_LONG).show()
                    // The job screen receives the same user and request ids, but under its own
                    // extra keys rather than this screen's.
                    startActivity(
                        Intent(this, CourierJobActivity::class.java).apply {
                            putExtra("courier_user_id", userId)
                            putExtra("courier_request_id", requestId)
                        }
                    )
                    // Finishing removes this screen from the back stack after the transfer
                    // succeeds.
                    finish()
                }.onFailure { err ->
                    Toast.makeText(this, CourierErrorUi.message(this, err), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Converts dp to pixels and truncates, so 10 at density 1.5 gives 15 and 12 at density 2.75
     * gives 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
