/*
 * Shows the signed-in user's queue of directory listings that are awaiting moderation, and lets
 * them open, approve or reject a listing. Each load runs on a plain worker thread. It resolves the
 * user id, fetches access rights, fetches the queue only for moderators, and then posts everything
 * back to the UI thread, where the state fields are written and the views are rebuilt. Tapping a
 * queue row, or passing a listing id in the launching intent, opens a separate detail activity.
 * The in-screen detail and approve/reject path relies on selectedListingId and currentUserId being
 * set by earlier loads. Every request goes through setLoading, so the buttons stay disabled until
 * a result or an error is shown.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

class DirectoryModerationActivity : AppCompatActivity() {
    private lateinit var authRepository: AuthRepository

    private lateinit var moderationProgress: ProgressBar
    private lateinit var moderationError: TextView
    private lateinit var moderationAccessHint: TextView
    private lateinit var moderationQueue: LinearLayout
    private lateinit var moderationQueueCount: TextView
    private lateinit var moderationQueueEmpty: TextView
    private lateinit var moderationDetailBlock: View
    private lateinit var moderationActionBlock: View
    private lateinit var moderationDetailTitle: TextView
    private lateinit var moderationDetailMeta: TextView
    private lateinit var moderationDetailLogo: ImageView
    private lateinit var moderationDetailPhoto: ImageView
    private lateinit var moderationDetailPhotoHint: TextView
    private lateinit var moderationDetailDescription: TextView
    private lateinit var moderationDetailContacts: TextView
    private lateinit var moderationDetailTariff: TextView
    private lateinit var moderationDetailPeriod: TextView
    private lateinit var moderationDetailDaysLeft: TextView
    private lateinit var moderationRejectComment: EditText
    private lateinit var moderationRejectBtn: Button
    private lateinit var moderationApproveBtn: Button
    private lateinit var moderationRefreshBtn: Button

    /**
     * Zero means no authorized user has been resolved yet. It is written only on the UI thread,
     * after a successful queue load, and every action method checks it before calling the API.
     */
    private var currentUserId: Int = 0
    /**
     * Stays null until the first successful load. renderDetail reads canApprove from it, so
     * without a loaded access object the approve button stays hidden.
     */
    private var moderationAccess: DirectoryModeratorAccessDto? = null
    private var moderationItems: List<DirectoryModerationListingDto> = emptyList()
    /**
     * The listing that approve and reject act on. Only loadModerationDetail sets it, and both
     * actions return early while it is 0.
     */
    private var selectedListingId: Int = 0
    private var selectedListingDetail: DirectoryListingDetailDto? = null
    /**
     * A listing id passed in the launching intent. It is consumed once, after the first moderator
     * load that returns a non-empty queue. If the user is not a moderator or the queue is empty,
     * it is kept for a later load.
     */
    private var pendingPushListingId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_directory_moderation)
        WindowInsetsHelper.applyToContentRoot(this, true)

        authRepository = AuthRepositoryImpl(applicationContext)
        // Negative extras are clamped to 0. 0 is treated everywhere as "no listing requested".
        pendingPushListingId = intent.getIntExtra(EXTRA_OPEN_LISTING_ID, 0).coerceAtLeast(0)

        moderationProgress = findViewById(R.id.directoryModerationProgress)
        moderationError = findViewById(R.id.directoryModerationError)
        moderationAccessHint = findViewById(R.id.directoryModerationAccessHint)
        moderationQueue = findViewById(R.id.directoryModerationQueue)
        moderationQueueCount = findViewById(R.id.directoryModerationQueueCount)
        moderationQueueEmpty = findViewById(R.id.directoryModerationQueueEmpty)
        moderationDetailBlock = findViewById(R.id.directoryModerationDetailBlock)
        moderationActionBlock = findViewById(R.id.directoryModerationActionBlock)
        moderationDetailTitle = findViewById(R.id.directoryModerationDetailTitle)
        moderationDetailMeta = findViewById(R.id.directoryModerationDetailMeta)
        moderationDetailLogo = findViewById(R.id.directoryModerationDetailLogo)
        moderationDetailPhoto = findViewById(R.id.directoryModerationDetailPhoto)
        moderationDetailPhotoHint = findViewById(R.id.directoryModerationDetailPhotoHint)
        moderationDetailDescription = findViewById(R.id.directoryModerationDetailDescription)
        moderationDetailContacts = findViewById(R.id.directoryModerationDetailContacts)
        moderationDetailTariff = findViewById(R.id.directoryModerationDetailTariff)
        moderationDetailPeriod = findViewById(R.id.directoryModerationDetailPeriod)
        moderationDetailDaysLeft = findViewById(R.id.directoryModerationDetailDaysLeft)
        moderationRejectComment = findViewById(R.id.directoryModerationRejectComment)
        moderationRejectBtn = findViewById(R.id.directoryModerationRejectBtn)
        moderationApproveBtn = findViewById(R.id.directoryModerationApproveBtn)
        moderationRefreshBtn = findViewById(R.id.directoryModerationRefreshBtn)

        findViewById<View>(R.id.directoryModerationBack).setOnClickListener { finish() }

        moderationRefreshBtn.setOnClickListener {
            loadQueueAndAccess()
        }
        moderationRejectBtn.setOnClickListener { onRejectClick() }
        moderationApproveBtn.setOnClickListener { onApproveClick() }

        // The first load starts here. onResume skips it while currentUserId is still 0, so the
        // screen does not load twice on launch unless that first load has already finished.
        loadQueueAndAccess()
    }

    override fun onResume() {
        super.onResume()
        // This reloads only after a user has been resolved. Returning from the detail activity
        // therefore refreshes the queue, which matters after a listing was moderated there.
        if (currentUserId > 0) {
            loadQueueAndAccess()
        }
    }

    /**
     * Disabling refresh, reject and approve together prevents overlapping requests and duplicate
     * approve or reject submissions while a worker thread is running.
     */
    private fun setLoading(loading: Boolean) {
        moderationProgress.visibility = if (loading) View.VISIBLE else View.GONE
        moderationRefreshBtn.isEnabled = !loading
        moderationRejectBtn.isEnabled = !loading
        moderationApproveBtn.isEnabled = !loading
    }

    /**
     * Entry point for both the initial load and every refresh. It hides the detail and action
     * blocks, so any previously open listing disappears until a detail is loaded again.
     */
    private fun loadQueueAndAccess() {
        setLoading(true)
        moderationError.visibility = View.GONE
        moderationAccessHint.visibility = View.GONE
        moderationDetailBlock.visibility = View.GONE
        moderationActionBlock.visibility = View.GONE

        Thread {
            // This may call refreshProfileWithRetry, so it must run here on the worker thread and
            // not on the UI thread.
            val userId = resolveAuthorizedUserId()
            if (userId <= 0) {
                runOnUiThread {
                    setLoading(false)
                    moderationError.visibility = View.VISIBLE
                    moderationError.text = getString(R.string.directory_create_requires_auth)
                }
                return@Thread
            }

            try {
                val access = DirectoryApi.fetchModerationAccess(userId = userId)
                // The queue is requested only when access says the user is a moderator. For others
                // an empty list is used, and the no-access hint is shown later.
                val queue = if (access.isModerator) {
                    // Only the first page is fetched: status on_moderation, offset 0, at most 100
                    // rows. Listings beyond that page are not shown, and the count label reports
                    // the number of items returned.
                    DirectoryApi.fetchModerationListings(
                        userId = userId,
                        status = "on_moderation",
                        limit = 100,
                        offset = 0
                    )
                } else {
                    emptyList()
                }

                // All state fields are assigned here on the UI thread and never on the worker
                // thread. The render methods and the click handlers therefore always see a
                // consistent snapshot.
                runOnUiThread {
                    currentUserId = userId
                    moderationAccess = access
                    moderationItems = queue
                    renderQueue()
                    setLoading(false)

                    if (!access.isModerator) {
                        moderationAccessHint.visibility = View.VISIBLE
                        moderationAccessHint.text = getString(R.string.directory_moderation_no_access)
                        return@runOnUiThread
                    }

                    if (queue.isEmpty()) {
                        moderationQueueEmpty.visibility = View.VISIBLE
                        return@runOnUiThread
                    }

                    val fromPush = pendingPushListingId
                    val target = when {
                        // The pushed id is opened only if it is actually in the fetched queue. An
                        // id that is already moderated, or outside the first 100 rows, is silently
                        // dropped.
                        fromPush > 0 && queue.any { it.id == fromPush } -> fromPush
                        else -> null
                    }
                    // The id is cleared before navigating, so a later refresh or onResume does not
                    // reopen the same listing.
                    pendingPushListingId = 0
                    if (target != null) {
                        openModerationDetail(target)
                    }
                }
            } catch (error: Exception) {
                runOnUiThread {
                    setLoading(false)
                    moderationError.visibility = View.VISIBLE
                    moderationError.text = formatError(error, R.string.directory_moderation_load_error)
                }
            }
        }.start()
    }

    /**
     * Rebuilds the whole list from moderationItems on every call. Rows are recreated rather than
     * reused, so the cost grows with the queue size.
     */
    private fun renderQueue() {
        moderationQueue.removeAllViews()
        moderationQueueCount.text = getString(R.string.directory_moderation_queue_count, moderationItems.size)
        moderationQueueEmpty.visibility = if (moderationItems.isEmpty()) View.VISIBLE else View.GONE

        moderationItems.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_directory_moderation_queue, moderationQueue, false)

            val logo = row.findViewById<ImageView>(R.id.directoryModerationQueueItemLogo)
            val preview = row.findViewById<ImageView>(R.id.directoryModerationQueueItemPreview)
            val title = row.findViewById<TextView>(R.id.directoryModerationQueueItemTitle)
            val meta = row.findViewById<TextView>(R.id.directoryModerationQueueItemMeta)
            val tariff = row.findViewById<TextView>(R.id.directoryModerationQueueItemTariff)
            val status = row.findViewById<TextView>(R.id.directoryModerationQueueItemStatus)

            // Blank titles, or the literal text null or undefined, fall back to a generic title
            // that includes the listing id.
            val safeTitle = normalizeNullableText(item.title)
                ?: getString(R.string.directory_listing_title_fallback, item.id)
            title.text = safeTitle

            // The owner shown is the organization name first, then the person's name, then a "not
            // specified" label.
            val owner = normalizeNullableText(item.organizationName)
                ?: normalizeNullableText(item.ownerName)
                ?: getString(R.string.directory_value_not_specified)
            // Null category parts are dropped before joining. A listing with only a category shows
            // it without a trailing separator.
            val categoryLine = listOfNotNull(item.categoryName, item.subcategoryName).joinToString(" / ")
            val createdAt = formatIsoDateToRu(item.createdAt)
            // The meta line keeps only the non-null, non-blank parts. For example, owner "Shop",
            // an empty category line and no date give just "Shop".
            meta.text = listOf(
                owner,
                categoryLine,
                createdAt?.let { getString(R.string.directory_moderation_created_at_format, it) }
            ).filterNotNull().filter { it.isNotBlank() }.joinToString(" • ")

            tariff.text = formatModerationQueueTariffLine(item)

            status.text = resolveStatusLabel(item.status)
            applyModerationStatusStyle(status, item.status)

            DirectoryImageCache.load(logo, item.logoUrl, R.drawable.img_avatar_placeholder)
            // The preview uses the listing photo and falls back to the logo URL. The logo view
            // itself has no second URL to fall back to.
            DirectoryImageCache.loadWithFallback(
                imageView = preview,
                primaryRawUrl = item.photoUrl,
                fallbackRawUrl = item.logoUrl,
                placeholderRes = R.drawable.img_ad_pharmacy
            )

            row.alpha = 1f
            row.setOnClickListener {
                openModerationDetail(item.id)
            }
            moderationQueue.addView(row)
        }
    }

    /**
     * Navigates to the separate detail activity instead of rendering inside this screen. Ids of 0
     * or below are ignored.
     */
    private fun openModerationDetail(listingId: Int) {
        if (listingId <= 0) return
        runCatching {
            startActivity(
                Intent(this, DirectoryModerationDetailActivity::class.java)
                    .putExtra(
                        "directory_moderation_detail_listing_id",
                        listingId
                    )
            )
        }.onFailure {
            Toast.makeText(this, getString(R.string.directory_detail_open_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads one listing into this screen's own detail block. It sets selectedListingId first, so
     * the approve and reject buttons target this listing even before the fetch returns.
     */
    private fun loadModerationDetail(listingId: Int) {
        if (listingId <= 0 || currentUserId <= 0) return
        selectedListingId = listingId
        renderQueue()
        moderationDetailBlock.visibility = View.GONE
        moderationActionBlock.visibility = View.GONE
        moderationError.visibility = View.GONE
        setLoading(true)

        Thread {
            try {
                val detail = DirectoryApi.fetchModerationListingDetail(
                    listingId = listingId,
                    userId = currentUserId
                )
                runOnUiThread {
                    selectedListingDetail = detail
                    renderDetail(detail)
                    setLoading(false)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    setLoading(false)
                    moderationError.visibility = View.VISIBLE
                    moderationError.text = formatError(error, R.string.directory_detail_load_error)
                }
            }
        }.start()
    }

    /**
     * Makes the detail and action blocks visible, then fills them from the detail DTO. The
     * matching queue row, when one exists, is used as a fallback source.
     */
    private fun renderDetail(detail: DirectoryListingDetailDto) {
        moderationDetailBlock.visibility = View.VISIBLE
        moderationActionBlock.visibility = View.VISIBLE

        val safeTitle = normalizeNullableText(detail.title)
            ?: getString(R.string.directory_listing_title_fallback, detail.id)
        moderationDetailTitle.text = safeTitle

        val placementLabel = if (detail.placementType == "organization") {
            getString(R.string.directory_placement_org)
        } else {
            getString(R.string.directory_placement_individual)
        }
        // Null when the listing is not in the current queue. Every value derived from queueRow
        // then simply falls back or is left out.
        val queueRow = moderationItems.firstOrNull { it.id == detail.id }
        val queueCreatedAt = formatIsoDateToRu(queueRow?.createdAt)
        val queueCreatedPart = queueCreatedAt?.let { getString(R.string.directory_moderation_created_at_format, it) }
        // The creation date comes only from the queue row and is appended after a bullet. Without
        // a matching row, the meta line shows just the status and the placement.
        moderationDetailMeta.text = getString(
            R.string.directory_moderation_meta_format,
            resolveStatusLabel(detail.status),
            placementLabel
        ) + (queueCreatedPart?.let { " • $it" } ?: "")

        // Uses the same normalization as titles, so a literal null description shows the "no
        // description" text.
        val description = normalizeNullableText(detail.description)
        moderationDetailDescription.text = description ?: getString(R.string.directory_detail_no_description)

        DirectoryImageCache.loadWithFallback(
            imageView = moderationDetailLogo,
            primaryRawUrl = detail.logoUrl,
            fallbackRawUrl = queueRow?.logoUrl,
            placeholderRes = R.drawable.img_avatar_placeholder
        )

        // Photo fallback order: the first non-blank entry of photoUrls, then detail.photoUrl, the
        // queue photo, the detail logo, and finally the queue logo. Only the first step skips
        // blank values.
        val photoUrl = detail.photoUrls.firstOrNull { it.isNotBlank() }
            ?: detail.photoUrl
            ?: queueRow?.photoUrl
            ?: detail.logoUrl
            ?: queueRow?.logoUrl
        DirectoryImageCache.load(moderationDetailPhoto, photoUrl, R.drawable.img_ad_pharmacy)

        // The hint is based on the normalized value. A chosen URL that is blank, or the text null,
        // still shows the "no photos" hint.
        val normalizedPhotoUrl = normalizeNullableText(photoUrl)
        if (normalizedPhotoUrl.isNullOrBlank()) {
            moderationDetailPhotoHint.text = getString(R.string.directory_moderation_no_photos)
            moderationDetailPhotoHint.visibility = View.VISIBLE
        } else {
            moderationDetailPhotoHint.visibility = View.GONE
        }

        // Contact lines appear in a fixed order: phone, WhatsApp, Telegram, address. Each line is
        // added only when its field survives normalization.
        val contactLines = buildList {
            normalizeNullableText(detail.phone)?.let { add(getString(R.string.directory_listing_phone_format, it)) }
            normalizeNullableText(detail.whatsapp)?.let { add(getString(R.string.directory_detail_whatsapp_format, it)) }
            normalizeNullableText(detail.telegram)?.let { add(getString(R.string.directory_detail_telegram_format, it)) }
            normalizeNullableText(detail.address)?.let { add(getString(R.string.directory_listing_address_format, it)) }
        }
        moderationDetailContacts.text = (contactLines.ifEmpty {
            listOf(getString(R.string.directory_listing_contacts_empty))
        }).joinToString("\n")

        val tariffName = normalizeNullableText(detail.ownerTariffName)
            ?: normalizeNullableText(queueRow?.tariffName)
        moderationDetailTariff.text = getString(
            R.string.directory_moderation_tariff_format,
            tariffName ?: getString(R.string.directory_value_not_specified)
        )

        val startDateText = formatIsoDateToRu(detail.ownerPeriodStartsAt)
        // The end date comes from the detail, or else from the queue row. The start date has no
        // such fallback.
        val endDateText = formatIsoDateToRu(detail.ownerPeriodEndsAt ?: queueRow?.periodEndsAt)
        // With both dates the period reads as a range. With only an end date it reads as "until"
        // that date. A start date alone counts as unknown.
        val periodText = when {
            !startDateText.isNullOrBlank() && !endDateText.isNullOrBlank() -> {
                getString(R.string.directory_moderation_period_format, startDateText, endDateText)
            }
            !endDateText.isNullOrBlank() -> {
                getString(R.string.directory_moderation_period_until_format, endDateText)
            }
            else -> getString(R.string.directory_moderation_period_unknown)
        }
        moderationDetailPeriod.text = periodText

        val daysLeft = detail.ownerDaysLeft
        moderationDetailDaysLeft.text = if (daysLeft == null) {
            getString(R.string.directory_moderation_days_left_unknown)
        } else {
            // Negative remaining days are shown as 0. A null value shows the "unknown" text
            // instead.
            getString(R.string.directory_moderation_days_left_format, daysLeft.coerceAtLeast(0))
        }

        // Approve is shown only when access explicitly allows it. Reject stays visible whenever
        // the action block is visible.
        val canApprove = moderationAccess?.canApprove == true
        moderationApproveBtn.visibility = if (canApprove) View.VISIBLE else View.GONE
    }

    /**
     * Approves the listing in selectedListingId. On success it clears the reject comment and
     * reloads the queue, which hides the detail block again.
     */
    private fun onApproveClick() {
        if (selectedListingId <= 0 || currentUserId <= 0) return
        setLoading(true)
        Thread {
            try {
                DirectoryApi.approveModerationListing(
                    listingId = selectedListingId,
                    userId = currentUserId
                )
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.directory_moderation_approve_success), Toast.LENGTH_SHORT).show()
                    moderationRejectComment.text?.clear()
                    // loadQueueAndAccess turns the loading state back on itself, so
                    // setLoading(false) is not called on this path.
                    loadQueueAndAccess()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    setLoading(false)
                    Toast.makeText(this, formatError(error, R.string.directory_moderation_approve_error), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Rejecting requires a comment. The text is trimmed first, so input made only of whitespace
     * counts as empty and no request is sent.
     */
    private fun onRejectClick() {
        if (selectedListingId <= 0 || currentUserId <= 0) return
        // The trimmed comment is captured on the UI thread before the worker starts. Later edits
        // to the field do not affect the request.
        val comment = moderationRejectComment.text?.toString()?.trim().orEmpty()
        if (comment.isBlank()) {
            Toast.makeText(this, getString(R.string.directory_moderation_reject_comment_required), Toast.LENGTH_SHORT).show()
            return
        }

        setLoading(true)
        Thread {
            try {
                DirectoryApi.rejectModerationListing(
                    listingId = selectedListingId,
                    userId = currentUserId,
                    moderationComment = comment
                )
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.directory_moderation_reject_success), Toast.LENGTH_SHORT).show()
                    moderationRejectComment.text?.clear()
                    loadQueueAndAccess()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    setLoading(false)
                    Toast.makeText(this, formatError(error, R.string.directory_moderation_reject_error), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Returns the authorized profile id, or 0. The cached state is tried first, and the profile is
     * refreshed only when the cache is not Authorized.
     */
    private fun resolveAuthorizedUserId(): Int {
        val cached = authRepository.getCachedAuthState()
        if (cached is AuthState.Authorized) {
            // A null id becomes 0, and a negative id is clamped to 0. In both cases the caller
            // treats the user as not authorized.
            return cached.profile.id?.toInt()?.coerceAtLeast(0) ?: 0
        }

        val refreshed = authRepository.refreshProfileWithRetry()
        if (refreshed is AuthState.Authorized) {
            return refreshed.profile.id?.toInt()?.coerceAtLeast(0) ?: 0
        }
        return 0
    }

    /**
     * Returns the trimmed text, or null for empty input, whitespace, or the words null or
     * undefined in any letter case.
     */
    private fun normalizeNullableText(raw: String?): String? {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return null
        val lowered = value.lowercase(Locale.ROOT)
        if (lowered == "null" || lowered == "undefined") return null
        return value
    }

    /**
     * Takes the first 10 characters as yyyy-MM-dd and returns dd.MM.yyyy. Any time part after them
     * is ignored. Only the part lengths are checked, so the characters are passed through
     * unvalidated.
     */
    private fun formatIsoDateToRu(rawIso: String?): String? {
        val value = rawIso.orEmpty().trim()
        if (value.length < 10) return null
        val datePart = value.substring(0, 10)
        val parts = datePart.split("-")
        // Input without exactly two hyphens in its first 10 characters returns null. Callers then
        // omit the date or use a fallback text.
        if (parts.size != 3) return null
        val year = parts[0]
        val month = parts[1]
        val day = parts[2]
        if (year.length != 4 || month.length != 2 || day.length != 2) return null
        return String.format(Locale.forLanguageTag("ru-RU"), "%s.%s.%s", day, month, year)
    }

    /**
     * Строка тарифа в очереди: название, дни тарифа и дата окончания периода (с сервера или от сегодня по длительности тарифа).
     */
    private fun formatModerationQueueTariffLine(item: DirectoryModerationListingDto): String {
        // Only positive durations count, so a duration of 0 or a negative one behaves like a
        // missing duration.
        val name = normalizeNullableText(item.tariffName)
        val days = item.tariffDurationDays?.takeIf { it > 0 }
        val periodFromTariff = days?.let { computePeriodEndFromToday(it) }
        // The server's period end always wins. The date computed from today plus the duration is
        // used only when the server value is missing or malformed.
        val periodEnd = formatIsoDateToRu(item.periodEndsAt) ?: periodFromTariff?.let { formatIsoDateToRu(it) }
        // Without a tariff name, the "unknown" text is used even when a duration or an end date
        // exists. For example, name Basic with 30 days and no server end date shows Basic, 30 and
        // the date 30 days from today.
        return when {
            name != null && days != null && periodEnd != null ->
                getString(R.string.directory_moderation_queue_tariff_period_with_days, name, days, periodEnd)
            name != null && periodEnd != null ->
                getString(R.string.directory_moderation_queue_tariff_period, name, periodEnd)
            name != null -> getString(R.string.directory_moderation_queue_tariff_only, name)
            else -> getString(R.string.directory_moderation_queue_tariff_unknown)
        }
    }

    /** Конец периода при отсутствии даты с сервера: сегодня + длительность тарифа. */
    private fun computePeriodEndFromToday(durationDays: Int): String {
        // The clamp keeps the result at least one day ahead. LocalDate.toString yields yyyy-MM-dd,
        // which formatIsoDateToRu accepts.
        val days = durationDays.coerceAtLeast(1)
        return LocalDate.now().plusDays(days.toLong()).toString()
    }

    /**
     * Matches known statuses after trimming and lowercasing. Unknown values are shown as received,
     * untrimmed, and a blank value shows the generic empty label.
     */
    private fun resolveStatusLabel(statusRaw: String): String {
        return when (statusRaw.trim().lowercase(Locale.ROOT)) {
            "on_moderation" -> getString(R.string.directory_status_on_moderation)
            "active" -> getString(R.string.directory_status_active)
            "expired" -> getString(R.string.directory_status_expired)
            "blocked" -> getString(R.string.directory_status_blocked)
            "draft" -> getString(R.string.directory_status_draft)
            else -> statusRaw.ifBlank { getString(R.string.profile_data_empty) }
        }
    }

    /**
     * Uses the same trim and lowercase matching as resolveStatusLabel, so the label and its style
     * always agree for a given status string.
     */
    private fun applyModerationStatusStyle(view: TextView, statusRaw: String) {
        when (statusRaw.trim().lowercase(Locale.ROOT)) {
            "on_moderation" -> {
                view.background = getDrawable(R.drawable.bg_directory_owner_status_moderation)
                view.setTextColor(0xFF92400E.toInt())
            }
            "active" -> {
                view.background = getDrawable(R.drawable.bg_directory_owner_status_active)
                view.setTextColor(0xFF166534.toInt())
            }
            "expired" -> {
                // Expired and blocked share the inactive background and the same text color.
                view.background = getDrawable(R.drawable.bg_directory_owner_status_inactive)
                view.setTextColor(0xFFB42318.toInt())
            }
            "blocked" -> {
                view.background = getDrawable(R.drawable.bg_directory_owner_status_inactive)
                view.setTextColor(0xFFB42318.toInt())
            }
            else -> {
                view.background = getDrawable(R.drawable.bg_directory_owner_status_other)
                view.setTextColor(0xFF344054.toInt())
            }
        }
    }

    /**
     * For HTTP errors, shows the message field of a JSON body, or else the whole body. For
     * example, a body with a blank message, or a body that is not JSON, is shown raw. Any other
     * exception shows the fallback string.
     */
    private fun formatError(error: Exception, fallbackRes: Int): String {
        if (error is DirectoryApiHttpException) {
            val body = error.responseBody.trim()
            if (body.isNotBlank()) {
                val parsed = runCatching {
                    val root = JSONObject(body)
                    root.optString("message", "").ifBlank { body }
                }.getOrDefault(body)
                if (!parsed.isNullOrBlank()) return parsed
            }
        }
        return getString(fallbackRes)
    }

    companion object {
        /**
         * The intent extra that carries a listing id to open once the queue has loaded. Its value
         * is read once in onCreate.
         */
        const val EXTRA_OPEN_LISTING_ID = "directory_moderation_listing_id"
    }
}
