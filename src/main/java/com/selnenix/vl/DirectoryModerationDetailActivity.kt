/*
 * Shows one directory listing that is waiting for moderation and lets a moderator approve or
 * reject it. onCreate binds the views and calls loadDetail. loadDetail resolves the signed-in user
 * id on a background thread, fetches the moderator's access rights and the listing detail, and
 * then passes both to the UI thread, where renderDetail fills every section. The user id, access
 * and detail are stored only after both fetches succeed, and the approve and reject handlers do
 * nothing until the user id is set. A successful approve or reject returns RESULT_OK and closes
 * the screen, while a failure shows a message from formatError and re-enables the buttons.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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
import kotlin.concurrent.thread
import org.json.JSONObject

class DirectoryModerationDetailActivity : AppCompatActivity() {

    /**
     * Key under which the caller passes the listing id as an Int; a missing or negative value
     * becomes 0 and is shown as an invalid-id error.
     */
    companion object {
        const val EXTRA_LISTING_ID = "directory_moderation_detail_listing_id"
    }

    private lateinit var progress: ProgressBar
    private lateinit var error: TextView
    private lateinit var content: View
    private lateinit var actionBlock: View
    private lateinit var titleView: TextView
    private lateinit var metaView: TextView
    private lateinit var sectionView: TextView
    private lateinit var logoView: ImageView
    private lateinit var photoView: ImageView
    private lateinit var photoHintView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var contactsView: TextView
    private lateinit var tariffView: TextView
    private lateinit var periodView: TextView
    private lateinit var daysLeftView: TextView
    private lateinit var balanceSourceView: TextView
    private lateinit var balanceChargeView: TextView
    private lateinit var balanceEnoughView: TextView
    private lateinit var rejectComment: EditText
    private lateinit var rejectBtn: Button
    private lateinit var approveBtn: Button

    private lateinit var authRepository: AuthRepository

    /**
     * Stays 0 when the extra is missing or negative; loadDetail and both action handlers treat any
     * value not above 0 as unusable.
     */
    private var listingId: Int = 0
    /**
     * Written only on the UI thread after a successful load; while it is 0 the approve and reject
     * handlers return without doing anything.
     */
    private var currentUserId: Int = 0
    /**
     * Moderator rights from the last successful load; renderDetail reads canApprove from it, so it
     * must be assigned before renderDetail runs, as loadDetail does.
     */
    private var access: DirectoryModeratorAccessDto? = null
    private var detail: DirectoryListingDetailDto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_directory_moderation_detail)
        WindowInsetsHelper.applyToContentRoot(this, true)

        authRepository = AuthRepositoryImpl(applicationContext)
        listingId = intent.getIntExtra(EXTRA_LISTING_ID, 0).coerceAtLeast(0)

        progress = findViewById(R.id.directoryModerationDetailProgress)
        error = findViewById(R.id.directoryModerationDetailError)
        content = findViewById(R.id.directoryModerationDetailContent)
        actionBlock = findViewById(R.id.directoryModerationDetailActionBlock)
        titleView = findViewById(R.id.directoryModerationDetailTitle)
        metaView = findViewById(R.id.directoryModerationDetailMeta)
        sectionView = findViewById(R.id.directoryModerationDetailSection)
        logoView = findViewById(R.id.directoryModerationDetailLogo)
        photoView = findViewById(R.id.directoryModerationDetailPhoto)
        photoHintView = findViewById(R.id.directoryModerationDetailPhotoHint)
        descriptionView = findViewById(R.id.directoryModerationDetailDescription)
        contactsView = findViewById(R.id.directoryModerationDetailContacts)
        tariffView = findViewById(R.id.directoryModerationDetailTariff)
        periodView = findViewById(R.id.directoryModerationDetailPeriod)
        daysLeftView = findViewById(R.id.directoryModerationDetailDaysLeft)
        balanceSourceView = findViewById(R.id.directoryModerationDetailBalanceSource)
        balanceChargeView = findViewById(R.id.directoryModerationDetailBalanceCharge)
        balanceEnoughView = findViewById(R.id.directoryModerationDetailBalanceEnough)
        rejectComment = findViewById(R.id.directoryModerationDetailRejectComment)
        rejectBtn = findViewById(R.id.directoryModerationDetailRejectBtn)
        approveBtn = findViewById(R.id.directoryModerationDetailApproveBtn)

        findViewById<View>(R.id.directoryModerationDetailBack).setOnClickListener { finish() }
        rejectBtn.setOnClickListener { onRejectClick() }
        approveBtn.setOnClickListener { onApproveClick() }

        loadDetail()
    }

    /**
     * Disables both action buttons while a request is running so a second approve or reject cannot
     * start on top of it; every failure path calls this with false to give the buttons back.
     */
    private fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        rejectBtn.isEnabled = !loading
        approveBtn.isEnabled = !loading
    }

    private fun loadDetail() {
        val resolvedListingId = listingId
        // An invalid id never reaches the network; the error is shown and the spinner is never
        // started.
        if (resolvedListingId <= 0) {
            error.visibility = View.VISIBLE
            error.text = getString(R.string.directory_invalid_listing_id)
            return
        }
        setLoading(true)
        // Hides the previous error, content and actions so only the spinner is visible until a
        // result arrives.
        error.visibility = View.GONE
        content.visibility = View.GONE
        actionBlock.visibility = View.GONE

        thread {
            // Called on the worker thread because resolveAuthorizedUserId may fall back to
            // refreshProfileWithRetry, which is kept off the UI thread here.
            val userId = resolveAuthorizedUserId()
            if (userId <= 0) {
                runOnUiThread {
                    setLoading(false)
                    error.visibility = View.VISIBLE
                    error.text = getString(R.string.directory_create_requires_auth)
                }
                return@thread
            }
            try {
                // Both requests run one after the other on this thread; if either throws, nothing
                // is stored and the catch branch shows the error, so access and detail are never
                // half updated.
                val accessDto = DirectoryApi.fetchModerationAccess(userId)
                val detailDto = DirectoryApi.fetchModerationListingDetail(
                    listingId = resolvedListingId,
                    userId = userId,
                )
                runOnUiThread {
                    // The fields are written inside runOnUiThread, so they are touched only on the
                    // UI thread, the same thread the click handlers read them on.
                    currentUserId = userId
                    access = accessDto
                    detail = detailDto
                    renderDetail(detailDto)
                    setLoading(false)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    setLoading(false)
                    this.error.visibility = View.VISIBLE
                    val errorMessage = formatError(
                        error = error,
                        fallbackRes = R.string.directory_detail_load_error,
                    )
                    this.error.text = errorMessage
                }
            }
        }
    }

    private fun renderDetail(item: DirectoryListingDetailDto) {
        content.visibility = View.VISIBLE
        actionBlock.visibility = View.VISIBLE

        // A missing title, including the literal texts null or undefined, falls back to a generic
        // title built from the listing id.
        titleView.text = normalizeNullableText(item.title) ?: getString(
            R.string.directory_listing_title_fallback,
            item.id,
        )
        // Any placement type other than exactly organization, including null or different casing,
        // is shown as individual.
        val placementLabel = if (item.placementType == "organization") {
            getString(R.string.directory_placement_org)
        } else {
            getString(R.string.directory_placement_individual)
        }
        metaView.text = getString(
            R.string.directory_moderation_meta_format,
            resolveStatusLabel(item.status),
            placementLabel,
        )
        // Category and subcategory are joined only where present: both give Category /
        // Subcategory, one gives just that name, and none gives an empty string that the next line
        // replaces.
        val sectionRaw = listOfNotNull(
            normalizeNullableText(item.categoryName),
            normalizeNullableText(item.subcategoryName),
        ).joinToString(" / ")
        sectionView.text = sectionRaw.ifBlank { getString(R.string.directory_moderation_section_unknown) }
        descriptionView.text = normalizeNullableText(item.description)
            ?: getString(R.string.directory_detail_no_description)

        DirectoryImageCache.load(
            imageView = logoView,
            rawUrl = item.logoUrl,
            placeholderRes = R.drawable.img_avatar_placeholder,
        )
        // The large photo prefers the first gallery URL, then the single photo URL, then the logo;
        // normalizeNullableText turns blank or placeholder values into null so the chain moves on.
        val mainPhotoUrl = normalizeNullableText(item.photoUrls.firstOrNull())
            ?: normalizeNullableText(item.photoUrl)
            ?: normalizeNullableText(item.logoUrl)
        DirectoryImageCache.load(
            imageView = photoView,
            rawUrl = mainPhotoUrl,
            placeholderRes = R.drawable.img_ad_pharmacy,
        )
        // Tapping the logo opens the viewer on the logo alone and does nothing when the logo URL
        // is empty.
        logoView.setOnClickListener {
            val src = normalizeNullableText(item.logoUrl) ?: return@setOnClickListener
            openPhotoViewer(listOf(src), 0)
        }
        // The gallery is rebuilt on each tap from photoUrls and photoUrl only, so when the large
        // photo came from the logo fallback the gallery is empty and the tap is ignored.
        photoView.setOnClickListener {
            val gallery = buildPhotoGallery(item)
            if (gallery.isEmpty()) return@setOnClickListener
            openPhotoViewer(gallery, 0)
        }
        // The hint appears only when all three photo sources are empty.
        photoHintView.visibility = if (normalizeNullableText(mainPhotoUrl).isNullOrBlank()) {
            photoHintView.text = getString(R.string.directory_moderation_no_photos)
            View.VISIBLE
        } else {
            View.GONE
        }

        // Each contact line appears only when its value is present, in the order phone, WhatsApp,
        // Telegram, address; with none, the single empty-contacts text is shown.
        val contacts = listOfNotNull(
            normalizeNullableText(item.phone)?.let {
                getString(R.string.directory_listing_phone_format, it)
            },
            normalizeNullableText(item.whatsapp)?.let {
                getString(R.string.directory_detail_whatsapp_format, it)
            },
            normalizeNullableText(item.telegram)?.let {
                getString(R.string.directory_detail_telegram_format, it)
            },
            normalizeNullableText(item.address)?.let {
                getString(R.string.directory_listing_address_format, it)
            },
        )
        contactsView.text = (contacts.ifEmpty { listOf(getString(R.string.directory_listing_contacts_empty)) })
            .joinToString("\n")

        // The owner's tariff name wins over the name stored in the tariff snapshot.
        val tariffName = normalizeNullableText(item.ownerTariffName)
            ?: normalizeNullableText(item.tariffSnapshotName)
        // A duration of 0 or less counts as unknown, so it cannot produce an estimated end date or
        // a days-left figure.
        val tariffDurationDays = item.tariffSnapshotDurationDays?.takeIf { it > 0 }
        tariffView.text = getString(
            R.string.directory_moderation_tariff_format,
            tariffName ?: getString(R.string.directory_value_not_specified),
        )

        // Each result is dd.MM.yyyy text, or null when the raw value is not in ISO form.
        val startIso = formatIsoDateToRu(item.ownerPeriodStartsAt)
        var endIso = formatIsoDateToRu(item.ownerPeriodEndsAt)
        // Without an owner end date, the end is estimated as today plus the snapshot duration; for
        // example, a 30-day tariff gives a date 30 days from today.
        if (endIso == null) {
            endIso = tariffDurationDays?.let { formatIsoDateToRu(computePeriodEndFromToday(it)) }
        }
        // When the owner start is missing but a duration is known, today is used as the start,
        // matching the estimated end above.
        val effectiveStart = startIso ?: tariffDurationDays?.let { formatIsoDateToRu(LocalDate.now().toString()) }
        // The branches are checked in order: real start and end, then estimated start with an end,
        // then end only, then unknown. The third branch is reached when an end exists but neither
        // a start nor a positive duration does.
        periodView.text = when {
            !startIso.isNullOrBlank() && !endIso.isNullOrBlank() ->
                getString(R.string.directory_moderation_period_format, startIso, endIso)
            !effectiveStart.isNullOrBlank() && !endIso.isNullOrBlank() ->
                getString(R.string.directory_moderation_period_format, effectiveStart, endIso)
            !endIso.isNullOrBlank() ->
                getString(R.string.directory_moderation_period_until_format, endIso)
            else -> getString(R.string.directory_moderation_period_unknown)
        }

        // Owner days left win; otherwise the full snapshot duration is shown as days left. A
        // negative count such as -3 is displayed as 0.
        val daysLeft = item.ownerDaysLeft ?: tariffDurationDays
        daysLeftView.text = if (daysLeft != null) {
            getString(R.string.directory_moderation_days_left_format, daysLeft.coerceAtLeast(0))
                ?: getString(R.string.directory_moderation_days_left_unknown)
        } else {
            getString(R.string.directory_moderation_days_left_unknown)
        }

        // Only the exact values user_tokens and org_tokens are recognised; anything else,
        // including null, reads as not specified.
        val sourceLabel = when (normalizeNullableText(item.moderationChargeSource)) {
            "user_tokens" -> getString(R.string.directory_moderation_charge_source_user)
            "org_tokens" -> getString(R.string.directory_moderation_charge_source_org)
            else -> getString(R.string.directory_value_not_specified)
        }
        // Missing or negative amounts and balances are shown as 0; for example, a balance of -5 is
        // displayed as 0.
        val chargeAmount = (item.moderationChargeAmount ?: 0).coerceAtLeast(0)
        val chargeBalance = (item.moderationChargeBalance ?: 0).coerceAtLeast(0)
        val chargeEnough = item.moderationChargeEnoughTokens
        balanceSourceView.text = getString(
            R.string.directory_moderation_balance_source_format,
            sourceLabel,
            chargeBalance,
        )
        balanceChargeView.text = getString(
            R.string.directory_moderation_balance_charge_format,
            chargeAmount,
            chargeBalance,
        )
        // The flag is a nullable Boolean, so there are three states (enough, not enough and
        // unknown), each with its own text, background and text colour below.
        val enoughLabel = when (chargeEnough) {
            true -> getString(R.string.directory_moderation_charge_enough_yes)
            false -> getString(R.string.directory_moderation_charge_enough_no)
            else -> getString(R.string.directory_value_not_specified)
        }
        balanceEnoughView.text = getString(R.string.directory_moderation_balance_enough_format, enoughLabel)
        when (chargeEnough) {
            true -> {
                balanceEnoughView.background = getDrawable(R.drawable.bg_directory_owner_status_active)
                balanceEnoughView.setTextColor(0xFF166534.toInt())
            }
            false -> {
                balanceEnoughView.background = getDrawable(R.drawable.bg_directory_owner_status_inactive)
                balanceEnoughView.setTextColor(0xFFB42318.toInt())
            }
            else -> {
                balanceEnoughView.background = getDrawable(R.drawable.bg_directory_owner_status_other)
                balanceEnoughView.setTextColor(0xFF344054.toInt())
            }
        }

        // Approve is shown only when access reports canApprove as true, and a null access hides
        // it; reject stays visible together with the action block.
        approveBtn.visibility = if (access?.canApprove == true) View.VISIBLE else View.GONE
    }

    /**
     * Works only after a successful load, because currentUserId is set only then. On success the
     * caller receives RESULT_OK and the screen closes; on failure the buttons are re-enabled and
     * the error is shown as a toast while the screen stays open.
     */
    private fun onApproveClick() {
        val resolvedListingId = listingId
        val resolvedUserId = currentUserId
        if (resolvedListingId <= 0 || resolvedUserId <= 0) return
        setLoading(true)
        thread {
            try {
                DirectoryApi.approveModerationListing(
                    listingId = resolvedListingId,
                    userId = resolvedUserId,
                )
                runOnUiThread {
                    Toast.makeText(
                        this,
                        getString(R.string.directory_moderation_approve_success),
                        Toast.LENGTH_SHORT,
                    ).show()
                    setResult(RESULT_OK)
                    finish()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    setLoading(false)
                    val message = formatError(
                        error = error,
                        fallbackRes = R.string.directory_moderation_approve_error,
                    )
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Rejection needs a comment that is not empty after trimming; a comment of only spaces shows a
     * toast and sends nothing. The trimmed comment is sent with the listing and user ids, with the
     * same success and failure handling as onApproveClick.
     */
    private fun onRejectClick() {
        val resolvedListingId = listingId
        val resolvedUserId = currentUserId
        if (resolvedListingId <= 0 || resolvedUserId <= 0) return
        val comment = rejectComment.text?.toString()?.trim().orEmpty()
        if (comment.isBlank()) {
            Toast.makeText(
                this,
                getString(R.string.directory_moderation_reject_comment_required),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        setLoading(true)
        thread {
            try {
                DirectoryApi.rejectModerationListing(
                    listingId = resolvedListingId,
                    userId = resolvedUserId,
                    moderationComment = comment,
                )
                runOnUiThread {
                    Toast.makeText(
                        this,
                        getString(R.string.directory_moderation_reject_success),
                        Toast.LENGTH_SHORT,
                    ).show()
                    setResult(RESULT_OK)
                    finish()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    setLoading(false)
                    val message = formatError(
                        error = error,
                        fallbackRes = R.string.directory_moderation_reject_error,
                    )
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Uses the cached authorized profile when there is one and only otherwise asks the repository
     * to refresh. Any non-authorized result, null id or negative id gives 0, which loadDetail
     * treats as not signed in.
     */
    private fun resolveAuthorizedUserId(): Int {
        val cached = authRepository.getCachedAuthState()
        if (cached is AuthState.Authorized) {
            return (cached.profile.id ?: 0L).toInt().coerceAtLeast(0)
        }
        return when (val state = authRepository.refreshProfileWithRetry()) {
            is AuthState.Authorized -> (state.profile.id ?: 0L).toInt().coerceAtLeast(0)
            else -> 0
        }
    }

    /**
     * Returns the trimmed text, or null for null, blank input or the literal words null and
     * undefined in any case; for example, " NULL " gives null and " Cafe " gives Cafe.
     */
    private fun normalizeNullableText(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        val lowered = value.lowercase(Locale.ROOT)
        if (lowered == "null" || lowered == "undefined") return null
        return value
    }

    /**
     * Takes the first ten characters as year-month-day, so any time part after them is dropped,
     * and reorders them as day.month.year. Input shorter than ten characters, without exactly
     * three dash-separated parts, or with part lengths other than four, two and two, gives null.
     */
    private fun formatIsoDateToRu(rawIso: String?): String? {
        val iso = rawIso?.trim().orEmpty()
        if (iso.length < 10) return null
        val datePart = iso.substring(0, 10)
        val parts = datePart.split("-")
        if (parts.size != 3) return null
        val year = parts[0]
        val month = parts[1]
        val day = parts[2]
        if (year.length != 4 || month.length != 2 || day.length != 2) return null
        return String.format(Locale.forLanguageTag("ru-RU"), "%s.%s.%s", day, month, year)
    }

    /**
     * Returns an ISO date string that formatIsoDateToRu can reformat; durations below 1 are raised
     * to 1, so the end is at least tomorrow.
     */
    private fun computePeriodEndFromToday(durationDays: Int): String {
        val safeDays = durationDays.coerceAtLeast(1)
        return LocalDate.now().plusDays(safeDays.toLong()).toString()
    }

    /**
     * Gallery URLs come first in their original order, then the single photo URL; distinct keeps
     * the first copy, so a photoUrl equal to a gallery entry is not added twice.
     */
    private fun buildPhotoGallery(item: DirectoryListingDetailDto): List<String> {
        return buildList {
            item.photoUrls.forEach { url ->
                normalizeNullableText(url)?.let { add(it) }
            }
            normalizeNullableText(item.photoUrl)?.let { add(it) }
        }.distinct()
    }

    /**
     * Passes the list under the photos key and the start position under initial_index, which is
     * never below 0.
     */
    private fun openPhotoViewer(photos: List<String>, initialIndex: Int) {
        startActivity(
            Intent(this, DirectoryPhotoViewerActivity::class.java)
                .putStringArrayListExtra("photos", ArrayList(photos))
                .putExtra("initial_index", initialIndex.coerceAtLeast(0)),
        )
    }

    /**
     * Matching ignores surrounding spaces and case; an unknown status is shown as received, and a
     * blank status shows the empty-data text.
     */
    private fun resolveStatusLabel(statusRaw: String): String {
        return when (statusRaw.trim().lowercase(Locale.ROOT)) {
            "draft" -> getString(R.string.directory_status_draft)
            "on_moderation" -> getString(R.string.directory_status_on_moderation)
            "active" -> getString(R.string.directory_status_active)
            "expired" -> getString(R.string.directory_status_expired)
            "blocked" -> getString(R.string.directory_status_blocked)
            else -> statusRaw.ifBlank { getString(R.string.profile_data_empty) }
        }
    }

    /**
     * Only HTTP errors from DirectoryApi carry a server message. The body is read as JSON and its
     * message field is used; when that field is missing or blank, or the body is not JSON, the raw
     * body is shown instead. For example, {"message":"Denied"} shows Denied, plain text is shown
     * as is, and an empty body falls back to the given string resource, as does any other
     * exception.
     */
    private fun formatError(error: Exception, fallbackRes: Int): String {
        return if (error is DirectoryApiHttpException) {
            val raw = error.responseBody.trim()
            val parsed = runCatching {
                JSONObject(raw).optString("message", "").ifBlank { raw }
            }.getOrDefault(raw)
            if (parsed.isBlank()) getString(fallbackRes) else parsed
        } else {
            getString(fallbackRes)
        }
    }
}
