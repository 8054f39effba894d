/*
 * Shows the signed-in user's own carpool rides and requests in one list, with two tabs that swap
 * between two adapters. onCreate needs a positive user id and otherwise closes the screen with a
 * toast. Selecting a tab stores its position, swaps the adapter and calls loadData, which onResume
 * also calls. loadData fetches on a background thread for whichever tab was active when it
 * started, then on the UI thread fills that tab's adapter and changes the empty view only if that
 * tab is still active. Both adapters inflate the same row layout and use the activity's time,
 * status-label and colour helpers.
 */
package com.selnenix.vl

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolRequestDto
import com.selnenix.vl.carpool.CarpoolRideDto
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class CarpoolMyItemsActivity : AppCompatActivity() {
    /**
     * These values must match the order in which the tabs are added, because onTabSelected stores
     * tab.position directly as activeTab.
     */
    companion object {
        private const val TAB_RIDES = 0
        private const val TAB_REQUESTS = 1
    }

    private val authRepository: AuthRepository by lazy { AuthRepositoryImpl(applicationContext) }
    /**
     * Zero means no user; onCreate finishes the activity before any view or adapter is set up in
     * that case.
     */
    private var currentUserId: Long = 0L
    /**
     * Read when loadData's thread starts and again inside its UI callbacks, so a reply can be
     * matched against a tab switch made during the request.
     */
    private var activeTab: Int = TAB_RIDES

    private lateinit var tabs: TabLayout
    private lateinit var list: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var rideAdapter: MyRideAdapter
    private lateinit var requestAdapter: MyRequestAdapter

    /**
     * Times are always shown in this fixed zone, not the device's zone.
     */
    private val moscowZone: ZoneId = ZoneId.of("Europe/Moscow")
    /**
     * Day and month without a year, for example "05.03 14:30".
     */
    private val rideFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_carpool_my_items)
        WindowInsetsHelper.applyToContentRoot(this)

        // takeIf turns zero or negative ids into null, so a missing profile and a non-positive id
        // both end in 0 and close the screen.
        currentUserId = authRepository.getCurrentProfile()?.id?.takeIf { it > 0L } ?: 0L
        if (currentUserId <= 0L) {
            Toast.makeText(this, getString(R.string.carpool_auth_required), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        findViewById<View>(R.id.carpoolMyBack).setOnClickListener { finish() }
        tabs = findViewById(R.id.carpoolMyTabs)
        emptyView = findViewById(R.id.carpoolMyEmpty)
        list = findViewById(R.id.carpoolMyList)

        rideAdapter = MyRideAdapter()
        requestAdapter = MyRequestAdapter()
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = rideAdapter

        tabs.addTab(tabs.newTab().setText(getString(R.string.carpool_my_rides)))
        tabs.addTab(tabs.newTab().setText(getString(R.string.carpool_my_requests)))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                activeTab = tab.position
                // The swapped-in adapter shows its last submitted rows at once, until the new
                // fetch replaces them.
                list.adapter = if (activeTab == TAB_RIDES) rideAdapter else requestAdapter
                loadData()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // Matches the default activeTab and the rides adapter set above.
        tabs.getTabAt(0)?.select()
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        // The session is resolved on the UI thread before the worker starts; the worker only uses
        // that captured value.
        val session = resolveWebSessionCookie(authRepository)
        Thread {
            // The branch is chosen once, from the tab active when the thread starts.
            if (activeTab == TAB_RIDES) {
                val result = runCatching { CarpoolApi.fetchMyRides(session, currentUserId) }
                runOnUiThread {
                    result.onSuccess { dto ->
                        rideAdapter.submit(dto.items)
                        // The adapter is filled even if the user has switched tabs, so switching
                        // back shows these rows. The empty view belongs to the visible tab, so it
                        // is only changed when rides is still active.
                        if (activeTab == TAB_RIDES) emptyView.visibility = if (dto.items.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                    }.onFailure {
                        // Old rows are cleared on failure so that a stale list is not shown under
                        // the error toast.
                        rideAdapter.submit(emptyList())
                        if (activeTab == TAB_RIDES) emptyView.visibility = android.view.View.VISIBLE
                        Toast.makeText(this, getString(R.string.carpool_my_load_error), Toast.LENGTH_SHORT).show()
                    }
                }
                // Ends the thread lambda so the requests fetch below runs only for the requests
                // tab.
                return@Thread
            }

            val result = runCatching { CarpoolApi.fetchMyRequests(session, currentUserId) }
            runOnUiThread {
                result.onSuccess { dto ->
                    requestAdapter.submit(dto.items)
                    if (activeTab == TAB_REQUESTS) emptyView.visibility = if (dto.items.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                }.onFailure {
                    requestAdapter.submit(emptyList())
                    if (activeTab == TAB_REQUESTS) emptyView.visibility = android.view.View.VISIBLE
                    Toast.makeText(this, getString(R.string.carpool_my_load_error), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    // Tries an offset timestamp first, then a local one; falls back to the raw text.
    private fun formatRideTime(raw: String): String {
        val clean = raw.trim()
        // Blank or whitespace-only input is shown as a dash instead of being parsed.
        if (clean.isBlank()) return "-"
        return runCatching {
            // A value with an offset is converted to the same instant in the Moscow zone, so its
            // clock time may shift.
            OffsetDateTime.parse(clean).atZoneSameInstant(moscowZone).format(rideFormatter)
        }.getOrElse {
            runCatching {
                // A value without an offset is taken to be Moscow time already and is formatted
                // without any shift; text that fails both parses is returned trimmed.
                val local = LocalDateTime.parse(clean)
                local.atZone(moscowZone).format(rideFormatter)
            }.getOrDefault(clean)
        }
    }

    /**
     * Unknown statuses are returned unchanged. Since the holders pass a trimmed, lowercased value,
     * such a status appears in lowercase.
     */
    private fun statusLabel(status: String): String = when (status.trim().lowercase(Locale.ROOT)) {
        "active" -> getString(R.string.carpool_my_status_active)
        "closed" -> getString(R.string.carpool_my_status_closed)
        else -> status
    }

    /**
     * Each known status has a fixed colour, and every other status gets the third one.
     */
    private fun statusColor(status: String): Int = when (status.trim().lowercase(Locale.ROOT)) {
        "active" -> Color.parseColor("#166534")
        "closed" -> Color.parseColor("#B91C1C")
        else -> Color.parseColor("#334155")
    }

    private inner class MyRideAdapter : RecyclerView.Adapter<MyRideAdapter.Holder>() {
        /**
         * Owned by the adapter and replaced wholesale by submit, so the list passed in is copied
         * rather than kept.
         */
        private val items = mutableListOf<CarpoolRideDto>()

        fun submit(newItems: List<CarpoolRideDto>) {
            items.clear()
            items.addAll(newItems)
            // A full refresh with no item diffing, because the whole list changes on every load.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_carpool_my_item, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val route: TextView = itemView.findViewById(R.id.myItemRoute)
            private val meta: TextView = itemView.findViewById(R.id.myItemMeta)
            private val status: TextView = itemView.findViewById(R.id.myItemStatus)
            private val comment: TextView = itemView.findViewById(R.id.myItemComment)

            /**
             * Holders are recycled, so every field, including the comment's visibility, is set on
             * each bind.
             */
            fun bind(item: CarpoolRideDto) {
                route.text = "${item.fromCity} → ${item.toCity}"
                // departAt goes through formatRideTime, and the free seat count gets a fixed
                // suffix.
                meta.text = "${formatRideTime(item.departAt)} • ${item.seatsFree} мест"
                // A blank status is treated as active, which gives it the active label and colour.
                val normalizedStatus = item.status.trim().lowercase(Locale.ROOT).ifBlank { "active" }
                status.text = statusLabel(normalizedStatus)
                status.setTextColor(statusColor(normalizedStatus))
                // A null or whitespace-only comment hides the comment view, so no empty gap is
                // left in the row.
                val note = item.comment?.trim().orEmpty()
                if (note.isBlank()) {
                    comment.visibility = android.view.View.GONE
                } else {
                    comment.visibility = android.view.View.VISIBLE
                    comment.text = note
                }
            }
        }
    }

    /**
     * Works like the rides adapter, but over request items; both inflate the same row layout and
     * so use the same view ids.
     */
    private inner class MyRequestAdapter : RecyclerView.Adapter<MyRequestAdapter.Holder>() {
        private val items = mutableListOf<CarpoolRequestDto>()

        fun submit(newItems: List<CarpoolRequestDto>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_carpool_my_item, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val route: TextView = itemView.findViewById(R.id.myItemRoute)
            private val meta: TextView = itemView.findViewById(R.id.myItemMeta)
            private val status: TextView = itemView.findViewById(R.id.myItemStatus)
            private val comment: TextView = itemView.findViewById(R.id.myItemComment)

            fun bind(item: CarpoolRequestDto) {
                route.text = "${item.fromCity} → ${item.toCity}"
                // The date is shown as received. A null or blank timeAfter is left out, and with
                // timeAfter "18:00" and two seats the text is the date, then " после 18:00 • 2
                // мест".
                meta.text = "${item.date}${item.timeAfter?.takeIf { it.isNotBlank() }?.let { " после $it" }.orEmpty()} • ${item.seatsNeeded} мест"
                // Same normalization as for rides: a blank status is shown as active.
                val normalizedStatus = item.status.trim().lowercase(Locale.ROOT).ifBlank { "active" }
                status.text = statusLabel(normalizedStatus)
                status.setTextColor(statusColor(normalizedStatus))
                val note = item.comment?.trim().orEmpty()
                if (note.isBlank()) {
                    comment.visibility = android.view.View.GONE
                } else {
                    comment.visibility = android.view.View.VISIBLE
                    comment.text = note
                }
            }
        }
    }
}
