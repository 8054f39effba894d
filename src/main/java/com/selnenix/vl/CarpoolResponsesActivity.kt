/*
 * Shows the signed-in user's carpool ride responses in two tabs, incoming and outgoing, and lets
 * them accept, reject, complete, cancel or rate a response depending on its status. A tab
 * selection or onResume calls loadResponses, which fetches on a background thread and applies the
 * result on the UI thread only if the same tab is still selected; it then records that tab in
 * shownTab. The adapter reads shownTab through a lambda to choose each row's buttons. Button taps
 * return to handlePrimaryAction or handleSecondaryAction, which pick the CarpoolApi call from
 * shownTab and the status, then reload through executeAction. Without a profile id above zero the
 * screen closes at once.
 */
package com.selnenix.vl

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolErrorMessage
import com.selnenix.vl.carpool.CarpoolResponseDto
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class CarpoolResponsesActivity : AppCompatActivity() {
    private lateinit var tabs: TabLayout
    private lateinit var counters: TextView
    private lateinit var emptyView: TextView
    private lateinit var list: RecyclerView
    private lateinit var adapter: ResponsesAdapter
    private val authRepository: AuthRepository by lazy { AuthRepositoryImpl(applicationContext) }
    /**
     * Departure times are shown in this zone whatever the device's own zone is.
     */
    private val moscowZone: ZoneId = ZoneId.of("Europe/Moscow")
    /**
     * Day, month, hours and minutes only, with no year, so a departure at 09:30 on the 5th of
     * March prints as "05.03 09:30".
     */
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")
    /**
     * Set once in onCreate and passed to every API call as the acting user; it stays 0 only on the
     * path where the activity finishes.
     */
    private var currentUserId: Long = 0L
    /**
     * Tab the user last selected, written only by the tab listener and read when a load starts and
     * when its result arrives.
     */
    private var activeTab = TAB_INCOMING
    /**
     * Tab whose data the adapter currently holds. It lags activeTab while a load for a newly
     * selected tab is still running, so the row buttons and action handlers use this one to match
     * the rows on screen.
     */
    private var shownTab = TAB_INCOMING

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_carpool_responses)
        WindowInsetsHelper.applyToContentRoot(this)

        // takeIf turns a zero or negative id into null, so a missing profile and a bad id both end
        // up as 0.
        currentUserId = authRepository.getCurrentProfile()?.id?.takeIf { it > 0 } ?: 0L
        if (currentUserId <= 0L) {
            Toast.makeText(this, getString(R.string.carpool_auth_required), Toast.LENGTH_SHORT).show()
            finish()
            // Returning here keeps the view lookups below from running, so the lateinit views are
            // never assigned on this path.
            return
        }

        findViewById<View>(R.id.carpoolResponsesBack).setOnClickListener { finish() }
        tabs = findViewById(R.id.carpoolResponsesTabs)
        counters = findViewById(R.id.carpoolResponsesCounters)
        emptyView = findViewById(R.id.carpoolResponsesEmpty)
        list = findViewById(R.id.carpoolResponsesList)
        // isIncomingTab is a lambda rather than a Boolean, so each bind reads shownTab as it is at
        // bind time.
        adapter = ResponsesAdapter(
            onPrimary = ::handlePrimaryAction,
            onSecondary = ::handleSecondaryAction,
            currentUserId = currentUserId,
            isIncomingTab = { shownTab == TAB_INCOMING }
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        list.overScrollMode = View.OVER_SCROLL_NEVER

        tabs.addTab(tabs.newTab().setText(getString(R.string.carpool_responses_incoming)))
        tabs.addTab(tabs.newTab().setText(getString(R.string.carpool_responses_outgoing)))
        // Selecting a tab stores its position and reloads. Reselecting the current tab does
        // nothing, so it does not refresh the list.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                activeTab = tab.position
                loadResponses()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // TabLayout selects the first tab added before this listener exists, so this select()
        // counts as a reselect and starts no load; the first load comes from onResume.
        tabs.getTabAt(0)?.select()
    }

    override fun onResume() {
        super.onResume()
        // Also refreshes the list each time the user comes back to this screen.
        loadResponses()
    }

    private fun loadResponses() {
        // The cookie and the tab are read on the UI thread before the worker starts, so the
        // request uses the values from the moment of the call.
        val session = authRepository.resolveWebSessionCookie()
        val tab = activeTab
        // Each load gets its own thread, so loads can overlap. Results for a tab that is no longer
        // active are dropped, but two loads for the same tab both apply, and the one that finishes
        // last wins.
        Thread {
            val payload = runCatching {
                // The tab is captured when the load starts, and results are applied only while
                // that tab is still selected.
                if (tab == TAB_INCOMING) {
                    CarpoolApi.fetchIncomingResponses(sessionCookie = session, userId = currentUserId)
                } else {
                    CarpoolApi.fetchOutgoingResponses(sessionCookie = session, userId = currentUserId)
                }
            }
            runOnUiThread {
                // Example: the user opens Outgoing before an Incoming fetch returns, so tab is 0
                // and activeTab is 1, and the Incoming result is discarded without touching the
                // views.
                if (tab != activeTab) return@runOnUiThread
                shownTab = tab
                payload.onSuccess { response ->
                    adapter.submit(response.items)
                    // The empty label is driven only by the item count; the counters come
                    // separately from the response.
                    emptyView.visibility = if (response.items.isEmpty()) View.VISIBLE else View.GONE
                    val c = response.counters
                    counters.text = getString(
                        R.string.carpool_responses_counters,
                        c.total,
                        c.pending,
                        c.accepted,
                        c.completed
                    )
                }.onFailure { error ->
                    adapter.submit(emptyList())
                    emptyView.visibility = View.VISIBLE
                    counters.text = getString(R.string.carpool_responses_counters, 0, 0, 0, 0)
                    Toast.makeText(
                        this,
                        CarpoolErrorMessage.toUserMessage(
                            error,
                            getString(R.string.carpool_responses_load_error),
                            getString(R.string.carpool_auth_required)
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }.start()
    }

    /**
     * Chooses the call the same way bind chooses the button label. Incoming pending accepts,
     * incoming accepted completes, outgoing pending cancels, and completed on either tab opens the
     * rating dialog. Any other status does nothing. This method does not check alreadyReviewed;
     * only the adapter does, by hiding the button.
     */
    private fun handlePrimaryAction(item: CarpoolResponseDto) {
        val session = authRepository.resolveWebSessionCookie()
        // Statuses are trimmed and lowercased here and in bind, so " Pending" and "pending" take
        // the same branch.
        val status = item.status.trim().lowercase()
        val incoming = shownTab == TAB_INCOMING
        if (incoming && status == "pending") {
            executeAction {
                CarpoolApi.decideRideResponse(session, item.id, "accept", currentUserId)
            }
            return
        }
        if (incoming && status == "accepted") {
            executeAction {
                CarpoolApi.completeRideResponse(session, item.id, currentUserId)
            }
            return
        }
        if (!incoming && status == "pending") {
            executeAction {
                CarpoolApi.cancelRideResponse(session, item.id, currentUserId)
            }
            return
        }
        if (status == "completed") {
            showRatingDialog(item.id)
        }
    }

    /**
     * The secondary button is bound only for incoming pending rows, so for every other row this
     * method does nothing.
     */
    private fun handleSecondaryAction(item: CarpoolResponseDto) {
        val session = authRepository.resolveWebSessionCookie()
        val status = item.status.trim().lowercase()
        if (shownTab == TAB_INCOMING && status == "pending") {
            executeAction {
                CarpoolApi.decideRideResponse(session, item.id, "reject", currentUserId)
            }
        }
    }

    /**
     * Runs a network action off the UI thread. On success it reloads whichever tab is active at
     * that moment, so the row shows its new status and buttons. On failure it shows a toast and
     * leaves the list as it is.
     */
    private fun executeAction(action: () -> Unit) {
        Thread {
            runCatching { action() }
                .onSuccess {
                    runOnUiThread { loadResponses() }
                }
                .onFailure { error ->
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            CarpoolErrorMessage.toUserMessage(
                                error,
                                getString(R.string.carpool_responses_action_error),
                                getString(R.string.carpool_auth_required)
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
        }.start()
    }

    private fun showRatingDialog(responseId: Long) {
        // The labels are fixed strings rather than resources, so they do not follow the app's
        // locale.
        val options = arrayOf("5 - Отлично", "4 - Хорошо", "3 - Нормально", "2 - Плохо", "1 - Очень плохо")
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.carpool_responses_rate_title))
            .setItems(options) { _, which ->
                // Options are listed from the highest rating down
                val rating = 5 - which
                // Read when an option is tapped, not when the dialog opens.
                val session = authRepository.resolveWebSessionCookie()
                executeAction {
                    CarpoolApi.createRideReview(
                        sessionCookie = session,
                        responseId = responseId,
                        rating = rating,
                        comment = null,
                        userId = currentUserId
                    )
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Tries a timestamp with an offset first and converts it to Moscow time. Next it tries one
     * without an offset, which is taken as already being Moscow local time. Text that neither
     * parser accepts is shown trimmed and otherwise unchanged, and blank input shows "-".
     */
    private fun formatTime(raw: String): String {
        val clean = raw.trim()
        if (clean.isBlank()) return "-"
        return runCatching {
            OffsetDateTime.parse(clean).atZoneSameInstant(moscowZone).format(dateTimeFormatter)
        }.recoverCatching {
            LocalDateTime.parse(clean).atZone(moscowZone).format(dateTimeFormatter)
        }.getOrDefault(clean)
    }

    /**
     * Inner class, so bind can call the activity's getString and formatTime directly.
     */
    private inner class ResponsesAdapter(
        private val onPrimary: (CarpoolResponseDto) -> Unit,
        private val onSecondary: (CarpoolResponseDto) -> Unit,
        private val currentUserId: Long,
        private val isIncomingTab: () -> Boolean
    ) : RecyclerView.Adapter<ResponsesAdapter.ResponseHolder>() {
        private val items = mutableListOf<CarpoolResponseDto>()

        /**
         * Replaces the whole list and rebinds every row, which also picks up a new shownTab value
         * for the buttons.
         */
        fun submit(newItems: List<CarpoolResponseDto>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResponseHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_carpool_response, parent, false)
            return ResponseHolder(view)
        }

        override fun onBindViewHolder(holder: ResponseHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class ResponseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val route: TextView = itemView.findViewById(R.id.responseItemRoute)
            private val meta: TextView = itemView.findViewById(R.id.responseItemMeta)
            private val counterparty: TextView = itemView.findViewById(R.id.responseItemCounterparty)
            private val statusView: TextView = itemView.findViewById(R.id.responseItemStatus)
            private val message: TextView = itemView.findViewById(R.id.responseItemMessage)
            private val actions: View = itemView.findViewById(R.id.responseItemActions)
            private val primaryBtn: Button = itemView.findViewById(R.id.responseItemPrimaryBtn)
            private val secondaryBtn: Button = itemView.findViewById(R.id.responseItemSecondaryBtn)

            fun bind(item: CarpoolResponseDto) {
                val incoming = isIncomingTab()
                val status = item.status.trim().lowercase()
                // Sets the row's title to the departure city, an arrow and the destination city,
                // built from the ride fields.
                route.text = "${item.ride.fromCity} → ${item.ride.toCity}"
                meta.text = formatTime(item.ride.departAt)
                // Incoming rows name the passenger and outgoing rows name the driver; a null name
                // shows as "-".
                counterparty.text = if (incoming) {
                    getString(R.string.carpool_responses_passenger_label, item.passenger.name ?: "-")
                } else {
                    getString(R.string.carpool_responses_driver_label, item.ride.driverName ?: "-")
                }
                statusView.text = statusLabel(status)
                // Each known status gets its own text color, and any other status uses the
                // fallback color.
                statusView.setTextColor(
                    when (status) {
                        "pending" -> Color.parseColor("#9A6700")
                        "accepted" -> Color.parseColor("#1D4ED8")
                        "completed" -> Color.parseColor("#166534")
                        "rejected", "cancelled" -> Color.parseColor("#B91C1C")
                        else -> Color.parseColor("#334155")
                    }
                )
                // The message row collapses when the text is null, empty or only whitespace.
                val own = item.message.orEmpty().trim()
                if (own.isBlank()) {
                    message.visibility = View.GONE
                } else {
                    message.visibility = View.VISIBLE
                    message.text = own
                }

                // Only a review written by the current user hides the rate button; reviews by
                // others do not.
                val alreadyReviewed = item.reviews.any { review -> review.authorId == currentUserId }
                // Holders are recycled, so visibility and listeners are reset first; otherwise a
                // row could keep the buttons and click targets of the item it showed before.
                actions.visibility = View.GONE
                secondaryBtn.visibility = View.GONE
                primaryBtn.setOnClickListener(null)
                secondaryBtn.setOnClickListener(null)

                // The first matching branch wins. Rejected and cancelled rows, outgoing accepted
                // rows, completed rows already reviewed by the user, and unknown statuses match no
                // branch and keep the action area hidden.
                when {
                    incoming && status == "pending" -> {
                        actions.visibility = View.VISIBLE
                        primaryBtn.text = getString(R.string.carpool_responses_accept)
                        secondaryBtn.visibility = View.VISIBLE
                        secondaryBtn.text = getString(R.string.carpool_responses_reject)
                        primaryBtn.setOnClickListener { onPrimary(item) }
                        secondaryBtn.setOnClickListener { onSecondary(item) }
                    }
                    incoming && status == "accepted" -> {
                        actions.visibility = View.VISIBLE
                        primaryBtn.text = getString(R.string.carpool_responses_complete)
                        primaryBtn.setOnClickListener { onPrimary(item) }
                    }
                    !incoming && status == "pending" -> {
                        actions.visibility = View.VISIBLE
                        primaryBtn.text = getString(R.string.carpool_responses_cancel)
                        primaryBtn.setOnClickListener { onPrimary(item) }
                    }
                    status == "completed" && !alreadyReviewed -> {
                        actions.visibility = View.VISIBLE
                        primaryBtn.text = getString(R.string.carpool_responses_rate)
                        primaryBtn.setOnClickListener { onPrimary(item) }
                    }
                }
            }

            /**
             * An unknown status is shown as its trimmed, lowercased raw text instead of a
             * translated label.
             */
            private fun statusLabel(status: String): String {
                return when (status) {
                    "pending" -> getString(R.string.carpool_response_pending)
                    "accepted" -> getString(R.string.carpool_response_accepted)
                    "rejected" -> getString(R.string.carpool_response_rejected)
                    "cancelled" -> getString(R.string.carpool_response_cancelled_state)
                    "completed" -> getString(R.string.carpool_responses_status_completed)
                    else -> status
                }
            }
        }
    }

    /**
     * These values equal the tab positions because the tabs are added in this order. The code
     * compares only with TAB_INCOMING, so any other position is treated as outgoing.
     */
    companion object {
        private const val TAB_INCOMING = 0
        private const val TAB_OUTGOING = 1
    }
}
