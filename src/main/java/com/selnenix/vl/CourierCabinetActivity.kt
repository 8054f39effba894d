/*
 * Shows a courier's personal cabinet: it loads the profile, the current job, the active jobs and
 * the unread news count, then renders status, rating, experience, vehicle data, delivery zones and
 * the navigation buttons. Every network call runs on a plain Thread and touches views only inside
 * runOnUiThread, and each successful response is stored in currentProfile before renderProfile
 * redraws from it. The binding flags wrap programmatic switch changes so the switch listeners
 * don't send requests back to the server. Going online needs at least one selected zone and a
 * location permission, and each render starts or stops CourierLineLocationService to match the
 * profile.
 */
package com.selnenix.vl

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Keeps the last loaded profile and job lists in fields, so click handlers and re-renders work
 * from them without fetching again.
 */
class CourierCabinetActivity : AppCompatActivity() {
    private lateinit var statusChip: TextView
    private lateinit var messageText: TextView
    private lateinit var ratingText: TextView
    private lateinit var ratingValueText: TextView
    private lateinit var ratingCountText: TextView
    private lateinit var ratingProgress: ProgressBar
    private lateinit var experienceLabelText: TextView
    private lateinit var experienceValueText: TextView
    private lateinit var experienceProgress: ProgressBar
    private lateinit var moderatorCommentText: TextView
    private lateinit var dataSummaryText: TextView
    private lateinit var offersButton: Button
    private lateinit var shiftsButton: Button
    private lateinit var newsButton: Button
    private lateinit var chatButton: Button
    private lateinit var tasksButton: Button
    private lateinit var zonesCard: View
    private lateinit var zonesHeader: View
    private lateinit var zonesSummaryText: TextView
    private lateinit var zonesMasterToggle: SwitchCompat
    private lateinit var zonesExpandIcon: View
    private lateinit var zonesHintText: TextView
    private lateinit var zonesContent: View
    private lateinit var zonesContainer: LinearLayout
    private lateinit var zonesEmptyText: TextView
    private lateinit var historyButton: Button
    private lateinit var currentJobButton: Button
    private lateinit var shiftStateText: TextView
    private lateinit var onlineToggle: SwitchCompat
    private lateinit var contentScroll: ScrollView
    private lateinit var loadingOverlay: View
    private lateinit var loadingText: TextView
    private lateinit var retryButton: Button

    /**
     * Set once in onCreate; a value of zero or below means no signed-in courier, and then nothing
     * is ever loaded.
     */
    private var userId: Int = 0
    /**
     * Null until the first successful load; it is replaced by each load, online change and zone
     * update, and the zone and online handlers read the selection from it.
     */
    private var currentProfile: CourierProfileDto? = null
    /**
     * Filled from the full job list, filtered to ACTIVE_JOB_STATUSES; its size picks both the
     * current-job button label and the screen that button opens.
     */
    private var activeJobs: List<CourierRequestSummaryDto> = emptyList()
    private var currentJob: CourierRequestDetailDto? = null
    /**
     * True while the code itself sets onlineToggle, so the toggle's listener ignores that change
     * instead of calling setOnline.
     */
    private var isBindingOnline: Boolean = false
    /**
     * True while a zone update request is in flight; it disables every zone switch and makes
     * updateCourierZones return at once, so updates never overlap.
     */
    private var isUpdatingZones: Boolean = false
    /**
     * Plays the same role as isBindingOnline for the master zone switch.
     */
    private var isBindingZonesMaster: Boolean = false
    /**
     * Read by renderZones on every render, so the expanded or collapsed state survives reloads.
     */
    private var areZonesExpanded: Boolean = true
    private var unreadNewsCount: Int = 0
    /**
     * Used by formatLineBlockedUntil for the block end time in the line-blocked dialog.
     */
    private val lineBlockedFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    /**
     * Timestamps that carry an offset or zone are converted to this zone before formatting; local
     * timestamps are formatted unchanged.
     */
    private val lineBlockedZoneId: ZoneId = ZoneId.of("Europe/Moscow")

    /**
     * All listeners are attached before the first load, and renders change switch states only
     * under the binding flags, so the initial bind never fires a request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_cabinet)
        WindowInsetsHelper.applyToContentRoot(this, true)

        // The id from the intent goes through CourierFlowSupport.resolveUserId; the sign of the
        // result decides between the signed-out branch below and a normal load.
        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))

        statusChip = findViewById(R.id.courierCabinetStatus)
        messageText = findViewById(R.id.courierCabinetMessage)
        ratingText = findViewById(R.id.courierCabinetRating)
        ratingValueText = findViewById(R.id.courierCabinetRatingValue)
        ratingCountText = findViewById(R.id.courierCabinetRatingCount)
        ratingProgress = findViewById(R.id.courierCabinetRatingProgress)
        experienceLabelText = findViewById(R.id.courierCabinetExperienceLabel)
        experienceValueText = findViewById(R.id.courierCabinetExperienceValue)
        experienceProgress = findViewById(R.id.courierCabinetExperienceProgress)
        moderatorCommentText = findViewById(R.id.courierCabinetModeratorComment)
        dataSummaryText = findViewById(R.id.courierCabinetDataSummary)
        shiftStateText = findViewById(R.id.courierCabinetShiftState)
        onlineToggle = findViewById(R.id.courierCabinetOnlineToggle)
        zonesCard = findViewById(R.id.courierCabinetZonesCard)
        zonesHeader = findViewById(R.id.courierCabinetZonesHeader)
        zonesSummaryText = findViewById(R.id.courierCabinetZonesSummary)
        zonesMasterToggle = findViewById(R.id.courierCabinetZonesMasterToggle)
        zonesExpandIcon = findViewById(R.id.courierCabinetZonesExpandIcon)
        zonesHintText = findViewById(R.id.courierCabinetZonesHint)
        zonesContent = findViewById(R.id.courierCabinetZonesContent)
        zonesContainer = findViewById(R.id.courierCabinetZonesContainer)
        zonesEmptyText = findViewById(R.id.courierCabinetZonesEmpty)
        offersButton = findViewById(R.id.courierCabinetOffersBtn)
        historyButton = findViewById(R.id.courierCabinetHistoryBtn)
        shiftsButton = findViewById(R.id.courierCabinetShiftsBtn)
        newsButton = findViewById(R.id.courierCabinetNewsBtn)
        chatButton = findViewById(R.id.courierCabinetChatBtn)
        tasksButton = findViewById(R.id.courierCabinetTasksBtn)
        currentJobButton = findViewById(R.id.courierCabinetCurrentJobBtn)
        contentScroll = findViewById(R.id.courierCabinetContentScroll)
        loadingOverlay = findViewById(R.id.courierCabinetLoadingOverlay)
        loadingText = findViewById(R.id.courierCabinetLoadingText)
        retryButton = findViewById(R.id.courierCabinetRetryBtn)
        // Gives every cabinet button, including retry, the same flat styling and a 48dp minimum
        // height.
        listOf(
            offersButton,
            historyButton,
            shiftsButton,
            newsButton,
            chatButton,
            tasksButton,
            currentJobButton,
            retryButton
        ).forEach(::prepareCabinetButton)

        // One back control sits in the content and one on the loading overlay, so the user can
        // leave during loading or after a load error.
        findViewById<View>(R.id.courierCabinetBack).setOnClickListener { finish() }
        findViewById<View>(R.id.courierCabinetLoadingBack).setOnClickListener { finish() }
        offersButton.setOnClickListener {
            startActivity(
                Intent(this, CourierOffersActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
            )
        }
        currentJobButton.setOnClickListener { openCurrentJobEntry() }
        historyButton.setOnClickListener {
            startActivity(
                Intent(this, CourierJobHistoryActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
            )
        }
        shiftsButton.setOnClickListener {
            startActivity(
                Intent(this, CourierShiftsActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
            )
        }
        newsButton.setOnClickListener {
            startActivity(
                Intent(this, CourierNewsActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
            )
        }
        // The chat and tasks screens get the id under their own extra keys, not under
        // EXTRA_USER_ID.
        chatButton.setOnClickListener {
            startActivity(
                Intent(this, CourierCityChatActivity::class.java)
                    .putExtra("courier_city_chat_user_id", userId)
            )
        }
        tasksButton.setOnClickListener {
            startActivity(
                Intent(this, CourierTasksActivity::class.java)
                    .putExtra("extra_user_id", userId)
            )
        }
        retryButton.setOnClickListener { loadCabinet() }
        // Flips the expanded state and redraws. Editing stays allowed unless the status is
        // blocked; with no profile the card is hidden anyway.
        zonesHeader.setOnClickListener {
            areZonesExpanded = !areZonesExpanded
            renderZones(currentProfile, currentProfile?.status?.trim()?.lowercase(Locale.ROOT) != "blocked")
        }
        // Ignores changes made while binding or while a zone update is running, so only real user
        // taps reach handleMasterZoneToggle.
        zonesMasterToggle.setOnCheckedChangeListener { _, isChecked ->
            if (isBindingZonesMaster || isUpdatingZones) return@setOnCheckedChangeListener
            handleMasterZoneToggle(isChecked)
        }
        // Turning the switch on needs at least one selected zone and then a location permission.
        // On either failure the switch is set back under isBindingOnline, so that revert doesn't
        // re-enter this listener. Turning the switch off skips both checks.
        onlineToggle.setOnCheckedChangeListener { _, isChecked ->
            if (isBindingOnline) return@setOnCheckedChangeListener
            if (isChecked && selectedZoneIds(currentProfile).isEmpty()) {
                isBindingOnline = true
                onlineToggle.isChecked = false
                isBindingOnline = false
                showZoneRequiredDialog()
                return@setOnCheckedChangeListener
            }
            // The permission result arrives in onRequestPermissionsResult, which goes online only
            // if the permission was then granted.
            if (isChecked && !hasCourierLocationPermission()) {
                isBindingOnline = true
                onlineToggle.isChecked = false
                isBindingOnline = false
                requestCourierLocationPermission()
                return@setOnCheckedChangeListener
            }
            setOnline(isChecked)
        }

        // Without a user, every action is disabled, the overlay is hidden without animation so the
        // message shows, and loading is skipped.
        if (userId <= 0) {
            messageText.visibility = View.VISIBLE
            messageText.text = getString(R.string.courier_auth_required)
            offersButton.isEnabled = false
            historyButton.isEnabled = false
            shiftsButton.isEnabled = false
            newsButton.isEnabled = false
            chatButton.isEnabled = false
            tasksButton.isEnabled = false
            currentJobButton.isEnabled = false
            onlineToggle.isEnabled = false
            setLoadingVisible(false, false)
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }
        loadCabinet()
    }

    /**
     * Reloads whenever the activity comes back to the foreground, so counts and status changed on
     * other screens show up here.
     */
    override fun onResume() {
        super.onResume()
        if (userId > 0) loadCabinet()
    }

    /**
     * Checks the actual permission state again instead of reading grantResults; fine or coarse
     * location is enough. On denial only a message is shown, because the switch was already
     * reverted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_COURIER_LOCATION_PERMISSION) return
        if (hasCourierLocationPermission()) {
            setOnline(true)
        } else {
            messageText.visibility = View.VISIBLE
            messageText.text = getString(R.string.courier_cabinet_location_required)
        }
    }

    /**
     * Runs the fetches one after another on a worker thread. If the profile, current-job or
     * job-list fetch fails, the whole load fails and shows the error overlay with retry. The
     * fields are assigned before rendering because renderCurrentJob and the zone handlers read
     * them.
     */
    private fun loadCabinet() {
        setLoadingVisible(true)
        messageText.visibility = View.GONE
        Thread {
            val result = runCatching {
                val profile = CourierMobileApi.fetchProfile(userId)
                val current = CourierMobileApi.fetchCurrentJob(userId)
                // Asks for all of the courier's jobs and keeps only those whose status counts as
                // active here.
                val active = CourierMobileApi.fetchMyJobs(userId, "all").items.filter { isActiveJobStatus(it.status) }
                // A failed news fetch is caught on its own and counts as zero unread, so it never
                // fails the cabinet load.
                val unreadNews = runCatching { CourierMobileApi.fetchCourierNews(userId, 1).unread }
                    .getOrDefault(0)
                CourierCabinetLoadResult(profile = profile, currentJob = current, activeJobs = active, unreadNews = unreadNews)
            }
            runOnUiThread {
                result.onSuccess { response ->
                    currentProfile = response.profile
                    activeJobs = response.activeJobs
                    currentJob = response.currentJob
                    // A negative count from the server is clamped to zero, which shows the plain
                    // news label.
                    unreadNewsCount = response.unreadNews.coerceAtLeast(0)
                    renderProfile(response.profile)
                    renderCurrentJob()
                    renderNewsButton()
                    setLoadingVisible(false)
                }.onFailure {
                    showLoadError(CourierErrorUi.message(this, it))
                }
            }
        }.start()
    }

    /**
     * A null profile is drawn as a draft with empty rating, experience and zones. Besides the
     * text, this render also sets the online switch, the button states and whether the location
     * service runs.
     */
    private fun renderProfile(profile: CourierProfileDto?) {
        val status = profile?.status ?: "draft"
        CourierStatusUi.applyProfileStyle(statusChip, status)
        // A missing, NaN, infinite, zero or negative average counts as no rating.
        val rating = profile?.ratingAvg?.takeIf { it.isFinite() && it > 0 }
        val ratingCount = (profile?.ratingCount ?: 0).coerceAtLeast(0)
        // The rating maps to a 0–100 bar, for example 4.3 / 5 × 100 = 86. The color is red below
        // 3.0, amber below 4.2 and green otherwise, so 4.3 is green and no rating is red with an
        // empty bar.
        val ratingPercent = (((rating ?: 0.0) / 5.0) * 100.0).toInt().coerceIn(0, 100)
        ratingProgress.progress = ratingPercent
        ratingProgress.progressTintList = ColorStateList.valueOf(
            when {
                (rating ?: 0.0) < 3.0 -> 0xFFEF4444.toInt()
                (rating ?: 0.0) < 4.2 -> 0xFFF59E0B.toInt()
                else -> 0xFF10B981.toInt()
            }
        )
        // Uses one decimal place (4.34 becomes "4.3"), formatted with the device's default locale,
        // so the decimal separator follows the device.
        ratingValueText.text = getString(
            R.string.courier_cabinet_rating_value,
            rating?.let { "%.1f".format(it) } ?: getString(R.string.courier_cabinet_rating_empty)
        )
        ratingCountText.text = getString(R.string.courier_cabinet_rating_count, ratingCount)
        ratingText.text = getString(
            R.string.courier_cabinet_rating,
            rating?.let { "%.1f".format(it) } ?: "-",
            ratingCount
        )
        experienceLabelText.text = getString(R.string.courier_cabinet_experience_label)
        // Clamped to the bar's 0–100 range, so 140 points shows as 100 and a negative value as 0.
        val experience = (profile?.experiencePoints ?: 0).coerceIn(0, 100)
        experienceValueText.text = getString(R.string.courier_cabinet_experience_value, experience)
        experienceProgress.progress = experience
        // The comment is hidden when it is blank or is the literal text "null", so a serialized
        // null never shows as a comment.
        val moderatorComment = profile?.moderatorComment?.trim().orEmpty()
        val hasModeratorComment = moderatorComment.isNotBlank() &&
            !moderatorComment.equals("null", ignoreCase = true)
        moderatorCommentText.visibility = if (hasModeratorComment) View.VISIBLE else View.GONE
        moderatorCommentText.text = if (hasModeratorComment) {
            getString(R.string.courier_cabinet_moderator_comment, moderatorComment)
        } else {
            ""
        }
        dataSummaryText.text = buildDataSummary(profile)
        val isApproved = status.trim().lowercase(Locale.ROOT) == "approved"
        val workMode = profile?.workMode?.trim()?.lowercase(Locale.ROOT)
        // Only the dispatch_only and hybrid work modes show the offers button; any other mode, or
        // none, hides it.
        val canAcceptOrders = workMode == "dispatch_only" || workMode == "hybrid"
        // Zones stay editable for any status except blocked when a profile exists, so pending,
        // suspended and draft couriers can still change zones.
        val canEditZones = profile != null && status.trim().lowercase(Locale.ROOT) != "blocked"
        // The flag stops the online listener from treating this refresh of the switch as a user
        // action.
        isBindingOnline = true
        onlineToggle.isChecked = profile?.isOnline == true
        onlineToggle.isEnabled = isApproved
        isBindingOnline = false
        renderZones(profile, canEditZones)
        shiftStateText.text = when {
            !isApproved -> getString(R.string.courier_cabinet_shift_state_unavailable)
            profile?.isOnline == true -> getString(R.string.courier_cabinet_shift_state_online)
            else -> getString(R.string.courier_cabinet_shift_state_offline)
        }
        // The location service runs only when the courier is approved, online and has granted a
        // location permission; otherwise it is stopped, so each render brings the service in line
        // with the latest profile.
        if (isApproved && profile?.isOnline == true && hasCourierLocationPermission()) {
            CourierLineLocationService.start(this, userId, profile.lastOnlineAt)
        } else {
            CourierLineLocationService.stop(this)
        }
        offersButton.visibility = if (canAcceptOrders) View.VISIBLE else View.GONE
        offersButton.isEnabled = isApproved && canAcceptOrders
        historyButton.isEnabled = isApproved
        shiftsButton.isEnabled = isApproved
        newsButton.isEnabled = isApproved
        chatButton.isEnabled = isApproved
        tasksButton.isEnabled = isApproved
        renderNewsButton()
        messageText.visibility = View.VISIBLE
        // Any status not listed below, including a missing one, gets the draft message.
        messageText.text = when (status.trim().lowercase(Locale.ROOT)) {
            "approved" -> getString(R.string.courier_cabinet_message_approved)
            "blocked" -> getString(R.string.courier_cabinet_message_blocked)
            "suspended" -> getString(R.string.courier_cabinet_message_suspended)
            "pending_review" -> getString(R.string.courier_cabinet_message_pending)
            else -> getString(R.string.courier_cabinet_message_draft)
        }
    }

    /**
     * The label follows the number of active jobs: none, the single job's id, a plain plural label
     * for exactly two, and a label with the count for three or more. currentJob is not used here.
     */
    private fun renderCurrentJob() {
        val count = activeJobs.size
        val firstActive = activeJobs.firstOrNull()
        currentJobButton.text = when {
            count <= 0 -> getString(R.string.courier_cabinet_current_job_none)
            count == 1 && firstActive != null -> getString(
                R.string.courier_cabinet_current_job_open,
                firstActive.id
            )
            count == 2 -> getString(R.string.courier_cabinet_active_jobs_open)
            else -> getString(R.string.courier_cabinet_active_jobs_open_count, count)
        }
        val isApproved = currentProfile?.status?.trim()?.lowercase(Locale.ROOT) == "approved"
        // The button is enabled only for approved couriers who have at least one active job.
        currentJobButton.isEnabled = isApproved && count > 0
    }

    private fun renderNewsButton() {
        newsButton.text = if (unreadNewsCount > 0) {
            getString(R.string.courier_news_open_unread, unreadNewsCount)
        } else {
            getString(R.string.courier_news_open)
        }
    }

    /**
     * Clears the theme's background tint and press-elevation animator so the layout's own
     * backgrounds show unchanged, and sets 48dp height with 14dp side padding.
     */
    private fun prepareCabinetButton(button: Button) {
        button.backgroundTintList = null
        button.stateListAnimator = null
        button.includeFontPadding = false
        button.minHeight = dp(48)
        button.setPadding(dp(14), 0, dp(14), 0)
    }

    /**
     * Does nothing unless the courier is approved. Two or more active jobs open the list screen;
     * exactly one opens that job directly; none opens nothing.
     */
    private fun openCurrentJobEntry() {
        val profile = currentProfile
        if (profile?.status?.trim()?.lowercase(Locale.ROOT) != "approved") return
        when {
            activeJobs.size > 1 -> startActivity(
                Intent(this, CourierActiveJobsActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
            )
            activeJobs.size == 1 -> {
                // Ids of zero or below count as missing and open nothing.
                val requestId = activeJobs.firstOrNull()?.id ?: currentJob?.id ?: 0
                if (requestId <= 0) return
                startActivity(
                    Intent(this, CourierJobActivity::class.java)
                        .putExtra(EXTRA_USER_ID, userId)
                        .putExtra("courier_request_id", requestId)
                )
            }
            else -> return
        }
    }

    /**
     * Lines end up in this order: type (with city, radius and weight only when all three are
     * present), thermal bag, bicycle, then car. The car line needs brand, model, plate and driving
     * years. Duplicate lines are removed, and a blank result falls back to the empty-data text.
     */
    private fun buildDataSummary(profile: CourierProfileDto?): String {
        if (profile == null) return getString(R.string.courier_cabinet_data_empty)
        val lines = mutableListOf<String>()
        // The bag line is added first, but the type line is inserted at index 0 below, so the type
        // still comes first.
        lines += if (profile.hasThermalBag) {
            getString(R.string.courier_cabinet_data_bag_yes)
        } else {
            getString(R.string.courier_cabinet_data_bag_no)
        }
        if (!profile.city.isNullOrBlank() && profile.serviceRadiusKm != null && profile.maxWeightKg != null) {
            lines.add(
                0,
                getString(
                    R.string.courier_cabinet_data_summary,
                    CourierUi.typeLabel(this, profile.courierType),
                    profile.city,
                    profile.serviceRadiusKm,
                    profile.maxWeightKg
                )
            )
        } else {
            lines.add(0, CourierUi.typeLabel(this, profile.courierType))
        }
        if (!profile.bicycleModel.isNullOrBlank()) {
            lines += getString(R.string.courier_cabinet_data_bicycle, profile.bicycleModel)
        }
        if (!profile.carBrand.isNullOrBlank() &&
            !profile.carModel.isNullOrBlank() &&
            !profile.carLicensePlate.isNullOrBlank() &&
            profile.drivingExperienceYears != null
        ) {
            lines += getString(
                R.string.courier_cabinet_data_car,
                profile.carBrand,
                profile.carModel,
                profile.carLicensePlate,
                profile.drivingExperienceYears
            )
        }
        return lines.distinct().joinToString("\n").ifBlank { getString(R.string.courier_cabinet_data_empty) }
    }

    /**
     * Rebuilds every zone row on each call. The card and hint are hidden without a profile, and
     * the content is hidden when collapsed.
     */
    private fun renderZones(profile: CourierProfileDto?, canEdit: Boolean) {
        // Without an available-zones list, the profile's own zones are shown as all selected.
        val zones = when {
            profile == null -> emptyList()
            profile.availableDeliveryZones.isNotEmpty() -> profile.availableDeliveryZones
            profile.deliveryZones.isNotEmpty() -> profile.deliveryZones.map { zone ->
                zone.copy(isSelected = true)
            }
            else -> emptyList()
        }
        // For example, three zones with two selected give the "2 of 3" summary and an unchecked
        // master switch; the master switch is checked only when every zone is selected.
        val selectedCount = zones.count { it.isSelected }
        zonesCard.visibility = if (profile == null) View.GONE else View.VISIBLE
        zonesContainer.removeAllViews()
        zonesHintText.visibility = if (profile == null) View.GONE else View.VISIBLE
        zonesContent.visibility = if (profile == null || !areZonesExpanded) View.GONE else View.VISIBLE
        zonesExpandIcon.rotation = if (areZonesExpanded) 180f else 0f
        zonesSummaryText.text = if (zones.isEmpty() || selectedCount <= 0) {
            getString(R.string.courier_cabinet_zones_summary_empty)
        } else {
            getString(R.string.courier_cabinet_zones_summary_count, selectedCount, zones.size)
        }
        // Guarded so the master listener doesn't turn this refresh into a select-all or clear-all
        // request.
        isBindingZonesMaster = true
        zonesMasterToggle.isChecked = zones.isNotEmpty() && selectedCount == zones.size
        // Disabled while an update runs, when editing isn't allowed, or when there are no zones to
        // toggle.
        zonesMasterToggle.isEnabled = canEdit && !isUpdatingZones && zones.isNotEmpty()
        isBindingZonesMaster = false
        if (zones.isEmpty()) {
            zonesEmptyText.visibility = View.VISIBLE
            return
        }
        zonesEmptyText.visibility = View.GONE
        // The listener compares against zone.isSelected as it was at render time, so only a real
        // change reaches handleZoneToggle.
        zones.forEachIndexed { index, zone ->
            val row = layoutInflater.inflate(R.layout.item_courier_cabinet_zone, zonesContainer, false)
            val titleText = row.findViewById<TextView>(R.id.courierCabinetZoneTitle)
            val descriptionText = row.findViewById<TextView>(R.id.courierCabinetZoneDescription)
            val toggle = row.findViewById<SwitchCompat>(R.id.courierCabinetZoneToggle)
            val title = zone.title?.trim().orEmpty()
            titleText.text = if (title.isBlank()) {
                "${getString(R.string.courier_zone_title_default)} #${zone.id}"
            } else {
                title
            }
            val description = zone.description?.trim().orEmpty()
            if (description.isBlank()) {
                descriptionText.visibility = View.GONE
            } else {
                descriptionText.visibility = View.VISIBLE
                descriptionText.text = description
            }
            // Set before the listener is attached, so the initial state doesn't trigger an update.
            toggle.isChecked = zone.isSelected
            toggle.isEnabled = canEdit && !isUpdatingZones
            toggle.setOnCheckedChangeListener { _, isChecked ->
                if (isUpdatingZones || zone.isSelected == isChecked) return@setOnCheckedChangeListener
                handleZoneToggle(zone.id, isChecked)
            }
            // Adds 4dp between rows, leaving no gap above the first row.
            if (index > 0) {
                (row.layoutParams as? LinearLayout.LayoutParams)?.topMargin = dp(4)
            }
            zonesContainer.addView(row)
        }
    }

    /**
     * Builds the zone list with the same fallback as renderZones. Checking selects every distinct
     * positive zone id. Unchecking sends an empty list while offline, but while online it restores
     * the switch and shows the zone-required dialog instead.
     */
    private fun handleMasterZoneToggle(isChecked: Boolean) {
        val profile = currentProfile ?: return
        val availableZones = when {
            profile.availableDeliveryZones.isNotEmpty() -> profile.availableDeliveryZones
            profile.deliveryZones.isNotEmpty() -> profile.deliveryZones.map { zone ->
                zone.copy(isSelected = true)
            }
            else -> emptyList()
        }
        val nextZoneIds = if (isChecked) availableZones.map { it.id }.filter { it > 0 }.distinct() else emptyList()
        if (!isChecked && profile.isOnline) {
            isBindingZonesMaster = true
            // Restores the switch to "all selected" only if every zone really is selected,
            // mirroring renderZones.
            zonesMasterToggle.isChecked = availableZones.isNotEmpty() && availableZones.all { it.isSelected }
            isBindingZonesMaster = false
            showZoneRequiredDialog()
            return
        }
        updateCourierZones(nextZoneIds)
    }

    /**
     * Starts from the current selection and adds or removes one id. Removing the last zone while
     * online is refused: a re-render sets the row switch back and the dialog explains why.
     */
    private fun handleZoneToggle(zoneId: Int, isChecked: Boolean) {
        val profile = currentProfile ?: return
        val nextZoneIds = selectedZoneIds(profile).toMutableSet()
        if (isChecked) {
            nextZoneIds.add(zoneId)
        } else {
            nextZoneIds.remove(zoneId)
        }
        if (profile.isOnline && nextZoneIds.isEmpty()) {
            renderZones(profile, profile.status?.trim()?.lowercase(Locale.ROOT) != "blocked")
            showZoneRequiredDialog()
            return
        }
        updateCourierZones(nextZoneIds.toList())
    }

    /**
     * Sends the new zone list through upsertProfile with every other positional field null and the
     * ids sorted. While the request runs, the zones are redrawn as not editable, and overlapping
     * calls are dropped by the isUpdatingZones check.
     */
    private fun updateCourierZones(nextZoneIds: List<Int>) {
        if (currentProfile == null || isUpdatingZones) return
        isUpdatingZones = true
        renderZones(currentProfile, canEdit = false)
        Thread {
            val result = runCatching {
                CourierMobileApi.upsertProfile(
                    userId,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    nextZoneIds.sorted()
                )
            }
            runOnUiThread {
                // Cleared before any re-render, so the rows drawn next are enabled again.
                isUpdatingZones = false
                result.onSuccess { profile ->
                    currentProfile = profile
                    // Starts or stops the location service from the new profile right away;
                    // renderProfile below reconciles it again, this time with the approval check.
                    if (profile.isOnline && hasCourierLocationPermission()) {
                        CourierLineLocationService.start(this, userId, profile.lastOnlineAt)
                    } else {
                        CourierLineLocationService.stop(this)
                    }
                    renderProfile(profile)
                    renderCurrentJob()
                }.onFailure {
                    messageText.visibility = View.VISIBLE
                    val message = CourierErrorUi.message(this, it)
                    messageText.text = message
                    // The error text is matched against this server message to decide whether to
                    // show the zone-required dialog.
                    if (message.contains("At least one delivery zone", ignoreCase = true)) {
                        showZoneRequiredDialog()
                    }
                    // Redraws from the unchanged currentProfile, so every switch snaps back to the
                    // last confirmed selection.
                    renderZones(currentProfile, currentProfile?.status?.trim()?.lowercase(Locale.ROOT) != "blocked")
                }
            }
        }.start()
    }

    /**
     * Prefers the selected entries of the available-zones list. If none of those is selected, it
     * falls back to every id in deliveryZones; for example, no selected available zones and
     * delivery zones 5 and 7 give [5, 7]. Ids of zero or below are dropped.
     */
    private fun selectedZoneIds(profile: CourierProfileDto?): List<Int> {
        if (profile == null) return emptyList()
        val fromAvailable = profile.availableDeliveryZones.filter { it.isSelected }.map { it.id }.filter { it > 0 }
        if (fromAvailable.isNotEmpty()) return fromAvailable.distinct()
        return profile.deliveryZones.map { it.id }.filter { it > 0 }.distinct()
    }

    private fun setOnline(isOnline: Boolean) {
        // Disabled for the whole request; on success renderProfile enables it again for approved
        // couriers.
        onlineToggle.isEnabled = false
        Thread {
            val result = runCatching { CourierMobileApi.setOnline(userId, isOnline) }
            runOnUiThread {
                result.onSuccess { profile ->
                    currentProfile = profile
                    renderProfile(profile)
                    renderCurrentJob()
                }.onFailure {
                    val message = CourierErrorUi.message(this, it)
                    messageText.visibility = View.VISIBLE
                    messageText.text = message
                    // Sets the switch back to the state before the request without calling this
                    // method again.
                    isBindingOnline = true
                    onlineToggle.isChecked = !isOnline
                    isBindingOnline = false
                    onlineToggle.isEnabled = currentProfile?.status?.trim()?.lowercase(Locale.ROOT) == "approved"
                    // Only when going online: a line-block error shows its own dialog and skips
                    // the zone check below.
                    if (isOnline) {
                        val block = extractLineBlockPayload(it)
                        if (block != null) {
                            showLineBlockedDialog(block.first, block.second)
                            return@runOnUiThread
                        }
                    }
                    if (isOnline && message.contains("At least one delivery zone", ignoreCase = true)) {
                        showZoneRequiredDialog()
                    }
                }
            }
        }.start()
    }

    /**
     * Either fine or coarse location counts as granted.
     */
    private fun hasCourierLocationPermission(): Boolean {
        val fineGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fineGranted || coarseGranted
    }

    /**
     * Asks for both levels at once; the answer arrives in onRequestPermissionsResult under this
     * request code.
     */
    private fun requestCourierLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            REQUEST_COURIER_LOCATION_PERMISSION
        )
    }

    /**
     * Uses a custom layout and a transparent window background, so only the layout's own
     * background shape is visible.
     */
    private fun showZoneRequiredDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_courier_zone_required, null)
        val ok = view.findViewById<Button>(R.id.courierZoneRequiredOkBtn)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        ok.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Returns a payload only for an HTTP API error whose JSON body has the code
     * COURIER_LINE_BLOCKED (trimmed, any case). Each field is null when missing or blank, since
     * optString gives an empty string for a missing key.
     */
    private fun extractLineBlockPayload(error: Throwable): Pair<String?, String?>? {
        val apiError = error as? CourierMobileApiHttpException ?: return null
        val json = apiError.responseJson ?: return null
        if (json.optString("code").trim().equals("COURIER_LINE_BLOCKED", ignoreCase = true).not()) {
            return null
        }
        val blockedUntil = json.optString("blocked_until").trim().ifBlank { null }
        val comment = json.optString("comment").trim().ifBlank { null }
        return Pair(blockedUntil, comment)
    }

    /**
     * The comment line is hidden when there is no comment, and touching outside doesn't close the
     * dialog, so it closes only through its button.
     */
    private fun showLineBlockedDialog(blockedUntilRaw: String?, comment: String?) {
        val view = layoutInflater.inflate(R.layout.dialog_courier_line_blocked, null)
        val messageView = view.findViewById<TextView>(R.id.courierLineBlockedMessage)
        val commentView = view.findViewById<TextView>(R.id.courierLineBlockedComment)
        val ok = view.findViewById<Button>(R.id.courierLineBlockedOkBtn)
        messageView.text = getString(
            R.string.courier_cabinet_line_blocked_message_format,
            formatLineBlockedUntil(blockedUntilRaw)
        )
        if (comment.isNullOrBlank()) {
            commentView.visibility = View.GONE
        } else {
            commentView.visibility = View.VISIBLE
            commentView.text = getString(R.string.courier_cabinet_line_blocked_comment_format, comment)
        }
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        ok.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Tries an offset timestamp, then a zoned one, then a local one, and the first parse that
     * works wins. Text that none of them can parse is shown as received, and blank input shows
     * "-".
     */
    private fun formatLineBlockedUntil(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return "-"
        return runCatching {
            OffsetDateTime.parse(value).atZoneSameInstant(lineBlockedZoneId).format(lineBlockedFormatter)
        }.recoverCatching {
            ZonedDateTime.parse(value).withZoneSameInstant(lineBlockedZoneId).format(lineBlockedFormatter)
        }.recoverCatching {
            LocalDateTime.parse(value).format(lineBlockedFormatter)
        }.getOrDefault(value)
    }

    /**
     * Cancels any running fade first, so a pending end action from an earlier animation can't hide
     * a view that was just shown. INVISIBLE keeps the content's layout in place. Alpha goes back
     * to 1 after each fade, so a later shown view is never left transparent.
     */
    private fun setLoadingVisible(visible: Boolean, animate: Boolean = true) {
        loadingOverlay.animate().cancel()
        contentScroll.animate().cancel()
        loadingText.text = getString(R.string.courier_cabinet_loading)
        retryButton.visibility = View.GONE
        if (visible) {
            if (contentScroll.visibility == View.VISIBLE) {
                if (animate) {
                    contentScroll.animate().alpha(0f).setDuration(170L).withEndAction {
                        contentScroll.visibility = View.INVISIBLE
                        contentScroll.alpha = 1f
                    }.start()
                } else {
                    contentScroll.visibility = View.INVISIBLE
                    contentScroll.alpha = 1f
                }
            }
            if (loadingOverlay.visibility != View.VISIBLE) {
                if (animate) {
                    loadingOverlay.alpha = 0f
                    loadingOverlay.visibility = View.VISIBLE
                    loadingOverlay.animate().alpha(1f).setDuration(170L).start()
                } else {
                    loadingOverlay.alpha = 1f
                    loadingOverlay.visibility = View.VISIBLE
                }
            } else {
                loadingOverlay.alpha = 1f
            }
        } else {
            if (loadingOverlay.visibility == View.VISIBLE) {
                if (animate) {
                    loadingOverlay.animate().alpha(0f).setDuration(170L).withEndAction {
                        loadingOverlay.visibility = View.GONE
                        loadingOverlay.alpha = 1f
                    }.start()
                } else {
                    loadingOverlay.visibility = View.GONE
                    loadingOverlay.alpha = 1f
                }
            }
            if (contentScroll.visibility != View.VISIBLE) {
                contentScroll.visibility = View.VISIBLE
                if (animate) {
                    contentScroll.alpha = 0f
                    contentScroll.animate().alpha(1f).setDuration(190L).start()
                } else {
                    contentScroll.alpha = 1f
                }
            } else {
                contentScroll.alpha = 1f
            }
        }
    }

    /**
     * Switches to the error state at once without animation, with the retry button visible; a
     * blank message falls back to the generic network error.
     */
    private fun showLoadError(message: String) {
        loadingOverlay.animate().cancel()
        contentScroll.animate().cancel()
        contentScroll.visibility = View.INVISIBLE
        contentScroll.alpha = 1f
        loadingOverlay.alpha = 1f
        loadingOverlay.visibility = View.VISIBLE
        loadingText.text = message.ifBlank { getString(R.string.courier_network_error) }
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Trimmed and lowercased first, so "Picked_Up " counts as active; null becomes empty and is
     * not active.
     */
    private fun isActiveJobStatus(status: String?): Boolean {
        val normalized = status?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return normalized in ACTIVE_JOB_STATUSES
    }

    /**
     * The result is truncated, for example 48 at density 2.625 gives 126 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Carries the fetched data from the worker thread to runOnUiThread as one value.
     */
    private data class CourierCabinetLoadResult(
        val profile: CourierProfileDto?,
        val currentJob: CourierRequestDetailDto?,
        val activeJobs: List<CourierRequestSummaryDto>,
        val unreadNews: Int
    )

    companion object {
        const val EXTRA_USER_ID = "courier_user_id"
        // Matched in onRequestPermissionsResult to pick out this activity's location request.
        private const val REQUEST_COURIER_LOCATION_PERMISSION = 2407
        // Only these statuses count as active jobs; any other status, or none, is left out.
        private val ACTIVE_JOB_STATUSES = setOf(
            "accepted",
            "to_pickup",
            "arrived_pickup",
            "picked_up",
            "on_the_way"
        )
    }
}
