/*
 * Shows the couriers linked to a partner user, whose id comes from the launching intent. The list
 * is fetched on a background thread, and the activity then fills a vertical container with one
 * inflated row per courier, or a single empty-state row. A generation counter is shared by
 * loadCouriers and its UI-thread callback, so results from a load that a newer load has replaced
 * are dropped, as are results that arrive after the activity is destroyed. Tapping a row passes
 * every courier field as extras to the detail screen.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import kotlin.concurrent.thread

class PartnerCouriersActivity : AppCompatActivity() {
    private var userId: Int = 0
    /**
     * Goes up by one each time a load starts; a callback applies its result only if the value it
     * captured still equals this field.
     */
    private var loadGeneration: Int = 0
    private lateinit var statusText: TextView
    private lateinit var listContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_couriers)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing or negative id becomes 0, which loadCouriers treats as no access, so no
        // request is sent.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        statusText = findViewById(R.id.partnerCouriersStatus)
        listContainer = findViewById(R.id.partnerCouriersList)

        findViewById<View>(R.id.partnerCouriersBack).setOnClickListener { finish() }
        // Must stay after the two findViewById assignments, because loadCouriers writes to both
        // lateinit views at once.
        loadCouriers()
    }

    private fun loadCouriers() {
        if (userId <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }
        // For example, the first load captures 1; if a second load starts before the first
        // returns, the field becomes 2, so the first callback sees 1 != 2 and does nothing.
        val generation = ++loadGeneration
        statusText.text = getString(R.string.partner_loading)
        listContainer.removeAllViews()

        // The request runs off the main thread; runCatching turns any thrown exception into a
        // failed Result, so the worker thread never ends with an uncaught error.
        thread {
            val result = runCatching {
                CourierMobileApi.fetchPartnerCouriers(userId)
            }
            runOnUiThread {
                // Ignore results of a load that has since been superseded.
                if (generation != loadGeneration || isDestroyed) return@runOnUiThread
                listContainer.removeAllViews()
                result.onSuccess { data ->
                    statusText.text = getString(
                        R.string.partner_couriers_count_format,
                        data.total,
                        data.online,
                    )
                    // An empty list still shows the total and online counts in the status line,
                    // plus one text row so the area is not blank.
                    if (data.items.isEmpty()) {
                        addEmptyRow()
                    } else {
                        data.items.forEach { addCourierRow(it) }
                    }
                }
                // Shows the exception's own message, or the generic error string when that message
                // is null.
                result.onFailure { error ->
                    statusText.text = error.message ?: getString(R.string.partner_load_error)
                }
            }
        }
    }

    private fun addCourierRow(item: PartnerCourierDto) {
        val inflater = layoutInflater
        // Passing the container with attachToRoot false applies the container's layout params; the
        // row is then added by hand at the end, so rows keep the API's order.
        val row = inflater.inflate(R.layout.item_partner_courier, listContainer, false)
        val avatar = row.findViewById<ImageView>(R.id.partnerCourierAvatar)
        val name = row.findViewById<TextView>(R.id.partnerCourierName)
        val city = row.findViewById<TextView>(R.id.partnerCourierCity)
        val balance = row.findViewById<TextView>(R.id.partnerCourierBalance)
        val onlineBadge = row.findViewById<TextView>(R.id.partnerCourierOnlineBadge)
        val typeIcon = row.findViewById<ImageView>(R.id.partnerCourierTypeIcon)
        val typeLabel = row.findViewById<TextView>(R.id.partnerCourierType)

        name.text = item.fullName
        // A null or blank city falls back to the phone number, and the text is empty when both are
        // missing.
        city.text = item.serviceCityName?.takeIf { it.isNotBlank() } ?: item.phone.orEmpty()
        balance.text = getString(R.string.partner_courier_balance_format, item.balanceTokens)
        bindOnlineBadge(onlineBadge, item.isOnline)
        bindCourierType(typeIcon, typeLabel, item.courierType)

        // Binding Glide to the ImageView ties the request to that view; the placeholder shows
        // while loading and again if the load fails.
        Glide.with(avatar)
            .load(NewsApi.resolveMediaUrl(item.avatarUrl))
            .placeholder(R.drawable.img_avatar_placeholder)
            .error(R.drawable.img_avatar_placeholder)
            .circleCrop()
            .into(avatar)

        row.setOnClickListener { openCourierDetail(item) }
        listContainer.addView(row)
    }

    /**
     * Intent extras for numbers cannot hold null, so missing Int values are sent as -1 and missing
     * Double values as -1.0.
     */
    private fun openCourierDetail(item: PartnerCourierDto) {
        startActivity(
            Intent(this, PartnerCourierDetailActivity::class.java)
                .putExtra("partner_courier_full_name", item.fullName)
                .putExtra("partner_courier_phone", item.phone)
                .putExtra("partner_courier_avatar_url", item.avatarUrl)
                .putExtra("partner_courier_service_city_name", item.serviceCityName)
                .putExtra("partner_courier_status", item.status)
                .putExtra("partner_courier_work_mode", item.workMode)
                .putExtra(
                    "partner_courier_max_active_requests",
                    item.maxActiveRequests ?: -1,
                )
                .putExtra(
                    "partner_courier_payout_percent_bps",
                    item.payoutPercentBps ?: -1,
                )
                .putExtra("partner_courier_courier_type", item.courierType)
                .putExtra("partner_courier_transport_type", item.transportType)
                .putExtra("partner_courier_has_thermal_bag", item.hasThermalBag)
                .putExtra("partner_courier_bicycle_model", item.bicycleModel)
                .putExtra("partner_courier_car_brand", item.carBrand)
                .putExtra("partner_courier_car_model", item.carModel)
                .putExtra("partner_courier_car_license_plate", item.carLicensePlate)
                .putExtra(
                    "partner_courier_driving_experience_years",
                    item.drivingExperienceYears ?: -1,
                )
                .putExtra("partner_courier_city", item.city)
                .putExtra("partner_courier_service_radius_km", item.serviceRadiusKm ?: -1.0)
                .putExtra("partner_courier_max_weight_kg", item.maxWeightKg ?: -1.0)
                .putExtra("partner_courier_is_online", item.isOnline)
                .putExtra("partner_courier_last_online_at", item.lastOnlineAt)
                .putExtra("partner_courier_balance_tokens", item.balanceTokens)
                .putExtra("partner_courier_rating_avg", item.ratingAvg ?: -1.0)
                .putExtra("partner_courier_rating_count", item.ratingCount)
                .putExtra("partner_courier_experience_points", item.experiencePoints)
                .putExtra("partner_courier_approved_at", item.approvedAt)
                .putExtra("partner_courier_created_at", item.createdAt)
                .putExtra("partner_courier_updated_at", item.updatedAt),
        )
    }

    private fun bindOnlineBadge(badge: TextView, isOnline: Boolean) {
        badge.text = if (isOnline) {
            getString(R.string.partner_courier_online)
        } else {
            getString(R.string.partner_courier_offline)
        }
        // The background follows the same flag as the text, so the badge's colour and wording
        // always agree.
        badge.setBackgroundResource(
            if (isOnline) R.drawable.bg_food_status_open else R.drawable.bg_food_status_closed,
        )
    }

    private fun bindCourierType(icon: ImageView, label: TextView, rawType: String?) {
        // Trimming and lowercasing let values like " Bike " or "CAR" match; null and any unknown
        // value, including foot, fall through to the on-foot icon and label.
        when (rawType?.trim()?.lowercase()) {
            "bicycle", "velo", "bike" -> {
                icon.setImageResource(R.drawable.ic_courier_type_bike)
                label.text = getString(R.string.partner_courier_type_bicycle)
            }
            "car", "auto" -> {
                icon.setImageResource(R.drawable.ic_courier_type_car)
                label.text = getString(R.string.partner_courier_type_car)
            }
            else -> {
                icon.setImageResource(R.drawable.ic_courier_type_foot)
                label.text = getString(R.string.partner_courier_type_foot)
            }
        }
    }

    private fun addEmptyRow() {
        listContainer.addView(
            TextView(this).apply {
                text = getString(R.string.partner_couriers_empty)
                // The hex literal is a Long, so toInt() is needed to pass it as a colour.
                setTextColor(0xFF475569.toInt())
                textSize = 15f
                // These padding values are raw pixels, not dp, so the visible spacing changes with
                // screen density.
                setPadding(14, 18, 14, 18)
            },
        )
    }

    companion object {
        /**
         * Key under which callers must put the partner user's id; without it the screen shows the
         * access-denied text.
         */
        const val EXTRA_USER_ID = "partner_couriers_user_id"
    }
}
