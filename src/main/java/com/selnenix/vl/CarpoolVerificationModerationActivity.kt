/*
 * Shows a moderator the queue of carpool driver verification requests and lets them ask for fixes
 * to, reject or approve one request. onCreate wires the views and starts loadQueue. loadQueue
 * resolves the user and session cookie on a worker thread, checks moderation access, then fetches
 * pending requests and builds one row per request. It then loads the first request's detail, and
 * loadDetail stores that request in `selected` for bindDetail to render. The decision buttons read
 * `selected` and the comment box, then go through performDecision, which reloads the whole queue
 * on success. The fields userId, selected and canApproveActions carry state between these steps.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.enableEdgeToEdge
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolVerificationFileDto
import com.selnenix.vl.carpool.CarpoolVerificationModerationItemDto
import kotlin.concurrent.thread

class CarpoolVerificationModerationActivity : AppCompatActivity() {
    private lateinit var authRepository: AuthRepository
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var accessHint: TextView
    private lateinit var queueCount: TextView
    private lateinit var queueWrap: LinearLayout
    private lateinit var queueEmpty: TextView
    private lateinit var detailBlock: View
    private lateinit var detailUser: TextView
    private lateinit var detailMeta: TextView
    private lateinit var detailCar: TextView
    private lateinit var filesContainer: LinearLayout
    private lateinit var actionBlock: View
    private lateinit var commentInput: EditText
    private lateinit var needsFixBtn: Button
    private lateinit var rejectBtn: Button
    private lateinit var approveBtn: Button
    private lateinit var refreshBtn: Button

    /**
     * Stays 0 until a loadQueue access check succeeds on the UI thread; loadDetail refuses to run
     * while it is 0 or less, so details and decisions depend on a completed load.
     */
    private var userId: Long = 0L
    /**
     * The request whose detail was last fetched; decision handlers return early while it is null,
     * and every loadQueue clears it.
     */
    private var selected: CarpoolVerificationModerationItemDto? = null
    /**
     * True when the access response grants approval rights or admin status; bindDetail uses it to
     * gate both the enabled state and the visibility of approve and reject.
     */
    private var canApproveActions: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_carpool_verification_moderation)
        WindowInsetsHelper.applyToContentRoot(this, true)
        authRepository = AuthRepositoryImpl(applicationContext)

        progress = findViewById(R.id.carpoolModerationProgress)
        errorText = findViewById(R.id.carpoolModerationError)
        accessHint = findViewById(R.id.carpoolModerationAccessHint)
        queueCount = findViewById(R.id.carpoolModerationQueueCount)
        queueWrap = findViewById(R.id.carpoolModerationQueue)
        queueEmpty = findViewById(R.id.carpoolModerationQueueEmpty)
        detailBlock = findViewById(R.id.carpoolModerationDetailBlock)
        detailUser = findViewById(R.id.carpoolModerationDetailUser)
        detailMeta = findViewById(R.id.carpoolModerationDetailMeta)
        detailCar = findViewById(R.id.carpoolModerationDetailCar)
        filesContainer = findViewById(R.id.carpoolModerationFilesContainer)
        actionBlock = findViewById(R.id.carpoolModerationActionBlock)
        commentInput = findViewById(R.id.carpoolModerationComment)
        needsFixBtn = findViewById(R.id.carpoolModerationNeedsFixBtn)
        rejectBtn = findViewById(R.id.carpoolModerationRejectBtn)
        approveBtn = findViewById(R.id.carpoolModerationApproveBtn)
        refreshBtn = findViewById(R.id.carpoolModerationRefreshBtn)

        findViewById<View>(R.id.carpoolModerationBack).setOnClickListener { finish() }
        refreshBtn.setOnClickListener { loadQueue() }
        needsFixBtn.setOnClickListener { doNeedsFix() }
        rejectBtn.setOnClickListener { doReject() }
        approveBtn.setOnClickListener { doApprove() }
        // The first load happens immediately; refresh and every successful decision repeat it.
        loadQueue()
    }

    /**
     * Re-enables every action button when busy ends, with no regard to status or rights, so any
     * later gating must run after this call.
     */
    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        refreshBtn.isEnabled = !busy
        needsFixBtn.isEnabled = !busy
        rejectBtn.isEnabled = !busy
        approveBtn.isEnabled = !busy
    }

    private fun loadQueue() {
        setBusy(true)
        errorText.visibility = View.GONE
        accessHint.visibility = View.GONE
        // Clears rows, detail and selection before fetching, so nothing from the previous queue
        // can be acted on while the new one loads.
        queueWrap.removeAllViews()
        queueEmpty.visibility = View.GONE
        detailBlock.visibility = View.GONE
        actionBlock.visibility = View.GONE
        selected = null
        canApproveActions = false
        // Auth and network calls run on a plain background thread; each view change is posted back
        // with runOnUiThread.
        thread {
            // A value of 0 or less means the profile refresh did not yield an authorized user with
            // an id.
            val uid = resolveAuthorizedUserId()
            if (uid <= 0L) {
                runOnUiThread {
                    setBusy(false)
                    errorText.visibility = View.VISIBLE
                    errorText.text = getString(R.string.carpool_verification_auth_required)
                }
                return@thread
            }
            val token = resolveWebSessionCookie(authRepository)
            if (token.isNullOrBlank()) {
                runOnUiThread {
                    setBusy(false)
                    errorText.visibility = View.VISIBLE
                    errorText.text = getString(R.string.carpool_verification_auth_required)
                }
                return@thread
            }
            // runCatching turns any thrown exception into visible error text: the exception
            // message if present, otherwise a generic network error string.
            runCatching { CarpoolApi.fetchModerationAccess(token, uid) }
                .onFailure { error ->
                    runOnUiThread {
                        setBusy(false)
                        errorText.visibility = View.VISIBLE
                        errorText.text = error.message ?: getString(R.string.profile_network_error)
                    }
                }
                .onSuccess { access ->
                    if (!access.isModerator) {
                        runOnUiThread {
                            userId = uid
                            setBusy(false)
                            accessHint.visibility = View.VISIBLE
                            accessHint.text = getString(R.string.carpool_moderation_no_access)
                        }
                        return@onSuccess
                    }
                    // Written on the worker thread before the queue request; bindDetail later
                    // reads it on the UI thread.
                    canApproveActions = access.canApprove || access.isAdmin
                    runCatching {
                        // Asks for a single page of at most 100 pending_review requests starting
                        // at offset 0; nothing here fetches further pages.
                        CarpoolApi.fetchVerificationModerationQueue(
                            sessionCookie = token,
                            userId = uid,
                            status = "pending_review",
                            limit = 100,
                            offset = 0
                        )
                    }.onFailure { error ->
                        runOnUiThread {
                            setBusy(false)
                            errorText.visibility = View.VISIBLE
                            errorText.text = error.message ?: getString(R.string.profile_network_error)
                        }
                    }.onSuccess { queue ->
                        runOnUiThread {
                            // userId is assigned on the UI thread in the same block that can call
                            // loadDetail, so its guard passes.
                            userId = uid
                            setBusy(false)
                            // The count is the number of items returned, so it never exceeds the
                            // limit of 100.
                            queueCount.text = getString(
                                R.string.carpool_moderation_queue_count_format,
                                queue.items.size
                            )
                            // An empty queue shows the empty message and stops, leaving the detail
                            // and action blocks hidden.
                            if (queue.items.isEmpty()) {
                                queueEmpty.visibility = View.VISIBLE
                                return@runOnUiThread
                            }
                            // Each row reuses the directory moderation row layout, hides its logo
                            // and preview, and puts the car text in the tariff slot.
                            queue.items.forEach { item ->
                                val row = layoutInflater.inflate(
                                    R.layout.item_directory_moderation_queue,
                                    queueWrap,
                                    false
                                )
                                row.findViewById<View>(R.id.directoryModerationQueueItemLogo).visibility = View.GONE
                                row.findViewById<View>(R.id.directoryModerationQueueItemPreview).visibility = View.GONE
                                row.findViewById<TextView>(R.id.directoryModerationQueueItemTitle).text =
                                    item.user?.name.orEmpty().ifBlank { getString(R.string.profile_data_empty) }
                                row.findViewById<TextView>(R.id.directoryModerationQueueItemMeta).text =
                                    "${item.user?.phone.orEmpty()} • ${verificationStatusLabel(item.request.status)}"
                                row.findViewById<TextView>(R.id.directoryModerationQueueItemTariff).text =
                                    "${item.request.carBrand.orEmpty()} ${item.request.carModel.orEmpty()} ${item.request.licensePlate.orEmpty()}".trim()
                                row.findViewById<TextView>(R.id.directoryModerationQueueItemStatus).text =
                                    verificationStatusLabel(item.request.status)
                                // Tapping a row loads that request's detail and replaces the
                                // current selection only if the fetch succeeds.
                                row.setOnClickListener { loadDetail(item.request.id) }
                                queueWrap.addView(row)
                            }
                            // The first queued request is selected automatically, so the detail
                            // block fills in without a tap.
                            loadDetail(queue.items.first().request.id)
                        }
                    }
                }
        }
    }

    private fun loadDetail(requestId: Long) {
        // Silently does nothing for an invalid request id, or if called before a successful load
        // has set userId.
        if (requestId <= 0L || userId <= 0L) return
        setBusy(true)
        errorText.visibility = View.GONE
        thread {
            // The cookie is fetched again for each detail call, and a null or blank value is
            // passed straight to the API without the check loadQueue makes.
            val token = resolveWebSessionCookie(authRepository)
            runCatching {
                CarpoolApi.fetchVerificationModerationDetail(
                    sessionCookie = token,
                    userId = userId,
                    requestId = requestId
                )
            }.onFailure { error ->
                runOnUiThread {
                    setBusy(false)
                    errorText.visibility = View.VISIBLE
                    errorText.text = error.message ?: getString(R.string.profile_network_error)
                }
            }.onSuccess { detail ->
                runOnUiThread {
                    // Must come before bindDetail, because bindDetail narrows the buttons that
                    // this call has just re-enabled.
                    setBusy(false)
                    selected = detail
                    bindDetail(detail)
                }
            }
        }
    }

    private fun bindDetail(item: CarpoolVerificationModerationItemDto) {
        detailBlock.visibility = View.VISIBLE
        actionBlock.visibility = View.VISIBLE
        // Unlike the queue row, only a null name gets the placeholder here; a blank name is shown
        // as it is.
        detailUser.text = item.user?.name ?: getString(R.string.profile_data_empty)
        detailMeta.text = "${item.user?.phone.orEmpty()} • ${verificationStatusLabel(item.request.status)}"
        // A missing experience value is shown as 0, followed by a Russian "years" suffix.
        detailCar.text =
            "${item.request.carBrand.orEmpty()} ${item.request.carModel.orEmpty()} ${item.request.licensePlate.orEmpty()} • ${item.request.drivingExperienceYears ?: 0} лет"
                .trim()

        filesContainer.removeAllViews()
        // Files with no resolvable URL are dropped, and openFile receives this same filtered list
        // to build its gallery.
        val files = item.request.files.filter { documentUrl(it) != null }
        files.forEach { file ->
            val btn = Button(this).apply {
                // The button label is the raw fileType value from the server.
                text = file.fileType
                isAllCaps = false
                setOnClickListener { openFile(file, files) }
            }
            filesContainer.addView(btn)
        }

        // Only pending requests can be acted on; approve/reject also need approval rights.
        val actionable = item.request.status == "pending_review"
        needsFixBtn.isEnabled = actionable
        approveBtn.isEnabled = actionable && canApproveActions
        rejectBtn.isEnabled = actionable && canApproveActions
        // Approve and reject disappear entirely without approval rights, while needs-fix stays
        // visible and depends only on the pending status.
        approveBtn.visibility = if (canApproveActions) View.VISIBLE else View.GONE
        rejectBtn.visibility = if (canApproveActions) View.VISIBLE else View.GONE
    }

    private fun openFile(file: CarpoolVerificationFileDto, allFiles: List<CarpoolVerificationFileDto>) {
        // Tapping a non-image document only shows a toast, so no viewer opens for it.
        if (!isImageFile(file)) {
            Toast.makeText(this, getString(R.string.secure_document_image_only), Toast.LENGTH_SHORT).show()
            return
        }
        // The gallery holds every image document's URL with duplicates removed, so two files that
        // resolve to the same URL appear once.
        val photos = allFiles
            .filter { isImageFile(it) }
            .mapNotNull { documentUrl(it) }
            .distinct()
        if (photos.isEmpty()) return
        val current = documentUrl(file)
        // initial_index is the tapped URL's position; with photos [a, b] and b tapped it is 1, and
        // a missing URL gives indexOf -1, which is clamped to 0.
        startActivity(
            Intent(this, DirectoryPhotoViewerActivity::class.java)
                .putStringArrayListExtra("photos", ArrayList(photos))
                .putExtra(
                    "initial_index",
                    photos.indexOf(current).coerceAtLeast(0)
                )
                .putExtra("authenticated", true)
        )
    }

    private fun isImageFile(file: CarpoolVerificationFileDto): Boolean {
        // A MIME type starting with image/ is enough on its own; otherwise the resolved URL's
        // extension decides.
        val mime = file.mimeType?.trim()?.lowercase().orEmpty()
        if (mime.startsWith("image/")) return true
        // For example, a null mimeType with a URL ending in "scan.PNG" is lowercased and accepted
        // as a .png.
        val path = documentUrl(file)?.lowercase().orEmpty()
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".webp")
    }

    // Prefers the moderation view URL, then the regular view URL, then the raw file URL.
    private fun documentUrl(file: CarpoolVerificationFileDto): String? =
        SecureDocumentImageLoader.toAbsoluteUrl(file.moderationViewUrl ?: file.viewUrl ?: file.fileUrl)

    private fun doNeedsFix() {
        // Does nothing while no detail has been loaded.
        val item = selected ?: return
        val comment = commentInput.text?.toString().orEmpty().trim()
        // The comment is trimmed first, so input made only of whitespace counts as missing and
        // blocks the request.
        if (comment.isBlank()) {
            Toast.makeText(this, getString(R.string.carpool_moderation_comment_required), Toast.LENGTH_SHORT).show()
            return
        }
        performDecision { token ->
            CarpoolApi.moderationNeedsFix(
                sessionCookie = token,
                userId = userId,
                requestId = item.request.id,
                comment = comment
            )
        }
    }

    private fun doReject() {
        val item = selected ?: return
        val comment = commentInput.text?.toString().orEmpty().trim()
        // Reject needs a non-blank comment, like needs-fix, and this screen always sends a null
        // rejection reason code.
        if (comment.isBlank()) {
            Toast.makeText(this, getString(R.string.carpool_moderation_comment_required), Toast.LENGTH_SHORT).show()
            return
        }
        performDecision { token ->
            CarpoolApi.moderationReject(
                sessionCookie = token,
                userId = userId,
                requestId = item.request.id,
                comment = comment,
                rejectionReasonCode = null
            )
        }
    }

    private fun doApprove() {
        val item = selected ?: return
        // For approval the comment is optional; a blank note is sent as null.
        val note = commentInput.text?.toString().orEmpty().trim()
        performDecision { token ->
            CarpoolApi.moderationApprove(
                sessionCookie = token,
                userId = userId,
                requestId = item.request.id,
                comment = note.ifBlank { null }
            )
        }
    }

    /**
     * Takes the API call as a lambda so the three decisions share one flow: a fresh cookie, the
     * call on a worker thread, then error text or a reload.
     */
    private fun performDecision(call: (String?) -> CarpoolVerificationModerationItemDto) {
        setBusy(true)
        errorText.visibility = View.GONE
        thread {
            val token = resolveWebSessionCookie(authRepository)
            // The item returned by the call is not used; on success the screen relies on the
            // reload instead.
            runCatching { call(token) }
                .onFailure { error ->
                    runOnUiThread {
                        // On failure the selection and the typed comment are both kept, so the
                        // moderator can retry.
                        setBusy(false)
                        errorText.visibility = View.VISIBLE
                        errorText.text = error.message ?: getString(R.string.profile_network_error)
                    }
                }
                .onSuccess {
                    runOnUiThread {
                        // Busy is not cleared here; loadQueue sets it again and its own callbacks
                        // end it.
                        Toast.makeText(this, getString(R.string.carpool_moderation_done), Toast.LENGTH_SHORT).show()
                        commentInput.setText("")
                        // Reloading resets the selection and selects the first pending request
                        // again.
                        loadQueue()
                    }
                }
        }
    }

    private fun resolveAuthorizedUserId(): Long {
        // This blocks, so it is only called from the worker thread in loadQueue.
        val state = authRepository.refreshProfileWithRetry()
        // Any state other than Authorized, or a missing profile id, gives 0, which loadQueue
        // treats as needing sign-in.
        return (state as? AuthState.Authorized)?.profile?.id ?: 0L
    }

    /**
     * Matches known status codes case-insensitively after trimming, so " Approved " gets the
     * approved label; an unknown code is shown as it is, and a blank one gets a fixed Russian
     * "unknown" label.
     */
    private fun verificationStatusLabel(status: String): String = when (status.trim().lowercase()) {
        "pending_review" -> "На модерации"
        "needs_fix" -> "Нужна доработка"
        "approved" -> "Одобрено"
        "rejected" -> "Отклонено"
        "draft" -> "Черновик"
        else -> status.ifBlank { "Неизвестно" }
    }
}
