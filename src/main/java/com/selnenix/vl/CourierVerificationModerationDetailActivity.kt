/*
 * Shows one courier verification request to a moderator and sends that moderator's decision on it.
 * onCreate reads the user id, request id and approve-permission flag from the intent, binds the
 * views and calls loadDetail. loadDetail fetches the request on a background thread and posts the
 * result back through runOnUiThreadIfAlive. bindDetail then fills the profile, transport, comment
 * and document cards and stores the item in `selected`. The needs-fix, reject and approve handlers
 * read `selected` and hand their API call to performDecision, which finishes the screen with
 * RESULT_OK on success.
 */
package com.selnenix.vl

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import kotlin.concurrent.thread

/**
 * Callers pass the three EXTRA_ keys. When EXTRA_CAN_APPROVE is absent or false, only the
 * needs-fix action is offered; reject and approve stay hidden.
 */
class CourierVerificationModerationDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_USER_ID = "courier_moderation_detail_user_id"
        const val EXTRA_REQUEST_ID = "courier_moderation_detail_request_id"
        const val EXTRA_CAN_APPROVE = "courier_moderation_detail_can_approve"
    }

    /**
     * Chooses how addDetailRow draws a value. DEFAULT is 15sp and turns grey for the not-specified
     * text. EMPHASIZED is 18sp bold. CHIP is bold text on the status-chip background, sized to its
     * content.
     */
    private enum class DetailValueStyle {
        DEFAULT,
        EMPHASIZED,
        CHIP,
    }

    /**
     * A value of 0 means the extra was missing. loadDetail refuses to fetch while either userId or
     * requestId is 0 or below.
     */
    private var userId: Int = 0
    private var requestId: Int = 0
    /**
     * Gates the visibility and enabled state of reject and approve only; needs-fix does not depend
     * on it.
     */
    private var canApproveActions: Boolean = false
    /**
     * Stays null until a fetch succeeds. Each decision handler returns early while it is null, so
     * a tap before loading does nothing.
     */
    private var selected: CourierVerificationModerationItemDto? = null

    /**
     * The progress, error and content views form the screen's load state, which loadDetail,
     * setBusy and performDecision toggle.
     */
    private lateinit var progress: android.view.View
    private lateinit var errorText: TextView
    private lateinit var content: android.view.View

    private lateinit var avatarView: ImageView
    private lateinit var userText: TextView
    private lateinit var metaText: TextView
    private lateinit var statusText: TextView
    private lateinit var profileContainer: LinearLayout
    private lateinit var transportCard: android.view.View
    private lateinit var transportTitle: TextView
    private lateinit var transportContainer: LinearLayout
    private lateinit var commentCard: android.view.View
    private lateinit var commentText: TextView
    private lateinit var documentsContainer: LinearLayout
    private lateinit var documentsHint: TextView

    /**
     * Shown by bindDetail only when the request status is pending_review.
     */
    private lateinit var actionBlock: android.view.View
    private lateinit var commentInput: EditText
    private lateinit var needsFixBtn: Button
    private lateinit var rejectBtn: Button
    private lateinit var approveBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_verification_moderation_detail)
        WindowInsetsHelper.applyToContentRoot(this, true)

        // A missing user extra defaults to 0 and is passed through
        // CourierFlowSupport.resolveUserId. A missing request id stays 0, which loadDetail
        // rejects.
        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0)
        canApproveActions = intent.getBooleanExtra(EXTRA_CAN_APPROVE, false)

        progress = findViewById(R.id.courierModerationDetailProgress)
        errorText = findViewById(R.id.courierModerationDetailError)
        content = findViewById(R.id.courierModerationDetailContent)

        avatarView = findViewById(R.id.courierModerationDetailAvatar)
        userText = findViewById(R.id.courierModerationDetailUser)
        metaText = findViewById(R.id.courierModerationDetailMeta)
        statusText = findViewById(R.id.courierModerationDetailStatus)
        profileContainer = findViewById(R.id.courierModerationDetailProfile)
        transportCard = findViewById(R.id.courierModerationDetailTransportCard)
        transportTitle = findViewById(R.id.courierModerationDetailTransportTitle)
        transportContainer = findViewById(R.id.courierModerationDetailTransport)
        commentCard = findViewById(R.id.courierModerationDetailCommentCard)
        commentText = findViewById(R.id.courierModerationDetailComment)
        documentsContainer = findViewById(R.id.courierModerationDetailDocumentsContainer)
        documentsHint = findViewById(R.id.courierModerationDetailDocumentsHint)

        actionBlock = findViewById(R.id.courierModerationDetailActionBlock)
        commentInput = findViewById(R.id.courierModerationDetailCommentInput)
        needsFixBtn = findViewById(R.id.courierModerationDetailNeedsFixBtn)
        rejectBtn = findViewById(R.id.courierModerationDetailRejectBtn)
        approveBtn = findViewById(R.id.courierModerationDetailApproveBtn)

        // Back finishes without calling setResult, so the caller receives the default
        // RESULT_CANCELED.
        findViewById<View>(R.id.courierModerationDetailBack).setOnClickListener { finish() }
        needsFixBtn.setOnClickListener { doNeedsFix() }
        rejectBtn.setOnClickListener { doReject() }
        approveBtn.setOnClickListener { doApprove() }

        // Runs last because it reads and changes the views bound above.
        loadDetail()
    }

    // Skips UI work when the activity is already going away.
    private fun runOnUiThreadIfAlive(action: () -> Unit) {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                action()
            }
        }
    }

    /**
     * Reject and approve stay disabled whenever canApproveActions is false, whatever the value of
     * busy. needsFixBtn follows busy alone, so bindDetail must re-apply the status check
     * afterwards.
     */
    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) android.view.View.VISIBLE else android.view.View.GONE
        needsFixBtn.isEnabled = !busy
        rejectBtn.isEnabled = !busy && canApproveActions
        approveBtn.isEnabled = !busy && canApproveActions
    }

    private fun loadDetail() {
        // No request is made here and the progress view is never shown. Only the auth-required
        // message appears.
        if (userId <= 0 || requestId <= 0) {
            errorText.visibility = android.view.View.VISIBLE
            errorText.text = getString(R.string.courier_verification_auth_required)
            return
        }

        setBusy(true)
        errorText.visibility = android.view.View.GONE
        // Content and actions are hidden while loading, so nothing from an earlier state can be
        // tapped.
        content.visibility = android.view.View.GONE
        actionBlock.visibility = android.view.View.GONE

        // The network call runs off the main thread. runCatching turns any thrown exception into a
        // failed Result instead of crashing the thread.
        thread {
            val result = runCatching { CourierMobileApi.fetchVerificationModerationDetail(userId, requestId) }
            runOnUiThreadIfAlive {
                // This must come before bindDetail. bindDetail then overrides needs-fix enablement
                // with the pending_review check; in the reverse order, needs-fix would be enabled
                // for any status.
                setBusy(false)
                result.onSuccess {
                    selected = it
                    bindDetail(it)
                }.onFailure {
                    errorText.visibility = android.view.View.VISIBLE
                    // Content stays hidden on failure and no retry is scheduled.
                    errorText.text = CourierErrorUi.message(this, it)
                }
            }
        }
    }

    private fun bindDetail(item: CourierVerificationModerationItemDto) {
        content.visibility = android.view.View.VISIBLE

        bindAvatar(avatarView, item.user?.avatarUrl)
        // A null user, a null name or a blank name all fall back to the empty-profile string.
        userText.text = item.user?.name?.takeIf { it.isNotBlank() } ?: getString(R.string.profile_data_empty)
        metaText.text = buildMeta(item)
        CourierStatusUi.applyVerificationStyle(statusText, item.request.status)

        bindProfileBlock(item.request)
        bindTransportBlock(item.request)

        // Trimming first means a comment of only whitespace hides the card.
        val moderatorComment = item.request.commentForModerator?.trim().orEmpty()
        if (moderatorComment.isBlank()) {
            commentCard.visibility = android.view.View.GONE
        } else {
            commentCard.visibility = android.view.View.VISIBLE
            commentText.text = moderatorComment
        }

        val relevantFiles = filterRelevantFiles(item.request)
        bindDocuments(item.request, relevantFiles)

        // The status is trimmed and lowercased before the comparison, so " Pending_Review " also
        // counts. Any other status hides the whole action block.
        val canModerate = item.request.status.trim().lowercase() == "pending_review"
        actionBlock.visibility = if (canModerate) android.view.View.VISIBLE else android.view.View.GONE
        needsFixBtn.isEnabled = canModerate
        // Without approve permission, approve and reject are hidden. With it, they are enabled
        // only for pending requests.
        approveBtn.visibility = if (canApproveActions) android.view.View.VISIBLE else android.view.View.GONE
        rejectBtn.visibility = if (canApproveActions) android.view.View.VISIBLE else android.view.View.GONE
        approveBtn.isEnabled = canModerate && canApproveActions
        rejectBtn.isEnabled = canModerate && canApproveActions
    }

    private fun bindDocuments(
        request: CourierVerificationRequestDto,
        files: List<CourierVerificationFileDto>,
    ) {
        // Clearing first prevents duplicate cards if the documents are bound again.
        documentsContainer.removeAllViews()
        // Files with no resolvable URL are dropped. If none remain, only the empty hint is shown
        // and no cards are built.
        val previewFiles = files.filter { documentUrl(it) != null }
        if (previewFiles.isEmpty()) {
            documentsHint.text = getString(R.string.courier_moderation_detail_documents_empty)
            return
        }
        documentsHint.text = getString(R.string.courier_moderation_detail_documents_hint)

        // Files are laid out two per row: 3 files give rows [a, b] and [c]. childCount is read
        // before this row is added, so every row except the first gets a 10dp top margin.
        previewFiles.chunked(2).forEach { rowFiles ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    if (documentsContainer.childCount > 0) {
                        topMargin = dp(10)
                    }
                }
            }

            rowFiles.forEachIndexed { index, file ->
                val card = layoutInflater.inflate(
                    R.layout.item_courier_moderation_document,
                    row,
                    false
                )
                // Width 0 with weight 1 splits the row equally. Only the second card (index 1)
                // gets the 10dp gap on its start side.
                card.layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    if (index == 1) {
                        marginStart = dp(10)
                    }
                }
                bindDocumentCard(card, file, previewFiles)
                row.addView(card)
            }

            // A lone card would otherwise stretch to full width. The weighted spacer, with the
            // same 10dp margin, keeps the card at the same half width as in full rows.
            if (rowFiles.size == 1) {
                val spacer = android.view.View(this)
                spacer.layoutParams = LinearLayout.LayoutParams(
                    0,
                    0,
                    1f
                ).apply { marginStart = dp(10) }
                row.addView(spacer)
            }

            documentsContainer.addView(row)
        }
    }

    private fun bindDocumentCard(
        card: android.view.View,
        file: CourierVerificationFileDto,
        allFiles: List<CourierVerificationFileDto>,
    ) {
        val preview = card.findViewById<ImageView>(R.id.courierModerationDocumentPreview)
        val badge = card.findViewById<TextView>(R.id.courierModerationDocumentBadge)
        val title = card.findViewById<TextView>(R.id.courierModerationDocumentTitle)
        val meta = card.findViewById<TextView>(R.id.courierModerationDocumentMeta)

        title.text = fileLabel(file.fileType)
        // Uses the trimmed MIME type when present. A null or blank MIME type shows the generic
        // image label.
        meta.text = file.mimeType?.trim()?.takeIf { it.isNotBlank() }
            ?: getString(R.string.courier_moderation_document_image)

        val url = documentUrl(file)
        // Image files get a loaded preview and open the viewer when tapped. Other files show a
        // badge and the placeholder, and a tap only shows a toast.
        if (isImageFile(file)) {
            badge.visibility = android.view.View.GONE
            SecureDocumentImageLoader.load(preview, url, R.drawable.ic_verification_image_placeholder)
            card.setOnClickListener {
                openImageViewer(file, allFiles)
            }
        } else {
            badge.visibility = android.view.View.VISIBLE
            badge.text = getString(R.string.courier_moderation_document_file_badge)
            preview.setImageResource(R.drawable.ic_verification_image_placeholder)
            card.setOnClickListener { showSecureFileHint() }
        }
    }

    private fun openImageViewer(
        file: CourierVerificationFileDto,
        allFiles: List<CourierVerificationFileDto>,
    ) {
        // Only image files are included, and duplicates are removed by URL. Here allFiles is the
        // previewFiles list, so every entry already has a URL.
        val photoUrls = allFiles
            .filter { isImageFile(it) }
            .mapNotNull { documentUrl(it) }
            .distinct()
        if (photoUrls.isEmpty()) return
        val selectedUrl = documentUrl(file)
        // indexOf returns -1 if the tapped URL is missing, and coerceAtLeast(0) then opens the
        // first photo. Example: for [passport.jpg, doc.pdf, selfie.png], tapping selfie gives the
        // list [passport, selfie] and index 1.
        val initialIndex = photoUrls.indexOf(selectedUrl).coerceAtLeast(0)
        startActivity(
            Intent(this, DirectoryPhotoViewerActivity::class.java)
                .putStringArrayListExtra("photos", ArrayList(photoUrls))
                .putExtra("initial_index", initialIndex)
                .putExtra("authenticated", true)
        )
    }

    private fun showSecureFileHint() {
        Toast.makeText(this, getString(R.string.secure_document_image_only), Toast.LENGTH_SHORT).show()
    }

    private fun doNeedsFix() {
        // The request id sent comes from the loaded item, not from the requestId extra.
        val current = selected ?: return
        val comment = commentInput.text?.toString()?.trim().orEmpty()
        // The comment is trimmed, and a blank comment blocks the call with a toast; needs-fix
        // always carries text.
        if (comment.isBlank()) {
            Toast.makeText(this, getString(R.string.courier_moderation_comment_required), Toast.LENGTH_SHORT).show()
            return
        }
        performDecision {
            CourierMobileApi.moderationNeedsFix(
                userId,
                current.request.id,
                comment,
            )
        }
    }

    private fun doReject() {
        val current = selected ?: return
        val comment = commentInput.text?.toString()?.trim().orEmpty()
        // Reject follows the same rule: a trimmed, non-blank comment is required before anything
        // is sent.
        if (comment.isBlank()) {
            Toast.makeText(this, getString(R.string.courier_moderation_comment_required), Toast.LENGTH_SHORT).show()
            return
        }
        performDecision {
            CourierMobileApi.moderationReject(
                userId,
                current.request.id,
                comment,
                null,
            )
        }
    }

    private fun doApprove() {
        val current = selected ?: return
        // For approve the comment is optional; blank text is sent as null rather than an empty
        // string.
        val comment = commentInput.text?.toString()?.trim()
        performDecision {
            CourierMobileApi.moderationApprove(
                userId,
                current.request.id,
                comment?.takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Buttons stay disabled for the whole call, which blocks a second submission. On success the
     * returned item is ignored: the screen shows a toast, sets RESULT_OK and closes. On failure
     * the buttons come back and the error text is shown.
     */
    private fun performDecision(call: () -> CourierVerificationModerationItemDto) {
        setBusy(true)
        errorText.visibility = android.view.View.GONE
        thread {
            val result = runCatching { call() }
            runOnUiThreadIfAlive {
                result.onSuccess {
                    Toast.makeText(this, getString(R.string.courier_moderation_done), Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }.onFailure {
                    setBusy(false)
                    errorText.visibility = android.view.View.VISIBLE
                    errorText.text = CourierErrorUi.message(this, it)
                }
            }
        }
    }

    /**
     * Joins the trimmed phone and the formatted submission date with " • ". With only a phone,
     * just the phone is returned; with neither, an empty string. A date that cannot be formatted
     * is left out.
     */
    private fun buildMeta(item: CourierVerificationModerationItemDto): String {
        val parts = mutableListOf<String>()
        item.user?.phone?.trim()?.takeIf { it.isNotBlank() }?.let { parts += it }
        item.request.submittedAt?.let { raw ->
            formatModerationDate(raw, item.request.serviceCityTimezone)?.let { date ->
                parts += getString(R.string.courier_moderation_submitted_at_format, date)
            }
        }
        return parts.joinToString(" • ")
    }

    /**
     * Rebuilds the profile rows from scratch. Null radius or weight shows the not-specified text
     * instead of a formatted number.
     */
    private fun bindProfileBlock(request: CourierVerificationRequestDto) {
        profileContainer.removeAllViews()

        addDetailRow(
            container = profileContainer,
            label = getString(R.string.courier_moderation_detail_type_label),
            value = CourierUi.typeLabel(this, request.courierType),
        )
        addDetailRow(
            container = profileContainer,
            label = getString(R.string.courier_moderation_detail_city_label),
            value = displayValueOrNotSpecified(request.city),
        )
        addDetailRow(
            container = profileContainer,
            label = getString(R.string.courier_moderation_detail_radius_label),
            value = request.serviceRadiusKm?.let {
                getString(R.string.courier_moderation_detail_km_value, it)
            } ?: getString(R.string.directory_value_not_specified),
        )
        addDetailRow(
            container = profileContainer,
            label = getString(R.string.courier_moderation_detail_weight_label),
            value = request.maxWeightKg?.let {
                getString(R.string.courier_moderation_detail_weight_value, it)
            } ?: getString(R.string.directory_value_not_specified),
        )
        addDetailRow(
            container = profileContainer,
            label = getString(R.string.courier_moderation_detail_bag_label),
            value = if (request.hasThermalBag) {
                getString(R.string.courier_moderation_bag_yes_short)
            } else {
                getString(R.string.courier_moderation_bag_no_short)
            },
        )
    }

    private fun bindTransportBlock(request: CourierVerificationRequestDto) {
        transportContainer.removeAllViews()
        // The courier type is trimmed and lowercased before matching. Bicycle shows mode and
        // model; car shows name, plate and experience. Any other or null type hides the transport
        // card. The container is cleared first, so rows from a previous type do not remain.
        when (request.courierType.orEmpty().trim().lowercase()) {
            "bicycle" -> {
                transportCard.visibility = android.view.View.VISIBLE
                transportTitle.text = getString(R.string.courier_moderation_detail_bicycle_section)
                addDetailRow(
                    container = transportContainer,
                    label = getString(R.string.courier_moderation_detail_transport_mode_label),
                    value = CourierUi.typeLabel(this, request.courierType),
                )
                addDetailRow(
                    container = transportContainer,
                    label = getString(R.string.courier_moderation_detail_bicycle_model_label),
                    value = displayValueOrNotSpecified(request.bicycleModel),
                    style = DetailValueStyle.EMPHASIZED,
                )
            }

            "car" -> {
                transportCard.visibility = android.view.View.VISIBLE
                transportTitle.text = getString(R.string.courier_moderation_detail_car_section)
                addDetailRow(
                    container = transportContainer,
                    label = getString(R.string.courier_moderation_detail_car_name_label),
                    value = buildCarName(request),
                    style = DetailValueStyle.EMPHASIZED,
                )
                addDetailRow(
                    container = transportContainer,
                    label = getString(R.string.carpool_verification_plate),
                    value = displayValueOrNotSpecified(request.carLicensePlate),
                    style = if (request.carLicensePlate.isNullOrBlank()) {
                        DetailValueStyle.DEFAULT
                    } else {
                        DetailValueStyle.CHIP
                    },
                )
                addDetailRow(
                    container = transportContainer,
                    label = getString(R.string.courier_moderation_detail_experience_label),
                    value = request.drivingExperienceYears?.let {
                        getString(R.string.courier_moderation_detail_years_value, it)
                    } ?: getString(R.string.directory_value_not_specified),
                )
            }

            else -> {
                transportCard.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * Builds one padded card holding a 12sp grey label and a value drawn according to style. A
     * 10dp top margin is added only when the container already has rows.
     */
    private fun addDetailRow(
        container: LinearLayout,
        label: String,
        value: String,
        style: DetailValueStyle = DetailValueStyle.DEFAULT,
    ) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.bg_profile_section_card)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                if (container.childCount > 0) {
                    topMargin = dp(10)
                }
            }
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        row.addView(
            TextView(this).apply {
                text = label
                setTextColor(Color.parseColor("#667085"))
                textSize = 12f
            }
        )
        when (style) {
            DetailValueStyle.CHIP -> {
                row.addView(
                    TextView(this).apply {
                        text = value
                        background = getDrawable(R.drawable.bg_carpool_verification_status_chip)
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(dp(10), dp(6), dp(10), dp(6))
                        setTextColor(Color.parseColor("#334155"))
                        textSize = 14f
                        setTypeface(typeface, Typeface.BOLD)
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(8) }
                )
            }

            DetailValueStyle.EMPHASIZED -> {
                row.addView(
                    TextView(this).apply {
                        text = value
                        setTextColor(Color.parseColor("#111827"))
                        textSize = 18f
                        setTypeface(typeface, Typeface.BOLD)
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(6) }
                )
            }

            DetailValueStyle.DEFAULT -> {
                row.addView(
                    TextView(this).apply {
                        text = value
                        setTextColor(
                            Color.parseColor(
                                if (value == getString(R.string.directory_value_not_specified)) {
                                    "#98A2B3"
                                } else {
                                    "#111827"
                                }
                            )
                        )
                        textSize = 15f
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(6) }
                )
            }
        }
        container.addView(row)
    }

    /**
     * Blank parts are dropped before joining. For example, brand "Kia" with a blank model gives
     * "Kia"; both blank gives the not-specified text.
     */
    private fun buildCarName(request: CourierVerificationRequestDto): String {
        val brand = request.carBrand?.trim().orEmpty()
        val model = request.carModel?.trim().orEmpty()
        return listOf(brand, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { getString(R.string.directory_value_not_specified) }
    }

    private fun displayValueOrNotSpecified(raw: String?): String {
        // Trims the value. Null, empty or whitespace-only input returns the not-specified string.
        return raw?.trim()?.takeIf { it.isNotBlank() } ?: getString(R.string.directory_value_not_specified)
    }

    private fun bindAvatar(view: ImageView, rawUrl: String?) {
        // The raw URL is resolved through NewsApi.resolveMediaUrl. The avatar placeholder is used
        // both while loading and on error, and the image is cropped to a circle.
        Glide.with(view)
            .load(NewsApi.resolveMediaUrl(rawUrl))
            .placeholder(R.drawable.img_avatar_placeholder)
            .error(R.drawable.img_avatar_placeholder)
            .circleCrop()
            .dontAnimate()
            .into(view)
    }

    // Transport photos are only shown when they match the courier's type.
    private fun filterRelevantFiles(request: CourierVerificationRequestDto): List<CourierVerificationFileDto> {
        // Both the file type and the courier type are trimmed and lowercased. Other file types are
        // always kept. For example, a car_photo on a bicycle request is dropped, while passport
        // stays.
        return request.files.filter { file ->
            when (file.fileType.trim().lowercase()) {
                "bicycle_photo" -> request.courierType.orEmpty().trim().lowercase() == "bicycle"
                "car_photo" -> request.courierType.orEmpty().trim().lowercase() == "car"
                else -> true
            }
        }
    }

    /**
     * A MIME type starting with image/ decides it first. Otherwise the lowercased URL must end
     * with a listed extension, so "X.PNG" counts but a URL followed by a query string does not.
     */
    private fun isImageFile(file: CourierVerificationFileDto): Boolean {
        val mime = file.mimeType?.trim()?.lowercase().orEmpty()
        if (mime.startsWith("image/")) {
            return true
        }

        val value = documentUrl(file)?.lowercase().orEmpty()
        return value.endsWith(".jpg") ||
            value.endsWith(".jpeg") ||
            value.endsWith(".png") ||
            value.endsWith(".webp")
    }

    private fun fileLabel(fileType: String): String {
        // Known types map to localized titles. Unknown types show their raw value, and a blank
        // type shows the generic files title.
        return when (fileType.trim().lowercase()) {
            "passport" -> getString(R.string.courier_verification_doc_passport_title)
            "selfie_with_passport" -> getString(R.string.courier_verification_doc_selfie_title)
            "zato_pass" -> getString(R.string.courier_verification_doc_pass_title)
            "bicycle_photo" -> getString(R.string.courier_verification_doc_bicycle_photo_title)
            "car_photo" -> getString(R.string.courier_verification_doc_car_photo_title)
            else -> fileType.ifBlank { getString(R.string.courier_verification_files_title) }
        }
    }

    private fun documentUrl(file: CourierVerificationFileDto): String? {
        // Picks the first non-null of moderationViewUrl, viewUrl and fileUrl, even if that one is
        // blank, then makes it absolute. The result may be null, and callers treat null as "no
        // preview".
        return SecureDocumentImageLoader.toAbsoluteUrl(
            file.moderationViewUrl ?: file.viewUrl ?: file.fileUrl
        )
    }

    private fun formatModerationDate(raw: String, serviceTimezoneRaw: String?): String? {
        val formatted = CourierFormatters.dateTime(raw, serviceTimezoneRaw)
        // "-" from the formatter is treated as a failure and gives null. Otherwise only the text
        // before the first space is kept (the whole string if there is no space), and blank text
        // becomes null.
        return formatted.takeUnless { it == "-" }?.substringBefore(" ")?.takeIf { it.isNotBlank() }
    }

    /**
     * Converts dp to pixels with truncation: 10dp at density 2.625 gives 26.25, stored as 26.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
