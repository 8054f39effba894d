/*
 * Shows one directory listing, caching it and fetching a fresh copy, with a photo pager, contact
 * actions and an owner panel for the listing's owner. loadDetail draws the cached copy first, then
 * fetches on a worker thread and redraws through renderDetail, which calls renderPhotoGallery and
 * renderOwnerInfo. Every network call runs on a plain Thread and posts its results back with
 * runOnUiThread, so view fields and flags change only on the main thread. Owner actions (submit
 * for moderation, edit, delete, renew) read currentDetail and viewerUserId, which the last load
 * sets. Most of these actions end by calling loadDetail again so the panel matches the server.
 */
package com.selnenix.vl

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState

import java.util.Locale

import org.json.JSONObject

/**
 * Needs EXTRA_LISTING_ID in its intent, and EXTRA_VIEWER_USER_ID is optional; a missing extra
 * reads as 0, which means unknown.
 */
class DirectoryDetailActivity : AppCompatActivity() {

    /**
     * Stays 0 when the extra is missing, and loadDetail then shows the invalid-id error and
     * fetches nothing.
     */
    private var listingId: Int = 0
    /**
     * Starts as the intent extra and is replaced by the id that resolveViewerUserId finds on each
     * good load. Owner buttons and owner requests need it to be above 0.
     */
    private var viewerUserId: Int = 0
    /**
     * Set only through setLoading, so that a second loadDetail call (for example from the edit
     * launcher and a submit finishing close together) returns at once instead of starting a second
     * fetch.
     */
    private var loading: Boolean = false

    private lateinit var authRepository: AuthRepositoryImpl
    private lateinit var detailProgress: ProgressBar
    private lateinit var detailError: TextView
    private lateinit var detailContent: View
    private lateinit var detailPhotoPager: ViewPager2
    private lateinit var detailPhotoPagerHint: TextView
    private lateinit var detailTitle: TextView
    private lateinit var detailDescription: TextView
    private lateinit var detailPhone: TextView
    private lateinit var detailWhatsapp: TextView
    private lateinit var detailTelegram: TextView
    private lateinit var detailAddress: TextView
    private lateinit var detailAdvertiserBlock: View
    private lateinit var detailAdvertiserName: TextView
    private lateinit var detailAdvertiserInn: TextView
    private lateinit var ownerInfoBlock: View
    private lateinit var ownerInfoHeader: View
    private lateinit var ownerInfoDetails: View
    private lateinit var ownerInfoStatus: TextView
    private lateinit var ownerInfoChevron: TextView
    private lateinit var ownerTariff: TextView
    private lateinit var ownerPeriod: TextView
    private lateinit var ownerDaysLeft: TextView
    private lateinit var ownerModerationComment: TextView
    private lateinit var ownerViewsToday: TextView
    private lateinit var ownerViewsWeek: TextView
    private lateinit var ownerViewsTotal: TextView
    private lateinit var ownerUniqueViewsToday: TextView
    private lateinit var ownerUniqueViewsWeek: TextView
    private lateinit var ownerUniqueViewsTotal: TextView
    private lateinit var ownerCallClicksToday: TextView
    private lateinit var ownerCallClicksWeek: TextView
    private lateinit var ownerCallClicksTotal: TextView
    private lateinit var ownerSubmitBtn: Button
    private lateinit var ownerEditBtn: Button
    private lateinit var ownerDeleteBtn: Button
    private lateinit var ownerRenewBtn: Button
    private lateinit var actionCall: Button
    private lateinit var actionWhatsapp: Button
    private lateinit var actionTelegram: Button
    private lateinit var actionRoute: Button
    /**
     * True while a submitListing request is running. It keeps the submit button disabled when
     * renderOwnerInfo or the async permission check runs in that time.
     */
    private var submittingForModeration: Boolean = false
    /**
     * True while a draft delete is running. renderOwnerInfo reads it so that a redraw cannot
     * enable edit or delete again.
     */
    private var deletingDraft: Boolean = false
    /**
     * Remembered so that each redraw of the owner panel keeps the expanded or collapsed state the
     * user chose.
     */
    private var ownerInfoExpanded: Boolean = false
    /**
     * Kept so that the previous callback can be unregistered before a new one is added on each
     * gallery redraw, and once more in onDestroy.
     */
    private var photoPagerCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * The detail on screen now, from the cache or the network. Click handlers read contacts and
     * owner state from it, not from the views.
     */
    private var currentDetail: DirectoryListingDetailDto? = null

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started. Any result, including a cancel, reloads the listing, since the edit
     * screen may have changed the draft.
     */
    private val editDraftLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        loadDetail()
    }

    /**
     * runCatching covers any throw from unregistering at teardown, so that super.onDestroy still
     * runs.
     */
    override fun onDestroy() {
        photoPagerCallback?.let { callback ->
            runCatching { detailPhotoPager.unregisterOnPageChangeCallback(callback) }
        }
        photoPagerCallback = null
        super.onDestroy()
    }

    /**
     * All views are bound before any listener is set and before loadDetail, because rendering and
     * the click handlers use the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_directory_detail)
        WindowInsetsHelper.applyToContentRoot(this)

        // getIntExtra falls back to 0 when an extra is missing, and 0 never passes the > 0 checks
        // used further on.
        listingId = intent.getIntExtra(EXTRA_LISTING_ID, 0)
        viewerUserId = intent.getIntExtra(EXTRA_VIEWER_USER_ID, 0)

        authRepository = AuthRepositoryImpl(applicationContext)
        detailProgress = findViewById(R.id.directoryDetailProgress)
        detailError = findViewById(R.id.directoryDetailError)
        detailContent = findViewById(R.id.directoryDetailContent)
        detailPhotoPager = findViewById(R.id.directoryDetailPhotoPager)
        detailPhotoPagerHint = findViewById(R.id.directoryDetailPhotoPagerHint)
        detailTitle = findViewById(R.id.directoryDetailTitle)
        detailDescription = findViewById(R.id.directoryDetailDescription)
        detailPhone = findViewById(R.id.directoryDetailPhone)
        detailWhatsapp = findViewById(R.id.directoryDetailWhatsapp)
        detailTelegram = findViewById(R.id.directoryDetailTelegram)
        detailAddress = findViewById(R.id.directoryDetailAddress)
        detailAdvertiserBlock = findViewById(R.id.directoryDetailAdvertiserBlock)
        detailAdvertiserName = findViewById(R.id.directoryDetailAdvertiserName)
        detailAdvertiserInn = findViewById(R.id.directoryDetailAdvertiserInn)
        ownerInfoBlock = findViewById(R.id.directoryOwnerInfoBlock)
        ownerInfoHeader = findViewById(R.id.directoryOwnerInfoHeader)
        ownerInfoDetails = findViewById(R.id.directoryOwnerInfoDetails)
        ownerInfoStatus = findViewById(R.id.directoryOwnerInfoStatus)
        ownerInfoChevron = findViewById(R.id.directoryOwnerInfoChevron)
        ownerTariff = findViewById(R.id.directoryOwnerTariff)
        ownerPeriod = findViewById(R.id.directoryOwnerPeriod)
        ownerDaysLeft = findViewById(R.id.directoryOwnerDaysLeft)
        ownerModerationComment = findViewById(R.id.directoryOwnerModerationComment)
        ownerViewsToday = findViewById(R.id.directoryOwnerViewsToday)
        ownerViewsWeek = findViewById(R.id.directoryOwnerViewsWeek)
        ownerViewsTotal = findViewById(R.id.directoryOwnerViewsTotal)
        ownerUniqueViewsToday = findViewById(R.id.directoryOwnerUniqueViewsToday)
        ownerUniqueViewsWeek = findViewById(R.id.directoryOwnerUniqueViewsWeek)
        ownerUniqueViewsTotal = findViewById(R.id.directoryOwnerUniqueViewsTotal)
        ownerCallClicksToday = findViewById(R.id.directoryOwnerCallClicksToday)
        ownerCallClicksWeek = findViewById(R.id.directoryOwnerCallClicksWeek)
        ownerCallClicksTotal = findViewById(R.id.directoryOwnerCallClicksTotal)
        ownerSubmitBtn = findViewById(R.id.directoryOwnerSubmitBtn)
        ownerEditBtn = findViewById(R.id.directoryOwnerEditBtn)
        ownerDeleteBtn = findViewById(R.id.directoryOwnerDeleteBtn)
        ownerRenewBtn = findViewById(R.id.directoryOwnerRenewBtn)
        actionCall = findViewById(R.id.directoryActionCall)
        actionWhatsapp = findViewById(R.id.directoryActionWhatsapp)
        actionTelegram = findViewById(R.id.directoryActionTelegram)
        actionRoute = findViewById(R.id.directoryActionRoute)

        findViewById<View>(R.id.directoryDetailBack).setOnClickListener { finish() }
        actionCall.setOnClickListener { onCallClick() }
        actionWhatsapp.setOnClickListener { onWhatsappClick() }
        actionTelegram.setOnClickListener { onTelegramClick() }
        actionRoute.setOnClickListener { onRouteClick() }
        ownerRenewBtn.setOnClickListener { onRenewClick() }
        ownerSubmitBtn.setOnClickListener { onSubmitModerationClick() }
        ownerEditBtn.setOnClickListener { onEditDraftClick() }
        ownerDeleteBtn.setOnClickListener { onDeleteDraftClick() }
        ownerInfoHeader.setOnClickListener { setOwnerInfoExpanded(!ownerInfoExpanded) }
        // The owner panel starts collapsed; the header click toggles it through the same setter.
        setOwnerInfoExpanded(false)

        // The first load; it runs again after edits, submits and renewals.
        loadDetail()
    }

    /**
     * Links the loading flag to the spinner so that the two never disagree.
     */
    private fun setLoading(value: Boolean) {
        loading = value
        detailProgress.visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * Cache first, then network: a cached copy is drawn at once, and the fetch still runs to
     * replace it.
     */
    private fun loadDetail() {
        // Skips the call while a fetch is running; the fetch in flight will redraw when it ends.
        if (loading) return
        // Ids of 0 or below come only from a missing or bad extra, so no request is made.
        if (listingId <= 0) {
            detailError.visibility = View.VISIBLE
            detailError.text = getString(R.string.directory_invalid_listing_id)
            detailContent.visibility = View.GONE
            return
        }

        // Drawn on the main thread before the fetch starts, so a known listing shows content at
        // once.
        val cached = DirectoryCache.readListingDetail(this, listingId)
        if (cached != null) {
            currentDetail = cached
            renderDetail(cached)
            detailError.visibility = View.GONE
        } else {
            detailError.visibility = View.GONE
            detailContent.visibility = View.GONE
        }

        setLoading(true)
        // Network work leaves the main thread; each UI change inside goes through runOnUiThread.
        Thread {
            try {
                // Runs on the worker thread because it may call refreshProfileWithRetry.
                val viewerUserId = resolveViewerUserId()
                val detail = DirectoryApi.fetchListingDetail(
                    id = listingId,
                    userId = viewerUserId.takeIf { it > 0 }
                )
                // Saves the fresh copy so that the next open of this listing can draw it at once.
                DirectoryCache.saveListingDetail(this, detail)
                runOnUiThread {
                    // The resolved id is written on the main thread, so owner checks done later
                    // see the viewer this detail was fetched for.
                    this.viewerUserId = viewerUserId
                    currentDetail = detail
                    renderDetail(detail)
                    setLoading(false)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // A 404 removes the cached copy so later opens do not show it again. What is
                    // on screen now stays until the activity closes.
                    if (e is DirectoryApiHttpException && e.code == 404) {
                        DirectoryCache.removeListingDetail(this, listingId)
                    }
                    detailError.visibility = View.VISIBLE
                    detailError.text = getString(R.string.directory_detail_load_error)
                    // When a cached or earlier copy is already drawn it stays visible under the
                    // error message; content is hidden only if nothing was ever drawn.
                    if (currentDetail == null) {
                        detailContent.visibility = View.GONE
                    }
                    setLoading(false)
                }
            }
        }.start()
    }

    /**
     * Looks in three places in order: the intent extra, the cached auth state, then a profile
     * refresh. Example: the extra is 0 and the cached profile id is null, so the cached value is
     * 0, and the refresh result decides.
     */
    private fun resolveViewerUserId(): Int {
        if (viewerUserId > 0) return viewerUserId
        when (val cachedState = authRepository.cachedAuthState) {
            is AuthState.Authorized -> {
                // A null id becomes 0, and a Long that truncates to a negative Int is clamped to
                // 0, so the result is never below 0.
                val cachedUserId = (cachedState.profile.id ?: 0L).toInt().coerceAtLeast(0)
                if (cachedUserId > 0) {
                    return cachedUserId
                }
            }

            else -> Unit
        }

        // Any state other than Authorized gives 0, and the caller treats 0 as an anonymous viewer.
        return when (val refreshed = authRepository.refreshProfileWithRetry()) {
            is AuthState.Authorized -> (refreshed.profile.id ?: 0L).toInt().coerceAtLeast(0)
            else -> 0
        }
    }

    /**
     * Fills every field from one detail object, so calling it again with a newer detail fully
     * replaces the earlier one on screen.
     */
    private fun renderDetail(detail: DirectoryListingDetailDto) {
        detailContent.visibility = View.VISIBLE
        renderPhotoGallery(detail)
        detailTitle.text = detail.title
        // Whitespace-only descriptions count as absent and get the placeholder text.
        val normalizedDescription = (detail.description ?: "").trim()
        if (normalizedDescription.isBlank()) {
            detailDescription.text = getString(R.string.directory_detail_no_description)
        } else {
            detailDescription.text = normalizedDescription
        }

        // Text values of "null" or "undefined" become empty here, so they show the "no ..."
        // placeholders, not those words.
        val phone = normalizeNullableText(detail.phone).orEmpty()
        val whatsapp = normalizeNullableText(detail.whatsapp).orEmpty()
        val telegram = normalizeNullableText(detail.telegram).orEmpty()
        val address = normalizeNullableText(detail.address).orEmpty()
        val advertiserName = normalizeNullableText(detail.advertiserName).orEmpty()
        val advertiserInn = normalizeNullableText(detail.advertiserInn).orEmpty()
        // The phone line shows the text as it came. The call button further on depends on the
        // digits that normalizePhone pulls out.
        detailPhone.text = if (phone.isBlank()) {
            getString(R.string.directory_detail_no_phone)
        } else {
            getString(R.string.directory_listing_phone_format, phone)
        }
        detailWhatsapp.text = if (whatsapp.isBlank()) {
            getString(R.string.directory_detail_no_whatsapp)
        } else {
            getString(R.string.directory_detail_whatsapp_format, whatsapp)
        }
        detailTelegram.text = if (telegram.isBlank()) {
            getString(R.string.directory_detail_no_telegram)
        } else {
            getString(R.string.directory_detail_telegram_format, telegram)
        }
        detailAddress.text = if (address.isBlank()) {
            getString(R.string.directory_detail_no_address)
        } else {
            getString(R.string.directory_listing_address_format, address)
        }
        // The name and the INN line are set every time. The whole block shows only when both are
        // present.
        detailAdvertiserName.text = advertiserName
        detailAdvertiserInn.text =
            getString(R.string.directory_detail_advertiser_inn_format, advertiserInn)
        detailWhatsapp.visibility = if (whatsapp.isBlank()) View.GONE else View.VISIBLE
        detailTelegram.visibility = if (telegram.isBlank()) View.GONE else View.VISIBLE
        detailAddress.visibility = if (address.isBlank()) View.GONE else View.VISIBLE
        detailAdvertiserBlock.visibility =
            if (advertiserName.isBlank() || advertiserInn.isBlank()) View.GONE else View.VISIBLE

        // Buttons follow the stricter normalizers, not the displayed text. Example: phone "(12)
        // 345-678" has 9 digits, so its line shows but the call button is hidden.
        actionCall.isEnabled = normalizePhone(phone) != null
        actionWhatsapp.isEnabled = normalizeWhatsapp(whatsapp) != null
        actionTelegram.isEnabled = normalizeTelegram(telegram) != null
        // Routing needs only a non-blank address; onRouteClick encodes it.
        actionRoute.isEnabled = address.isNotBlank()

        actionCall.visibility = if (normalizePhone(phone) != null) View.VISIBLE else View.GONE
        actionWhatsapp.visibility = if (normalizeWhatsapp(whatsapp) != null) View.VISIBLE else View.GONE
        actionTelegram.visibility = if (normalizeTelegram(telegram) != null) View.VISIBLE else View.GONE
        actionRoute.visibility = if (address.isBlank()) View.GONE else View.VISIBLE

        // Runs last, so the owner panel is rebuilt from the same detail as the public fields.
        renderOwnerInfo(detail)
    }

    /**
     * Non-owners get the panel hidden and nothing else changes. Owners get status, tariff, period,
     * analytics and the buttons that fit the status.
     */
    private fun renderOwnerInfo(detail: DirectoryListingDetailDto) {
        if (!detail.isOwned) {
            ownerInfoBlock.visibility = View.GONE
            return
        }
        ownerInfoBlock.visibility = View.VISIBLE
        ownerInfoStatus.text = getString(
            R.string.directory_owner_info_status_format,
            mapListingStatus(detail.status)
        )
        applyOwnerStatusStyle(ownerInfoStatus, detail.status)
        // Applies the remembered state again, since the block may have been hidden and shown by
        // this redraw.
        setOwnerInfoExpanded(ownerInfoExpanded)

        // Blank tariff names fall back to the empty-tariff text.
        ownerTariff.text = detail.ownerTariffName?.takeIf { it.isNotBlank() }?.let {
            getString(R.string.directory_owner_info_tariff, it)
        } ?: getString(R.string.directory_owner_info_tariff_empty)

        // The period line needs both ends to pass formatIsoDateToRu; if either fails, the
        // empty-period text is shown.
        val formattedStart = formatIsoDateToRu(detail.ownerPeriodStartsAt)
        val formattedEnd = formatIsoDateToRu(detail.ownerPeriodEndsAt)
        ownerPeriod.text = if (!formattedStart.isNullOrBlank() && !formattedEnd.isNullOrBlank()) {
            getString(R.string.directory_owner_info_period, formattedStart, formattedEnd)
        } else {
            getString(R.string.directory_owner_info_period_empty)
        }

        // Negative days-left values show as 0; a null value shows the empty text.
        ownerDaysLeft.text = detail.ownerDaysLeft?.let { daysLeft ->
            getString(R.string.directory_owner_info_days_left, daysLeft.coerceAtLeast(0))
        } ?: getString(R.string.directory_owner_info_days_left_empty)

        val moderationComment = normalizeNullableText(detail.moderationComment)
        // The moderation comment is shown only on drafts, which is the status a listing returns to
        // after moderation.
        if (detail.status == "draft" && !moderationComment.isNullOrBlank()) {
            ownerModerationComment.visibility = View.VISIBLE
            ownerModerationComment.text = getString(
                R.string.directory_owner_moderation_comment_format,
                moderationComment
            )
        } else {
            ownerModerationComment.visibility = View.GONE
            // Cleared as well as hidden, so no old comment stays in the view.
            ownerModerationComment.text = ""
        }

        // A missing analytics object shows all nine counters as 0.
        val ownerAnalytics = detail.ownerAnalytics
        ownerViewsToday.text = (ownerAnalytics?.viewsToday ?: 0).toString()
        ownerViewsWeek.text = (ownerAnalytics?.viewsWeek ?: 0).toString()
        ownerViewsTotal.text = (ownerAnalytics?.viewsTotal ?: 0).toString()
        ownerUniqueViewsToday.text = (ownerAnalytics?.uniqueViewsToday ?: 0).toString()
        ownerUniqueViewsWeek.text = (ownerAnalytics?.uniqueViewsWeek ?: 0).toString()
        ownerUniqueViewsTotal.text = (ownerAnalytics?.uniqueViewsTotal ?: 0).toString()
        ownerCallClicksToday.text = (ownerAnalytics?.callClicksToday ?: 0).toString()
        ownerCallClicksWeek.text = (ownerAnalytics?.callClicksWeek ?: 0).toString()
        ownerCallClicksTotal.text = (ownerAnalytics?.callClicksTotal ?: 0).toString()

        // Renew is offered only for active listings with a known viewer, a tariff name and a
        // period end, which are the inputs the renew flow needs.
        val showRenew = detail.status == "active" &&
            viewerUserId > 0 &&
            !detail.ownerTariffName.isNullOrBlank() &&
            !detail.ownerPeriodEndsAt.isNullOrBlank()
        ownerRenewBtn.visibility = if (showRenew) View.VISIBLE else View.GONE
        ownerRenewBtn.isEnabled = showRenew

        // Edit and delete show for drafts with a known viewer. They stay disabled while a delete
        // is running.
        val showDraftActions = detail.status == "draft" && viewerUserId > 0
        ownerEditBtn.visibility = if (showDraftActions) View.VISIBLE else View.GONE
        ownerEditBtn.isEnabled = showDraftActions && !deletingDraft
        ownerDeleteBtn.visibility = if (showDraftActions) View.VISIBLE else View.GONE
        ownerDeleteBtn.isEnabled = showDraftActions && !deletingDraft

        // Submit rules differ by placement type and may need a network check, so they live apart.
        refreshOwnerSubmitAvailability(detail)
    }

    /**
     * The chevron turns 180 degrees when the panel is open and back to 0 when it is closed.
     */
    private fun setOwnerInfoExpanded(expanded: Boolean) {
        ownerInfoExpanded = expanded
        ownerInfoDetails.visibility = if (expanded) View.VISIBLE else View.GONE
        ownerInfoChevron.rotation = if (expanded) 180f else 0f
    }

    /**
     * Known statuses map to localized labels. Any other value is shown as it is, and a
     * whitespace-only value becomes an empty string.
     */
    private fun mapListingStatus(status: String): String {
        return when (status) {
            "draft" -> getString(R.string.directory_status_draft)
            "on_moderation" -> getString(R.string.directory_status_on_moderation)
            "active" -> getString(R.string.directory_status_active)
            "expired" -> getString(R.string.directory_status_expired)
            "blocked" -> getString(R.string.directory_status_blocked)
            else -> status.ifBlank { "" }
        }
    }

    /**
     * Expired and blocked use the same background and text colour. Draft and any unknown status
     * use the "other" style.
     */
    private fun applyOwnerStatusStyle(view: TextView, status: String) {
        val (bgRes, textColor) = when (status) {
            "on_moderation" -> R.drawable.bg_directory_owner_status_moderation to 0xFF92400E.toInt()
            "active" -> R.drawable.bg_directory_owner_status_active to 0xFF166534.toInt()
            "expired" -> R.drawable.bg_directory_owner_status_inactive to 0xFFB91C1C.toInt()
            "blocked" -> R.drawable.bg_directory_owner_status_inactive to 0xFFB91C1C.toInt()
            else -> R.drawable.bg_directory_owner_status_other to 0xFF374151.toInt()
        }
        view.background = getDrawable(bgRes)
        view.setTextColor(textColor)
    }

    /**
     * Hides submit first, so every early return leaves it hidden. Individual drafts decide at
     * once; organization drafts wait for an async permission check; any other placement type stays
     * hidden.
     */
    private fun refreshOwnerSubmitAvailability(detail: DirectoryListingDetailDto) {
        ownerSubmitBtn.visibility = View.GONE
        ownerSubmitBtn.isEnabled = false
        if (!detail.isOwned || detail.status != "draft" || viewerUserId <= 0) return

        if (detail.placementType == "individual") {
            ownerSubmitBtn.visibility = View.VISIBLE
            ownerSubmitBtn.isEnabled = !submittingForModeration
            return
        }

        if (detail.placementType != "organization") return
        val organizationId = detail.organizationId ?: 0
        if (organizationId <= 0) return

        // Organization drafts may only be submitted when the viewer is allowed to publish for that organization.
        Thread {
            // Any network or parse failure counts as no permission, so the button stays hidden.
            val canPublish = runCatching {
                val organizations = DirectoryApi.fetchUserOrganizations(
                    userId = viewerUserId,
                    sessionCookie = resolveWebSessionCookie(authRepository)
                )
                organizations.firstOrNull { it.id == organizationId }?.canPublishDirectoryListing == true
            }.getOrDefault(false)

            runOnUiThread {
                // Drops the result if a different listing has been drawn since this check started.
                if (currentDetail?.id != detail.id) return@runOnUiThread
                ownerSubmitBtn.visibility = if (canPublish) View.VISIBLE else View.GONE
                // The button stays disabled while a submit started in the meantime is still
                // running.
                ownerSubmitBtn.isEnabled = canPublish && !submittingForModeration
            }
        }.start()
    }

    /**
     * Checks the draft and owner conditions again, since the button may have been clicked before a
     * redraw. Tariffs are loaded first, and the dialog opens only when there are some.
     */
    private fun onSubmitModerationClick() {
        val detail = currentDetail ?: return
        if (viewerUserId <= 0 || listingId <= 0) return
        if (!detail.isOwned || detail.status != "draft") return

        ownerSubmitBtn.isEnabled = false
        Thread {
            try {
                // Only the first 100 tariffs for this placement type are fetched, so the dialog
                // offers no more than 100.
                val tariffs = DirectoryApi.fetchTariffs(
                    limit = 100,
                    offset = 0,
                    placementType = detail.placementType
                )
                runOnUiThread {
                    // Enabled again on both branches, so a later click can retry.
                    ownerSubmitBtn.isEnabled = true
                    // An empty list gives a toast naming the placement type, and no dialog opens.
                    if (tariffs.isEmpty()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.directory_tariffs_empty_for_placement,
                                placementTypeTitle(detail.placementType)
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@runOnUiThread
                    }
                    showSubmitModerationDialog(tariffs)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    ownerSubmitBtn.isEnabled = true
                    Toast.makeText(this, getString(R.string.directory_tariffs_load_error), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Opens the listings screen in edit mode for this draft. editDraftLauncher reloads the detail
     * when that screen returns.
     */
    private fun onEditDraftClick() {
        val detail = currentDetail ?: return
        if (viewerUserId <= 0 || listingId <= 0) return
        if (!detail.isOwned || detail.status != "draft") return

        editDraftLauncher.launch(
            Intent(this, DirectoryListingsActivity::class.java)
                .putExtra("category_id", detail.categoryId)
                .putExtra("edit_listing_id", detail.id)
                .putExtra("return_to_detail", true)
        )
    }

    /**
     * Needs confirmation; only the positive button calls submitDraftDelete.
     */
    private fun onDeleteDraftClick() {
        val detail = currentDetail ?: return
        if (viewerUserId <= 0 || listingId <= 0) return
        if (!detail.isOwned || detail.status != "draft") return

        AlertDialog.Builder(this)
            .setTitle(R.string.directory_owner_delete_title)
            .setMessage(R.string.directory_owner_delete_message)
            .setNegativeButton(R.string.profile_cancel, null)
            .setPositiveButton(R.string.directory_owner_delete_btn) { _, _ ->
                submitDraftDelete()
            }
            .show()
    }

    /**
     * The flag stops a second request from quick repeated confirms. All three draft buttons are
     * disabled until the request ends.
     */
    private fun submitDraftDelete() {
        if (deletingDraft || viewerUserId <= 0 || listingId <= 0) return
        deletingDraft = true
        ownerDeleteBtn.isEnabled = false
        ownerEditBtn.isEnabled = false
        ownerSubmitBtn.isEnabled = false

        Thread {
            try {
                DirectoryApi.deleteListingDraft(
                    id = listingId,
                    userId = viewerUserId
                )
                runOnUiThread {
                    deletingDraft = false
                    // The cached copy is removed before finish, so the deleted draft is not drawn
                    // again from the cache.
                    DirectoryCache.removeListingDetail(this, listingId)
                    Toast.makeText(
                        this,
                        getString(R.string.directory_owner_delete_success),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    deletingDraft = false
                    Toast.makeText(this, getString(R.string.directory_owner_delete_error), Toast.LENGTH_SHORT).show()
                    // Redrawing the owner panel after clearing the flag enables edit and delete
                    // again and reruns the submit check.
                    currentDetail?.let(::renderOwnerInfo)
                }
            }
        }.start()
    }

    /**
     * Builds the tariff picker in code. Spinner rows are in the same order as tariffs, so
     * selectedItemPosition indexes straight into the list.
     */
    private fun showSubmitModerationDialog(tariffs: List<DirectoryTariffDto>) {
        val context = this
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.bg_directory_form_shell)
        }

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.bg_directory_form_header)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            addView(TextView(context).apply {
                text = getString(R.string.directory_owner_submit_title)
                textSize = 18f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(0xFFFFFFFF.toInt())
            })
        }
        root.addView(header)

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(10))
        }
        body.addView(TextView(context).apply {
            text = getString(R.string.directory_owner_submit_pick_tariff)
            textSize = 14f
            setTextColor(0xFF374151.toInt())
        })

        val spinner = Spinner(context).apply {
            // Each row is formatted from the tariff's name, price and duration in days.
            adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                tariffs.map { tariff ->
                    getString(
                        R.string.directory_tariff_row,
                        tariff.name,
                        tariff.price,
                        tariff.durationDays
                    )
                }
            )
            background = getDrawable(R.drawable.bg_directory_form_input)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(10)
            }
        }
        body.addView(spinner)
        root.addView(body)

        val actionsRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(4), dp(16), dp(14))
        }

        val cancelBtn = Button(context).apply {
            text = getString(R.string.profile_cancel)
            isAllCaps = false
            background = getDrawable(R.drawable.bg_secondary_button)
            setTextColor(0xFF5C4A36.toInt())
            layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f).apply {
                marginEnd = dp(8)
            }
        }

        val submitBtn = Button(context).apply {
            text = getString(R.string.directory_owner_submit_btn)
            isAllCaps = false
            background = getDrawable(R.drawable.bg_primary_button)
            setTextColor(0xFFFFFFFF.toInt())
            layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f)
        }

        actionsRow.addView(cancelBtn)
        actionsRow.addView(submitBtn)
        root.addView(actionsRow)

        val dialog = AlertDialog.Builder(context)
            .setView(root)
            .create()
        dialog.show()

        // The window background is cleared so that only the root's shell drawable shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        cancelBtn.setOnClickListener { dialog.dismiss() }
        submitBtn.setOnClickListener {
            // getOrNull turns an invalid position such as -1 into null. That becomes tariff id 0
            // and the validation toast, and the dialog stays open.
            val selectedTariff = tariffs.getOrNull(spinner.selectedItemPosition)
            val tariffId = selectedTariff?.id ?: 0
            if (tariffId <= 0) {
                Toast.makeText(this, getString(R.string.directory_validation_tariff), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The dialog is dismissed before the request starts, so it cannot send a second
            // submit.
            dialog.dismiss()
            submitModeration(tariffId)
        }
    }

    /**
     * Sends the chosen tariff. The flag keeps the button disabled across redraws, and every
     * outcome ends with loadDetail so the panel matches the server.
     */
    private fun submitModeration(tariffId: Int) {
        if (viewerUserId <= 0 || listingId <= 0 || tariffId <= 0) return
        submittingForModeration = true
        ownerSubmitBtn.isEnabled = false

        Thread {
            try {
                DirectoryApi.submitListing(
                    listingId = listingId,
                    userId = viewerUserId,
                    tariffId = tariffId
                )
                runOnUiThread {
                    submittingForModeration = false
                    Toast.makeText(
                        this,
                        getString(R.string.directory_owner_submit_success),
                        Toast.LENGTH_LONG
                    ).show()
                    loadDetail()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    submittingForModeration = false
                    // A permission refusal is found by matching text in the response body, without
                    // regard to case, and gets its own toast.
                    if (e is DirectoryApiHttpException &&
                        e.responseBody.contains("cannot submit listing for organization_id", ignoreCase = true)
                    ) {
                        Toast.makeText(
                            this,
                            getString(R.string.directory_owner_submit_no_permission),
                            Toast.LENGTH_SHORT
                        ).show()
                        loadDetail()
                        return@runOnUiThread
                    }
                    if (e is DirectoryApiHttpException) {
                        // Pulls a readable message out of the JSON error body, falling back to the
                        // raw body.
                        val apiMessage = resolveApiErrorText(e)
                        if (isInnError(apiMessage)) {
                            val title = getString(R.string.directory_owner_submit_inn_title)
                            // Uses the server's message when there is one, and the built-in INN
                            // text otherwise.
                            val message = apiMessage.ifBlank {
                                getString(R.string.directory_owner_submit_inn_message)
                            }
                            // Reuses the styled dialog with no positive action, so the single
                            // close button is labelled OK and fills the row.
                            showStyledRenewDialog(
                                title = title,
                                message = message,
                                positiveText = null,
                                onPositive = null,
                                closeText = getString(R.string.dialog_ok)
                            )
                            loadDetail()
                            return@runOnUiThread
                        }
                    }
                    Toast.makeText(this, getString(R.string.directory_owner_submit_error), Toast.LENGTH_SHORT).show()
                    loadDetail()
                }
            }
        }.start()
    }

    /**
     * Trims and lowercases before comparing, so " Organization " counts as organization. Every
     * other value, blank included, gets the individual label.
     */
    private fun placementTypeTitle(placementType: String): String {
        return if (placementType.trim().lowercase(Locale.ROOT) == "organization") {
            getString(R.string.directory_placement_org)
        } else {
            getString(R.string.directory_placement_individual)
        }
    }

    /**
     * Fetches a renewal preview before asking. The button is disabled during the request and
     * enabled again whatever the outcome.
     */
    private fun onRenewClick() {
        if (viewerUserId <= 0 || listingId <= 0) {
            Toast.makeText(this, getString(R.string.directory_create_requires_auth), Toast.LENGTH_SHORT).show()
            return
        }
        ownerRenewBtn.isEnabled = false
        Thread {
            try {
                val preview = DirectoryApi.fetchListingRenewPreview(listingId, viewerUserId)
                runOnUiThread {
                    ownerRenewBtn.isEnabled = true
                    showRenewConfirmDialog(preview)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    ownerRenewBtn.isEnabled = true
                    Toast.makeText(this, getString(R.string.directory_owner_renew_preview_error), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Without enough tokens an info-only dialog shows price and balance. Otherwise a confirm
     * dialog also shows the duration and tariff, and its positive button starts submitRenew.
     * Numbers below 0 are shown as 0.
     */
    private fun showRenewConfirmDialog(preview: DirectoryListingRenewPreviewDto) {
        if (!preview.enoughTokens) {
            val message = getString(
                R.string.directory_owner_renew_insufficient,
                preview.price.coerceAtLeast(0),
                preview.balance.coerceAtLeast(0)
            )
            showStyledRenewDialog(
                title = getString(R.string.directory_owner_renew_title),
                message = message,
                positiveText = null,
                onPositive = null
            )
            return
        }
        val message = getString(
            R.string.directory_owner_renew_confirm,
            preview.durationDays.coerceAtLeast(0),
            preview.tariffName,
            preview.price.coerceAtLeast(0),
            preview.balance.coerceAtLeast(0)
        )
        showStyledRenewDialog(
            title = getString(R.string.directory_owner_renew_title),
            message = message,
            positiveText = getString(R.string.directory_owner_renew_btn_full),
            onPositive = { submitRenew() }
        )
    }

    /**
     * Builds a dialog with a header, a message and one or two buttons. With no positive text the
     * close button takes the full row width; with it, the two buttons share the row by equal
     * weight.
     */
    private fun showStyledRenewDialog(
        title: String,
        message: String,
        positiveText: String?,
        onPositive: (() -> Unit)?,
        closeText: String = getString(R.string.profile_cancel)
    ) {
        val context = this
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.bg_directory_form_shell)
        }
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.bg_directory_form_header)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            addView(TextView(context).apply {
                text = title
                textSize = 18f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(0xFFFFFFFF.toInt())
            })
        }
        root.addView(header)
        root.addView(TextView(context).apply {
            text = message
            textSize = 14f
            setTextColor(0xFF374151.toInt())
            setLineSpacing(0f, 1.18f)
            setPadding(dp(16), dp(14), dp(16), dp(10))
        })
        val actions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(4), dp(16), dp(14))
        }
        val cancelBtn = Button(context).apply {
            text = closeText
            isAllCaps = false
            background = getDrawable(R.drawable.bg_secondary_button)
            setTextColor(0xFF5C4A36.toInt())
            layoutParams = LinearLayout.LayoutParams(
                if (positiveText.isNullOrBlank()) LinearLayout.LayoutParams.MATCH_PARENT else 0,
                dp(44)
            ).apply {
                if (!positiveText.isNullOrBlank()) {
                    weight = 1f
                    marginEnd = dp(8)
                }
            }
        }
        actions.addView(cancelBtn)
        // Stays null when there is no positive action, and the safe call further on then sets no
        // listener.
        var submitBtn: Button? = null
        if (!positiveText.isNullOrBlank()) {
            submitBtn = Button(context).apply {
                text = positiveText
                isAllCaps = false
                background = getDrawable(R.drawable.bg_primary_button)
                setTextColor(0xFFFFFFFF.toInt())
                layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f)
            }
            actions.addView(submitBtn)
        }
        root.addView(actions)

        val dialog = AlertDialog.Builder(context).setView(root).create()
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        cancelBtn.setOnClickListener { dialog.dismiss() }
        // Dismisses before running the action, so the action may open another dialog or start a
        // load.
        submitBtn?.setOnClickListener {
            dialog.dismiss()
            onPositive?.invoke()
        }
    }

    /**
     * Sends the renewal. On success a toast shows the new end date, or an empty string if that
     * date does not parse, and then the detail reloads. On failure a toast shows and nothing
     * reloads.
     */
    private fun submitRenew() {
        if (viewerUserId <= 0 || listingId <= 0) return
        ownerRenewBtn.isEnabled = false
        Thread {
            try {
                val renewed = DirectoryApi.renewListing(listingId, viewerUserId)
                runOnUiThread {
                    ownerRenewBtn.isEnabled = true
                    val newEndDate = formatIsoDateToRu(renewed.periodEndsAt) ?: ""
                    Toast.makeText(
                        this,
                        getString(R.string.directory_owner_renew_success, newEndDate),
                        Toast.LENGTH_LONG
                    ).show()
                    loadDetail()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    ownerRenewBtn.isEnabled = true
                    Toast.makeText(this, getString(R.string.directory_owner_renew_submit_error), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Accepts only text whose first ten characters split on "-" into parts of 4, 2 and 2
     * characters; anything else returns null. Example: "abc" is shorter than 10 characters and
     * returns null.
     */
    private fun formatIsoDateToRu(rawIso: String?): String? {
        val normalized = rawIso.orEmpty().trim()
        if (normalized.length < 10) return null
        val datePart = normalized.substring(0, 10)
        val chunks = datePart.split("-")
        if (chunks.size != 3) return null
        val year = chunks[0]
        val month = chunks[1]
        val day = chunks[2]
        if (year.length != 4 || month.length != 2 || day.length != 2) return null
        return String.format(Locale(""), "", day, month, year)
    }

    /**
     * Uses trimmed, non-blank photoUrls. Only when none remain does it fall back to photoUrl and
     * then logoUrl. distinct drops repeats, so the same URL listed twice makes one page.
     */
    private fun renderPhotoGallery(detail: DirectoryListingDetailDto) {
        val photos = buildList {
            detail.photoUrls.forEach { item ->
                val url = item.trim()
                if (url.isNotBlank()) add(url)
            }
            if (isEmpty()) {
                detail.photoUrl?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
                detail.logoUrl?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
            }
        }.distinct()

        // A new adapter on each render, so the page list matches this detail.
        detailPhotoPager.adapter = DetailPhotoPagerAdapter(photos)

        // The old callback goes before a new one is added. Otherwise callbacks would pile up
        // across reloads, each holding an older photo count.
        photoPagerCallback?.let { detailPhotoPager.unregisterOnPageChangeCallback(it) }
        photoPagerCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updatePhotoPagerHint(position, photos.size)
            }
        }
        photoPagerCallback?.let { detailPhotoPager.registerOnPageChangeCallback(it) }

        // Sets the hint once for the current page, since registering does not fire onPageSelected
        // for a page already selected.
        updatePhotoPagerHint(detailPhotoPager.currentItem, photos.size)
    }

    /**
     * Hidden for 0 or 1 photos. Otherwise it shows a 1-based position capped at total; example:
     * position 2 of 3 shows 3 of 3.
     */
    private fun updatePhotoPagerHint(position: Int, total: Int) {
        if (total <= 1) {
            detailPhotoPagerHint.visibility = View.GONE
            return
        }
        detailPhotoPagerHint.visibility = View.VISIBLE
        detailPhotoPagerHint.text = getString(
            R.string.directory_photo_pager_hint,
            (position + 1).coerceAtMost(total),
            total
        )
    }

    /**
     * Logs the call click on its own thread and ignores failures, then opens the dialer.
     * ACTION_DIAL only fills in the digits and does not place the call.
     */
    private fun onCallClick() {
        val phone = normalizePhone(currentDetail?.phone) ?: return
        Thread {
            runCatching {
                DirectoryApi.trackListingCallClick(listingId, viewerUserId.takeIf { it > 0 })
            }
        }.start()
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        startActivitySafely(intent, getString(R.string.directory_action_call_error))
    }

    /**
     * The link is built from the 10 to 15 digits that normalizeWhatsapp keeps, so spaces and signs
     * in the stored value are dropped.
     */
    private fun onWhatsappClick() {
        val whatsapp = normalizeWhatsapp(currentDetail?.whatsapp) ?: return
        val url = "https://wa.me/$whatsapp"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivitySafely(intent, getString(R.string.directory_action_open_link_error))
    }

    /**
     * The link is built from the handle or URL path that normalizeTelegram returns.
     */
    private fun onTelegramClick() {
        val telegram = normalizeTelegram(currentDetail?.telegram) ?: return
        val url = "https://t.me/$telegram"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivitySafely(intent, getString(R.string.directory_action_open_link_error))
    }

    /**
     * Uri.encode escapes the address for the geo query. The coordinates 0,0 together with q ask
     * the map app to search for the text.
     */
    private fun onRouteClick() {
        val address = currentDetail?.address.orEmpty().trim()
        if (address.isBlank()) return
        val uri = Uri.encode(address)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$uri"))
        startActivitySafely(intent, getString(R.string.directory_action_route_error))
    }

    /**
     * Catches only ActivityNotFoundException, which startActivity throws when no app handles the
     * intent, and shows the given message for it.
     */
    private fun startActivitySafely(intent: Intent, errorMessage: String) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Keeps digits only and needs at least 10. Example: "(12) 345-678" has 9 digits and returns
     * null.
     */
    private fun normalizePhone(raw: String?): String? {
        val normalized = normalizeNullableText(raw) ?: return null
        val phoneDigits = normalized.filter { it.isDigit() }
        return phoneDigits.takeIf { it.length >= 10 }
    }

    /**
     * Needs 10 to 15 digits after stripping. A 16-digit value returns null.
     */
    private fun normalizeWhatsapp(raw: String?): String? {
        val normalized = normalizeNullableText(raw) ?: return null
        val digits = normalized.filter { it.isDigit() }
        return digits.takeIf { it.length in 10..15 }
    }

    /**
     * For http or https values returns the trimmed URI path, or null when it is blank. Other
     * values are returned as given after normalizeNullableText.
     */
    private fun normalizeTelegram(raw: String?): String? {
        val normalized = normalizeNullableText(raw) ?: return null
        if (normalized.isBlank()) return null
        return when {
            normalized.startsWith("http://") || normalized.startsWith("https://") -> {
                // runCatching turns a parse failure into null, so a bad URL hides the action.
                val uri = runCatching { Uri.parse(normalized) }.getOrNull() ?: return null
                uri.path.orEmpty().trim().takeIf { it.isNotBlank() }
            }

            else -> normalized.trimStart().takeIf { it.isNotBlank() }
        }
    }

    /**
     * Trims, then treats blank text and "null" or "undefined" in any case as missing. Example: "
     * NULL " returns null.
     */
    private fun normalizeNullableText(raw: String?): String? {
        val normalized = raw.orEmpty().trim()
        if (normalized.isBlank()) return null
        val lowered = normalized.lowercase(Locale.ROOT)
        if (lowered == "null" || lowered == "undefined") return null
        return normalized
    }

    /**
     * Tries the JSON "message" field, then "detail", then the raw body. A body that is not JSON is
     * returned as it is through getOrDefault.
     */
    private fun resolveApiErrorText(e: DirectoryApiHttpException): String {
        val body = e.responseBody.trim()
        if (body.isBlank()) return ""
        return runCatching {
            val json = JSONObject(body)
            json.optString("message", "").ifBlank {
                json.optString("detail", "").ifBlank { body }
            }
        }.getOrDefault(body)
    }

    /**
     * Lowercases and trims first. Blank or whitespace-only messages never count as INN errors.
     */
    private fun isInnError(message: String): Boolean {
        val text = message.trim().lowercase(Locale.ROOT)
        if (text.isBlank()) return false
        return text.contains("") || text.contains("")
    }

    /**
     * Converts dp to pixels, cutting off the fraction. Example: 16 at density 2.75 is 44.0, so 44.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * An inner class so that the click handler can start the full-screen viewer from this
     * activity.
     */
    private inner class DetailPhotoPagerAdapter(
        private val photos: List<String>
    ) : RecyclerView.Adapter<DetailPhotoPagerAdapter.PhotoViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_directory_detail_photo, parent, false)
            return PhotoViewHolder(view)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            // getOrNull gives null when the list is empty and the single placeholder page is
            // bound. The placeholder drawable is passed along with it.
            val url = photos.getOrNull(position)
            DirectoryImageCache.load(holder.image, url, R.drawable.img_ad_pharmacy)
            holder.itemView.setOnClickListener {
                // The placeholder page does not open the viewer, since it has no photos to show.
                if (photos.isEmpty()) return@setOnClickListener
                // Sends the whole list and the tapped position, so the viewer can open on the same
                // photo.
                startActivity(
                    Intent(this@DirectoryDetailActivity, DirectoryPhotoViewerActivity::class.java)
                        .putStringArrayListExtra(
                            "photos",
                            ArrayList(photos)
                        )
                        .putExtra("initial_index", position)
                )
            }
        }

        /**
         * Always reports at least one page, so a listing with no photos still shows the
         * placeholder.
         */
        override fun getItemCount(): Int = maxOf(1, photos.size)

        inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.directoryDetailPhotoItemImage)
        }
    }

    companion object {
        /**
         * Intent keys read in onCreate; callers must use these constants so the extras are found.
         */
        const val EXTRA_LISTING_ID = "listing_id"
        const val EXTRA_VIEWER_USER_ID = "viewer_user_id"
    }
}
