/*
 * Shows a moderator the courier verification requests that are waiting for review. Each load first
 * checks the user's moderation access on a background thread. Only moderators go on to a second
 * thread that fetches the queue and inflates one row per request, showing the avatar, name, meta
 * line, vehicle summary, document count and status. Tapping a row opens the detail screen with the
 * request id, the user id and the approval flag, and a RESULT_OK return reloads the whole queue.
 * Every network result is applied through runOnUiThreadIfAlive, so views are touched only on the
 * main thread.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import kotlin.concurrent.thread

class CourierVerificationModerationActivity : AppCompatActivity() {
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var accessHint: TextView
    private lateinit var queueCount: TextView
    private lateinit var queueWrap: LinearLayout
    private lateinit var queueEmpty: TextView
    private lateinit var refreshBtn: Button

    /**
     * Stays 0 when no user is resolved, and loadQueue refuses to call the network while it is 0 or
     * below.
     */
    private var userId: Int = 0
    /**
     * Reset to false at the start of every load and set only after a successful access check, so a
     * detail screen opened mid-load gets false.
     */
    private var canApproveActions: Boolean = false

    /**
     * Registered as a field initializer, so registration happens before the activity starts. A
     * cancelled or failed detail screen leaves the current list untouched.
     */
    private val detailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            loadQueue()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_verification_moderation)
        WindowInsetsHelper.applyToContentRoot(this, true)

        progress = findViewById(R.id.courierModerationProgress)
        errorText = findViewById(R.id.courierModerationError)
        accessHint = findViewById(R.id.courierModerationAccessHint)
        queueCount = findViewById(R.id.courierModerationQueueCount)
        queueWrap = findViewById(R.id.courierModerationQueue)
        queueEmpty = findViewById(R.id.courierModerationQueueEmpty)
        refreshBtn = findViewById(R.id.courierModerationRefreshBtn)

        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))

        findViewById<View>(R.id.courierModerationBack).setOnClickListener { finish() }
        refreshBtn.setOnClickListener { loadQueue() }

        loadQueue()
    }

    /**
     * Disabling the refresh button while a request is in flight keeps taps from starting
     * overlapping loads, though a detail result can still call loadQueue.
     */
    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        refreshBtn.isEnabled = !busy
    }

    private fun loadQueue() {
        // The check runs before any clearing, so rows from an earlier load stay visible under the
        // auth-required error.
        if (userId <= 0) {
            errorText.visibility = View.VISIBLE
            errorText.text = getString(R.string.courier_verification_auth_required)
            return
        }

        setBusy(true)
        errorText.visibility = View.GONE
        accessHint.visibility = View.GONE
        queueWrap.removeAllViews()
        queueEmpty.visibility = View.GONE
        canApproveActions = false

        // The busy state spans both network stages. It is cleared only for a non-moderator, an
        // access failure, or once the queue response arrives.
        thread {
            val accessResult = runCatching { CourierMobileApi.fetchModerationAccess(userId) }
            runOnUiThreadIfAlive {
                accessResult.onSuccess { access ->
                    if (!access.isModerator) {
                        setBusy(false)
                        accessHint.visibility = View.VISIBLE
                        accessHint.text = getString(R.string.courier_moderation_no_access)
                        return@onSuccess
                    }
                    // Admins may approve even when canApprove is false.
                    canApproveActions = access.canApprove || access.isAdmin
                    loadQueueItems()
                }
                accessResult.onFailure { error ->
                    setBusy(false)
                    errorText.visibility = View.VISIBLE
                    errorText.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    private fun loadQueueItems() {
        thread {
            val result = runCatching {
                // Called with fixed arguments and never asked for a further page, so the list and
                // count reflect only what this single call returns.
                CourierMobileApi.fetchVerificationModerationQueue(
                    userId,
                    "pending_review",
                    100,
                    0,
                )
            }
            runOnUiThreadIfAlive {
                setBusy(false)
                result.onSuccess { response ->
                    queueCount.text = getString(R.string.courier_moderation_queue_count_format, response.items.size)
                    if (response.items.isEmpty()) {
                        queueEmpty.visibility = View.VISIBLE
                        return@onSuccess
                    }

                    response.items.forEach { item ->
                        val row = layoutInflater.inflate(R.layout.item_courier_moderation_queue, queueWrap, false)
                        bindAvatar(
                            avatarView = row.findViewById(R.id.courierModerationQueueItemAvatar),
                            rawUrl = item.user?.avatarUrl,
                        )
                        row.findViewById<TextView>(R.id.courierModerationQueueItemTitle).text =
                            item.user?.name.orEmpty().ifBlank { getString(R.string.profile_data_empty) }
                        row.findViewById<TextView>(R.id.courierModerationQueueItemMeta).text = buildQueueMeta(item)
                        row.findViewById<TextView>(R.id.courierModerationQueueItemSummary).text = buildQueueSummary(item.request)
                        row.findViewById<TextView>(R.id.courierModerationQueueItemDocs).text =
                            getString(
                                R.string.courier_moderation_documents_count,
                                filterRelevantFiles(item.request).size,
                            )
                        CourierStatusUi.applyVerificationStyle(
                            row.findViewById(R.id.courierModerationQueueItemStatus),
                            item.request.status,
                        )
                        row.setOnClickListener { openDetail(item.request.id) }
                        queueWrap.addView(row)
                    }
                }
                // On failure the count text keeps whatever value an earlier load left.
                result.onFailure { error ->
                    errorText.visibility = View.VISIBLE
                    errorText.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    private fun openDetail(requestId: Int) {
        // Rows with a non-positive request id stay inert.
        if (requestId <= 0) return
        detailLauncher.launch(
            Intent(this, CourierVerificationModerationDetailActivity::class.java)
                .putExtra("courier_moderation_detail_request_id", requestId)
                .putExtra("courier_moderation_detail_user_id", userId)
                .putExtra("courier_moderation_detail_can_approve", canApproveActions),
        )
    }

    /**
     * Joins the trimmed phone and the submitted date with " • ". Example: phone only gives just
     * the phone, and when neither is present the status label is shown instead.
     */
    private fun buildQueueMeta(item: CourierVerificationModerationItemDto): String {
        val parts = mutableListOf<String>()
        item.user?.phone?.trim()?.takeIf { it.isNotBlank() }?.let(parts::add)
        item.request.submittedAt?.let { raw ->
            formatModerationDate(raw, item.request.serviceCityTimezone)?.let {
                parts += getString(R.string.courier_moderation_submitted_at_format, it)
            }
        }
        return parts.joinToString(" • ").ifBlank {
            CourierStatusUi.verificationLabel(this, item.request.status)
        }
    }

    /**
     * Fixed order: type label, city, radius, weight, then vehicle details only for "bicycle" or
     * "car", and the thermal-bag line last. The bag line is always added, so the result is never
     * empty.
     */
    private fun buildQueueSummary(request: CourierVerificationRequestDto): String {
        val parts = mutableListOf<String>()
        CourierUi.typeLabel(this, request.courierType).takeIf { it.isNotBlank() }?.let(parts::add)
        request.city?.trim()?.takeIf { it.isNotBlank() }?.let(parts::add)
        request.serviceRadiusKm?.let {
            parts += getString(R.string.courier_moderation_radius_format, it)
        }
        request.maxWeightKg?.let {
            parts += getString(R.string.courier_moderation_weight_format, it)
        }
        when (request.courierType) {
            "bicycle" -> {
                request.bicycleModel?.trim()?.takeIf { it.isNotBlank() }?.let(parts::add)
            }
            "car" -> {
                request.carBrand?.trim()?.takeIf { it.isNotBlank() }?.let(parts::add)
                request.carModel?.trim()?.takeIf { it.isNotBlank() }?.let(parts::add)
                request.carLicensePlate?.trim()?.takeIf { it.isNotBlank() }?.let(parts::add)
                request.drivingExperienceYears?.let {
                    parts += getString(R.string.courier_moderation_experience_format, it)
                }
            }
        }
        parts += if (request.hasThermalBag) {
            getString(R.string.courier_moderation_bag_yes)
        } else {
            getString(R.string.courier_moderation_bag_no)
        }
        return parts.joinToString(" • ")
    }

    /**
     * The same placeholder covers both loading and a failed load, and Glide.with(view) ties the
     * request to that view's lifecycle.
     */
    private fun bindAvatar(avatarView: ImageView, rawUrl: String?) {
        Glide.with(avatarView)
            .load(NewsApi.resolveMediaUrl(rawUrl))
            .placeholder(R.drawable.img_avatar_placeholder)
            .error(R.drawable.img_avatar_placeholder)
            .circleCrop()
            .dontAnimate()
            .into(avatarView)
    }

    /**
     * File types are trimmed and lowercased before matching. Example: a "car" request with
     * bicycle_photo, car_photo and one other file keeps 2 files.
     */
    private fun filterRelevantFiles(request: CourierVerificationRequestDto): List<CourierVerificationFileDto> {
        return request.files.filter { file ->
            when (file.fileType.trim().lowercase()) {
                "bicycle_photo" -> request.courierType == "bicycle"
                "car_photo" -> request.courierType == "car"
                else -> true
            }
        }
    }

    /**
     * A "-" result from the formatter counts as no date. Only the text before the first space is
     * kept, so the time part is dropped; with no space, the whole string is kept.
     */
    private fun formatModerationDate(raw: String, serviceTimezoneRaw: String?): String? {
        return CourierFormatters.dateTime(raw, serviceTimezoneRaw)
            .takeIf { it != "-" }
            ?.substringBefore(" ")
            ?.takeIf { it.isNotBlank() }
    }

    private fun runOnUiThreadIfAlive(action: () -> Unit) {
        runOnUiThread {
            // Background threads can finish after the user has left, so the result is dropped once
            // the activity is finishing or destroyed.
            if (isFinishing || isDestroyed) return@runOnUiThread
            action()
        }
    }

    companion object {
        /**
         * Read in onCreate with a default of 0 when the extra is missing.
         */
        const val EXTRA_USER_ID = "courier_moderation_user_id"
    }
}
