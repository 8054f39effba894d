/*
 * Runs the screen where a courier fills in and sends a verification request: courier type, thermal
 * bag, service radius and weight, vehicle details, a comment, acceptance of the rules, and photos
 * of the required documents. Every network call runs on a worker thread and posts its result back
 * through runOnUiThreadIfAlive. The result then updates currentProfile and currentRequest and
 * rebinds the form, with bindData filling the fields and bindRequest showing the status, the
 * document blocks and the checklist. currentRequest is the reference for the status, which decides
 * whether editing is allowed, and for the files already uploaded. setBusy recomputes the enabled
 * state of every control from the busy flag and that status. Submitting validates locally, saves a
 * draft and only then calls the submit or resubmit endpoint.
 */
package com.selnenix.vl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

class CourierVerificationActivity : AppCompatActivity() {

    /**
     * Views of one document block. type is a var because configureTransportPhotoDoc switches the
     * transport block between bicycle_photo and car_photo. The click listeners read doc.type when
     * clicked, so they follow that switch.
     */
    private data class DocViews(
        var type: String,
        val title: TextView,
        val hint: TextView,
        val preview: ImageView,
        val placeholder: TextView,
        val status: TextView,
        val progress: ProgressBar,
        val galleryBtn: ImageButton,
        val cameraBtn: ImageButton,
        val clearBtn: ImageButton,
    )

    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var statusText: TextView
    private lateinit var moderatorCommentText: TextView
    private lateinit var hintText: TextView
    private lateinit var completionProgress: ProgressBar
    private lateinit var completionSummaryText: TextView
    private lateinit var checkTypeText: TextView
    private lateinit var checkCityText: TextView
    private lateinit var checkVehicleText: TextView
    private lateinit var checkCapacityText: TextView
    private lateinit var checkPassportText: TextView
    private lateinit var checkSelfieText: TextView
    private lateinit var checkPassText: TextView
    private lateinit var checkTransportPhotoText: TextView
    private lateinit var checkRulesText: TextView
    private lateinit var typeGroup: RadioGroup
    private lateinit var typeFoot: RadioButton
    private lateinit var typeBicycle: RadioButton
    private lateinit var typeCar: RadioButton
    private lateinit var thermalBagCheckbox: CheckBox
    private lateinit var cityInput: EditText
    private lateinit var radiusInput: EditText
    private lateinit var weightInput: EditText
    private lateinit var bicycleSection: LinearLayout
    private lateinit var bicycleModelInput: EditText
    private lateinit var carSection: LinearLayout
    private lateinit var carBrandInput: EditText
    private lateinit var carModelInput: EditText
    private lateinit var carPlateInput: EditText
    private lateinit var drivingExperienceInput: EditText
    private lateinit var commentInput: EditText
    private lateinit var rulesAccepted: CheckBox
    private lateinit var saveDraftBtn: Button
    private lateinit var submitBtn: Button

    /**
     * Three of these blocks keep a fixed file type. transportPhotoDoc changes type with the
     * selected courier type.
     */
    private lateinit var passportDoc: DocViews
    private lateinit var selfieDoc: DocViews
    private lateinit var passDoc: DocViews
    private lateinit var transportPhotoDoc: DocViews

    /**
     * Stays 0 when no user could be resolved. onCreate and onResume make no network call unless
     * the value is above 0.
     */
    private var userId: Int = 0
    /**
     * Changed only through setBusy. While true, openGallery and requestCameraThenOpen return
     * early, and all editing controls are disabled.
     */
    private var busy = false
    /**
     * Holds the document type waiting for a picker or camera result, then the type being uploaded.
     * setBusy shows the spinner only on the block whose type matches it.
     */
    private var activeUploadType: String? = null
    /**
     * Carries the document type across the permission dialog, because the permission callback
     * receives only the grant result.
     */
    private var pendingCameraDocType: String? = null
    /**
     * Kept so that saveDraft can rebind fields with the profile as a fallback after the server
     * returns the request.
     */
    private var currentProfile: CourierProfileDto? = null
    /**
     * Holds the last request from the server. Its status drives canEdit and the choice between
     * submit and resubmit. Its files drive the checklist, validation and document previews.
     */
    private var currentRequest: CourierVerificationRequestDto? = null
    /**
     * Set just before leaving for the gallery, the permission dialog or the camera. Without it,
     * the onResume that follows the return would call loadData, refill every field from the server
     * and discard unsaved edits. The flag is used up by exactly one onResume.
     */
    private var skipNextResumeReload = false
    /**
     * The only source of the courier's city. It comes from the profile in bindData and is read
     * through resolvedCourierCity. The city input only displays it.
     */
    private var userServiceCity: String = ""

    /**
     * Clears activeUploadType before checking the result, so a cancelled pick (null uri) leaves no
     * stale type behind. uploadFile sets the type again for the upload.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val type = activeUploadType
        activeUploadType = null
        if (uri == null || type.isNullOrBlank()) return@registerForActivityResult
        uploadFile(type, uri)
    }

    /**
     * Expects the camera screen to return the captured image as a URI string in the captured_uri
     * extra. A cancelled result, a lost doc type or a parse exception returns without uploading.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val type = activeUploadType
        activeUploadType = null
        if (result.resultCode != RESULT_OK || type.isNullOrBlank()) return@registerForActivityResult
        val uri = runCatching {
            Uri.parse(result.data?.getStringExtra("captured_uri").orEmpty())
        }.getOrNull() ?: return@registerForActivityResult
        uploadFile(type, uri)
    }

    /**
     * When permission is granted, the camera opens for the remembered doc type. A denial, or a
     * missing doc type, only shows a toast.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val docType = pendingCameraDocType
        pendingCameraDocType = null
        if (granted && !docType.isNullOrBlank()) {
            launchVerificationCamera(docType)
        } else {
            Toast.makeText(
                this,
                getString(R.string.carpool_license_camera_permission_denied),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Order matters here: views must be bound before documents and actions are wired. All three
     * must run before setBusy or loadData touch the fields. resolveUserId receives the intent
     * extra, which defaults to 0 when absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_verification)
        WindowInsetsHelper.applyToContentRoot(this, true)
        userId = CourierFlowSupport.resolveUserId(
            activity = this,
            explicitUserId = intent.getIntExtra(EXTRA_USER_ID, 0)
        )
        bindViews()
        bindDocuments()
        bindActions()
        // Without a user no data is loaded. setBusy(false) still runs so the controls reflect the
        // empty, editable state.
        if (userId <= 0) {
            errorText.visibility = View.VISIBLE
            errorText.text = getString(R.string.courier_verification_auth_required)
            setBusy(false)
        } else {
            loadData()
        }
    }

    /**
     * Reloads server state whenever the screen comes back to the foreground. The exception is the
     * single return from the picker, permission dialog or camera that skipNextResumeReload marks.
     */
    override fun onResume() {
        super.onResume()
        if (skipNextResumeReload) {
            skipNextResumeReload = false
            return
        }
        if (userId > 0) {
            loadData()
        }
    }

    private fun bindViews() {
        progress = findViewById(R.id.courierVerificationProgress)
        errorText = findViewById(R.id.courierVerificationError)
        statusText = findViewById(R.id.courierVerificationStatus)
        moderatorCommentText = findViewById(R.id.courierVerificationModeratorComment)
        hintText = findViewById(R.id.courierVerificationHint)
        completionProgress = findViewById(R.id.courierVerificationCompletionProgress)
        completionSummaryText = findViewById(R.id.courierVerificationCompletionSummary)
        checkTypeText = findViewById(R.id.courierVerificationCheckType)
        checkCityText = findViewById(R.id.courierVerificationCheckCity)
        checkVehicleText = findViewById(R.id.courierVerificationCheckVehicle)
        checkCapacityText = findViewById(R.id.courierVerificationCheckCapacity)
        checkPassportText = findViewById(R.id.courierVerificationCheckPassport)
        checkSelfieText = findViewById(R.id.courierVerificationCheckSelfie)
        checkPassText = findViewById(R.id.courierVerificationCheckPass)
        checkTransportPhotoText = findViewById(R.id.courierVerificationCheckTransportPhoto)
        checkRulesText = findViewById(R.id.courierVerificationCheckRules)
        typeGroup = findViewById(R.id.courierVerificationTypeGroup)
        typeFoot = findViewById(R.id.courierVerificationTypeFoot)
        typeBicycle = findViewById(R.id.courierVerificationTypeBicycle)
        typeCar = findViewById(R.id.courierVerificationTypeCar)
        thermalBagCheckbox = findViewById(R.id.courierVerificationThermalBag)
        cityInput = findViewById(R.id.courierVerificationCity)
        radiusInput = findViewById(R.id.courierVerificationRadius)
        weightInput = findViewById(R.id.courierVerificationWeight)
        bicycleSection = findViewById(R.id.courierVerificationBicycleSection)
        bicycleModelInput = findViewById(R.id.courierVerificationBicycleModel)
        carSection = findViewById(R.id.courierVerificationCarSection)
        carBrandInput = findViewById(R.id.courierVerificationCarBrand)
        carModelInput = findViewById(R.id.courierVerificationCarModel)
        carPlateInput = findViewById(R.id.courierVerificationCarPlate)
        drivingExperienceInput = findViewById(R.id.courierVerificationDrivingExperience)
        commentInput = findViewById(R.id.courierVerificationComment)
        rulesAccepted = findViewById(R.id.courierVerificationRulesAccepted)
        saveDraftBtn = findViewById(R.id.courierVerificationSaveDraftBtn)
        submitBtn = findViewById(R.id.courierVerificationSubmitBtn)
        // The city comes from the user's profile and is read-only here.
        cityInput.apply {
            isFocusable = false
            isFocusableInTouchMode = false
            isClickable = false
            isLongClickable = false
            showSoftInputOnFocus = false
            setText("")
        }
    }

    /**
     * The transport block starts bound as bicycle_photo with bicycle texts.
     * configureTransportPhotoDoc later hides it, or retitles and retypes it to match the selected
     * courier type.
     */
    private fun bindDocuments() {
        passportDoc = bindDocBlock(
            rootId = R.id.courierVerificationPassportBlock,
            type = FILE_TYPE_PASSPORT,
            titleRes = R.string.courier_verification_doc_passport_title,
            hintRes = R.string.courier_verification_doc_passport_hint
        )
        selfieDoc = bindDocBlock(
            rootId = R.id.courierVerificationSelfieBlock,
            type = FILE_TYPE_SELFIE_WITH_PASSPORT,
            titleRes = R.string.courier_verification_doc_selfie_title,
            hintRes = R.string.courier_verification_doc_selfie_hint
        )
        passDoc = bindDocBlock(
            rootId = R.id.courierVerificationPassBlock,
            type = FILE_TYPE_ZATO_PASS,
            titleRes = R.string.courier_verification_doc_pass_title,
            hintRes = R.string.courier_verification_doc_pass_hint
        )
        transportPhotoDoc = bindDocBlock(
            rootId = R.id.courierVerificationTransportPhotoBlock,
            type = FILE_TYPE_BICYCLE_PHOTO,
            titleRes = R.string.courier_verification_doc_bicycle_photo_title,
            hintRes = R.string.courier_verification_doc_bicycle_photo_hint
        )
    }

    /**
     * The watched fields are the ones whose contents affect readiness. The city is read-only, and
     * the comment is not part of any check, so neither needs the watcher.
     */
    private fun bindActions() {
        findViewById<View>(R.id.courierVerificationBack).setOnClickListener { finish() }
        // Fires only when the checked button changes, and then re-shows the vehicle sections and
        // the transport photo block.
        typeGroup.setOnCheckedChangeListener { _, _ ->
            applyCourierTypeUi()
        }

        // One watcher is shared by all fields. Only afterTextChanged acts, recomputing the
        // checklist and the submit button state on every edit.
        val validationWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = updateChecklist()
        }
        listOf(
            radiusInput,
            weightInput,
            bicycleModelInput,
            carBrandInput,
            carModelInput,
            carPlateInput,
            drivingExperienceInput,
        ).forEach { it.addTextChangedListener(validationWatcher) }
        rulesAccepted.setOnCheckedChangeListener { _, _ ->
            updateChecklist()
        }

        saveDraftBtn.setOnClickListener { saveDraft() }
        submitBtn.setOnClickListener { submitRequest() }
    }

    /**
     * Every block layout reuses the same child ids, so each lookup is scoped to that block's root
     * view.
     */
    private fun bindDocBlock(
        rootId: Int,
        type: String,
        titleRes: Int,
        hintRes: Int
    ): DocViews {
        val root = findViewById<View>(rootId)
        return DocViews(
            type = type,
            title = root.findViewById(R.id.courierVerificationDocTitle),
            hint = root.findViewById(R.id.courierVerificationDocHint),
            preview = root.findViewById(R.id.courierVerificationDocPreview),
            placeholder = root.findViewById(R.id.courierVerificationDocPlaceholder),
            status = root.findViewById(R.id.courierVerificationDocStatus),
            progress = root.findViewById(R.id.courierVerificationDocProgress),
            galleryBtn = root.findViewById(R.id.courierVerificationDocGalleryBtn),
            cameraBtn = root.findViewById(R.id.courierVerificationDocCameraBtn),
            clearBtn = root.findViewById(R.id.courierVerificationDocClearBtn),
        ).also { doc ->
            doc.title.setText(titleRes)
            doc.hint.setText(hintRes)
            // The listeners pass doc.type at click time rather than the type parameter. Once the
            // transport block is retyped, its buttons work on the new file type.
            doc.galleryBtn.setOnClickListener { openGallery(doc.type) }
            doc.cameraBtn.setOnClickListener { requestCameraThenOpen(doc.type) }
            doc.clearBtn.setOnClickListener { removeFile(doc.type) }
        }
    }

    /**
     * This is the single place that decides which controls are enabled. editable comes from
     * canEdit on currentRequest, not on a parameter. Callers must therefore assign currentRequest
     * before calling it for the new status to take effect. A pending_review or approved request
     * locks the whole form.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        val editable = canEdit(currentRequest?.status)
        typeGroup.isEnabled = !busy && editable
        typeFoot.isEnabled = !busy && editable
        typeBicycle.isEnabled = !busy && editable
        typeCar.isEnabled = !busy && editable
        thermalBagCheckbox.isEnabled = !busy && editable
        // The city field stays disabled in every state.
        cityInput.isEnabled = false
        radiusInput.isEnabled = !busy && editable
        weightInput.isEnabled = !busy && editable
        bicycleModelInput.isEnabled = !busy && editable
        carBrandInput.isEnabled = !busy && editable
        carModelInput.isEnabled = !busy && editable
        carPlateInput.isEnabled = !busy && editable
        drivingExperienceInput.isEnabled = !busy && editable
        commentInput.isEnabled = !busy && editable
        rulesAccepted.isEnabled = !busy && editable
        saveDraftBtn.isEnabled = !busy && editable
        // Submit also needs the form to be complete, so it goes through updateSubmitButtonState
        // instead of a plain enable flag.
        updateSubmitButtonState(!busy && editable)

        listOf(passportDoc, selfieDoc, passDoc, transportPhotoDoc).forEach { doc ->
            val uploading = activeUploadType == doc.type
            doc.progress.visibility = if (uploading) View.VISIBLE else View.GONE
            doc.galleryBtn.isEnabled = !busy && editable && !uploading
            doc.cameraBtn.isEnabled = !busy && editable && !uploading
            doc.clearBtn.isEnabled = !busy && editable && !uploading
        }
    }

    /**
     * Fetches the profile and then the verification request, one after the other on a worker
     * thread. Both must succeed for either to be applied.
     */
    private fun loadData() {
        setBusy(true)
        errorText.visibility = View.GONE
        thread {
            runCatching {
                val profile = CourierMobileApi.fetchProfile(userId)
                val requestResponse = CourierMobileApi.fetchMyVerification(userId)
                profile to requestResponse.request
            }.onSuccess { (profile, request) ->
                runOnUiThreadIfAlive {
                    setBusy(false)
                    // Both fields are assigned before binding, because bindDoc, updateChecklist
                    // and setBusy read currentRequest rather than their arguments.
                    currentProfile = profile
                    currentRequest = request
                    // bindData runs first so the courier type radio is set before bindRequest
                    // configures the transport block and matches files to it.
                    bindData(profile, request)
                    bindRequest(request)
                }
            }.onFailure { error ->
                runOnUiThreadIfAlive {
                    setBusy(false)
                    errorText.visibility = View.VISIBLE
                    errorText.text = CourierErrorUi.message(this, error)
                    // On failure the form is filled from nothing: foot type, no thermal bag, empty
                    // fields and unchecked rules.
                    bindData(null, null)
                    bindRequest(null)
                }
            }
        }
    }

    /**
     * Each field takes the request value first and falls back to the profile. For example, a
     * request with a null courierType and a profile with car selects the car radio. A type that is
     * null or unrecognised selects foot.
     */
    private fun bindData(
        profile: CourierProfileDto?,
        request: CourierVerificationRequestDto?
    ) {
        val courierType = request?.courierType ?: profile?.courierType
        // Changing the checked radio fires the group listener, which already runs
        // applyCourierTypeUi.
        when (courierType) {
            "bicycle" -> typeBicycle.isChecked = true
            "car" -> typeCar.isChecked = true
            else -> typeFoot.isChecked = true
        }
        thermalBagCheckbox.isChecked = request?.hasThermalBag ?: profile?.hasThermalBag ?: false
        // The city is taken only from the profile's user, never from the request.
        userServiceCity = sanitizeText(profile?.user?.serviceCityName)
        cityInput.setText(userServiceCity)
        // A number from either source becomes its decimal text. When both are null the field is
        // cleared, so stale text never remains.
        radiusInput.setText((request?.serviceRadiusKm ?: profile?.serviceRadiusKm)?.toString() ?: "")
        weightInput.setText((request?.maxWeightKg ?: profile?.maxWeightKg)?.toString() ?: "")
        bicycleModelInput.setText(sanitizeText(request?.bicycleModel ?: profile?.bicycleModel))
        carBrandInput.setText(sanitizeText(request?.carBrand ?: profile?.carBrand))
        carModelInput.setText(sanitizeText(request?.carModel ?: profile?.carModel))
        carPlateInput.setText(sanitizeText(request?.carLicensePlate ?: profile?.carLicensePlate))
        drivingExperienceInput.setText((request?.drivingExperienceYears ?: profile?.drivingExperienceYears)?.toString() ?: "")
        commentInput.setText(
            sanitizeText(
                request?.commentForModerator
                    ?: profile?.commentForModerator,
            )
        )
        // Acceptance comes only from the request's timestamp, and the profile is not consulted. A
        // null or blank timestamp leaves the box unchecked.
        rulesAccepted.isChecked = !request?.rulesAcceptedAt.isNullOrBlank()
        // Called explicitly because the radio listener does not fire when the same button was
        // already checked.
        applyCourierTypeUi()
        updateChecklist()
    }

    /**
     * Trims the value and treats a missing value or the literal text null, in any letter case, as
     * empty. For example, "  Null " gives "" and "  Main st " gives "Main st".
     */
    private fun sanitizeText(value: String?): String {
        val normalized = value?.trim().orEmpty()
        return if (normalized.equals("null", ignoreCase = true)) "" else normalized
    }

    /**
     * Normalises the status before comparing it. For example, " Needs_Fix " becomes needs_fix. A
     * blank or unknown status gets the ready hint and the plain submit label.
     */
    private fun bindRequest(request: CourierVerificationRequestDto?) {
        val status = request?.status?.trim()?.lowercase().orEmpty()
        CourierStatusUi.applyVerificationStyle(statusText, status)
        // The comment text is still set when hidden, so showing it later needs no extra binding.
        moderatorCommentText.visibility = if (request?.moderatorComment.isNullOrBlank()) View.GONE else View.VISIBLE
        moderatorCommentText.text = getString(
            R.string.courier_verification_comment_format,
            request?.moderatorComment.orEmpty()
        )
        hintText.text = when (status) {
            "pending_review" -> getString(R.string.courier_verification_hint_pending)
            "approved" -> getString(R.string.courier_verification_hint_approved)
            "needs_fix" -> getString(R.string.courier_verification_hint_fix)
            else -> getString(R.string.courier_verification_hint_ready)
        }
        // submitRequest uses the same needs_fix test to decide between the resubmit and submit
        // endpoints.
        submitBtn.text = if (status == "needs_fix") {
            getString(R.string.courier_verification_resubmit)
        } else {
            getString(R.string.courier_verification_submit)
        }
        // Retypes the transport block before the documents are bound, so its files are matched
        // against the current courier type's photo type.
        configureTransportPhotoDoc()
        bindDoc(passportDoc, request)
        bindDoc(selfieDoc, request)
        bindDoc(passDoc, request)
        bindDoc(transportPhotoDoc, request)
        updateChecklist()
        // Re-runs the enable logic against the status just bound.
        setBusy(false)
    }

    /**
     * A transport block for a courier type with no transport photo (foot) is shown as not uploaded
     * without looking at the request's files.
     */
    private fun bindDoc(doc: DocViews, request: CourierVerificationRequestDto?) {
        if (doc.type in transportPhotoFileTypes && transportPhotoFileTypeForCourierType(selectedCourierType()) == null) {
            doc.status.text = getString(R.string.courier_verification_file_not_uploaded)
            doc.placeholder.visibility = View.VISIBLE
            doc.preview.setImageDrawable(null)
            return
        }
        // If several files share a type, only the first one is shown.
        val file = request?.files?.firstOrNull { it.fileType == doc.type }
        val url = file?.let(::verificationDocumentUrl)
        // A file whose URL resolves to null or blank is shown as not uploaded.
        if (file != null && !url.isNullOrBlank()) {
            doc.status.text = getString(R.string.courier_verification_file_uploaded)
            doc.placeholder.visibility = View.GONE
            SecureDocumentImageLoader.load(doc.preview, url, R.drawable.ic_verification_image_placeholder)
        } else {
            doc.status.text = getString(R.string.courier_verification_file_not_uploaded)
            doc.placeholder.visibility = View.VISIBLE
            doc.preview.setImageDrawable(null)
        }
    }

    /**
     * Foot hides both vehicle sections. Retyping and rebinding the transport block means a switch
     * from bicycle to car shows any car_photo already uploaded, taken from currentRequest.
     */
    private fun applyCourierTypeUi() {
        val courierType = selectedCourierType()
        bicycleSection.visibility = if (courierType == "bicycle") View.VISIBLE else View.GONE
        carSection.visibility = if (courierType == "car") View.VISIBLE else View.GONE
        configureTransportPhotoDoc()
        bindDoc(transportPhotoDoc, currentRequest)
        updateChecklist()
    }

    /**
     * Maps the checked radio id to the type strings used by the API. No selection falls into the
     * foot branch.
     */
    private fun selectedCourierType(): String {
        return when (typeGroup.checkedRadioButtonId) {
            R.id.courierVerificationTypeBicycle -> "bicycle"
            R.id.courierVerificationTypeCar -> "car"
            else -> "foot"
        }
    }

    /**
     * Sends the whole form and rebinds from the request the server returns, using currentProfile
     * as the fallback. afterSave replaces the success toast. Because it runs only on success, a
     * failed save never continues into a submit.
     */
    private fun saveDraft(afterSave: (() -> Unit)? = null) {
        setBusy(true)
        errorText.visibility = View.GONE
        thread {
            runCatching {
                // Numbers are trimmed and parsed with toIntOrNull. For example, "12 " sends 12,
                // while "12.5" or an empty field sends null. Text fields are sent untrimmed.
                CourierMobileApi.saveVerificationDraft(
                    userId = userId,
                    courierType = selectedCourierType(),
                    transportType = transportTypeForApi(),
                    hasThermalBag = thermalBagCheckbox.isChecked,
                    bicycleModel = bicycleModelInput.text?.toString(),
                    carBrand = carBrandInput.text?.toString(),
                    carModel = carModelInput.text?.toString(),
                    carLicensePlate = carPlateInput.text?.toString(),
                    drivingExperienceYears = drivingExperienceInput.text?.toString()?.trim()?.toIntOrNull(),
                    serviceCityName = resolvedCourierCity(),
                    serviceRadiusKm = radiusInput.text?.toString()?.trim()?.toIntOrNull(),
                    maxWeightKg = weightInput.text?.toString()?.trim()?.toIntOrNull(),
                    commentForModerator = commentInput.text?.toString(),
                    rulesAccepted = rulesAccepted.isChecked,
                )
            }.onSuccess { request ->
                runOnUiThreadIfAlive {
                    setBusy(false)
                    currentRequest = request
                    bindData(currentProfile, request)
                    bindRequest(request)
                    if (afterSave != null) {
                        afterSave()
                    } else {
                        Toast.makeText(
                            this,
                            getString(R.string.courier_verification_draft_saved),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.onFailure { error ->
                runOnUiThreadIfAlive {
                    setBusy(false)
                    errorText.visibility = View.VISIBLE
                    errorText.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    /**
     * Checks run locally first, and only the first failing message is shown. Saving the draft
     * before submitting makes the server hold the latest field values. The submit then runs in the
     * draft's success callback, on the UI thread, and starts its own worker.
     */
    private fun submitRequest() {
        val validationError = validateBeforeSubmit()
        if (validationError != null) {
            errorText.visibility = View.VISIBLE
            errorText.text = validationError
            return
        }

        saveDraft {
            setBusy(true)
            errorText.visibility = View.GONE
            thread {
                runCatching {
                    // This reads currentRequest after saveDraft has replaced it, so the choice
                    // follows the status of the draft just saved.
                    if (currentRequest?.status?.trim()?.lowercase() == "needs_fix") {
                        CourierMobileApi.resubmitVerification(userId)
                    } else {
                        CourierMobileApi.submitVerification(userId)
                    }
                }.onSuccess { response ->
                    runOnUiThreadIfAlive {
                        setBusy(false)
                        // Only bindRequest runs here, so the typed field values stay as they are
                        // while the status, documents and buttons update.
                        currentRequest = response.request
                        bindRequest(response.request)
                        Toast.makeText(
                            this,
                            getString(R.string.courier_verification_submit_success),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }.onFailure { error ->
                    runOnUiThreadIfAlive {
                        setBusy(false)
                        errorText.visibility = View.VISIBLE
                        errorText.text = CourierErrorUi.message(this, error)
                    }
                }
            }
        }
    }

    /**
     * Returns the message for the first check that fails, or null when everything passes. The
     * order is city, radius, weight, the vehicle fields for the selected type, rules, then files.
     * Radius, weight and driving experience only need to parse as integers, so values such as 0 or
     * -5 pass.
     */
    private fun validateBeforeSubmit(): String? {
        val city = resolvedCourierCity()
        if (city.isBlank()) return getString(R.string.courier_verification_city_required)
        if (radiusInput.text?.toString()?.trim()?.toIntOrNull() == null) {
            return getString(R.string.courier_validation_radius)
        }
        if (weightInput.text?.toString()?.trim()?.toIntOrNull() == null) {
            return getString(R.string.courier_validation_weight)
        }
        when (selectedCourierType()) {
            "bicycle" -> if (bicycleModelInput.text?.toString()?.trim().isNullOrBlank()) {
                return getString(R.string.courier_verification_bicycle_model_required)
            }
            "car" -> {
                if (carBrandInput.text?.toString()?.trim().isNullOrBlank()) {
                    return getString(R.string.courier_verification_car_brand_required)
                }
                if (carModelInput.text?.toString()?.trim().isNullOrBlank()) {
                    return getString(R.string.courier_verification_car_model_required)
                }
                if (carPlateInput.text?.toString()?.trim().isNullOrBlank()) {
                    return getString(R.string.courier_verification_car_plate_required)
                }
                if (drivingExperienceInput.text?.toString()?.trim()?.toIntOrNull() == null) {
                    return getString(R.string.courier_verification_driving_experience_required)
                }
            }
        }
        if (!rulesAccepted.isChecked) {
            return getString(R.string.courier_verification_submit_rules_required)
        }
        // With no request the set is empty and the check fails. For example, a car courier with
        // passport, selfie, zato_pass and bicycle_photo fails because car_photo is missing.
        val filesComplete = currentRequest?.files
            ?.map { it.fileType }
            ?.toSet()
            .orEmpty()
            .containsAll(requiredFileTypesForSelectedCourierType())
        if (!filesComplete) {
            return getString(R.string.courier_verification_submit_files_required)
        }
        return null
    }

    /**
     * Applies the same readiness rules as validateBeforeSubmit, item by item, and the type item
     * always counts as ready. The transport photo item appears only for bicycle or car. The total
     * is therefore 8 for foot and 9 otherwise.
     */
    private fun updateChecklist() {
        val courierType = selectedCourierType()
        val cityReady = resolvedCourierCity().isNotBlank()
        val capacityReady = radiusInput.text?.toString()?.trim()?.toIntOrNull() != null &&
            weightInput.text?.toString()?.trim()?.toIntOrNull() != null
        val vehicleReady = when (courierType) {
            "bicycle" -> !bicycleModelInput.text?.toString()?.trim().isNullOrBlank()
            "car" -> {
                !carBrandInput.text?.toString()?.trim().isNullOrBlank() &&
                    !carModelInput.text?.toString()?.trim().isNullOrBlank() &&
                    !carPlateInput.text?.toString()?.trim().isNullOrBlank() &&
                    drivingExperienceInput.text?.toString()?.trim()?.toIntOrNull() != null
            }
            else -> true
        }
        // Files are matched with any, so duplicate uploads of one type count once.
        val files = currentRequest?.files.orEmpty()
        val passportReady = files.any { it.fileType == FILE_TYPE_PASSPORT }
        val selfieReady = files.any { it.fileType == FILE_TYPE_SELFIE_WITH_PASSPORT }
        val passReady = files.any { it.fileType == FILE_TYPE_ZATO_PASS }
        val transportPhotoFileType = transportPhotoFileTypeForCourierType(courierType)
        val transportPhotoReady = transportPhotoFileType != null &&
            files.any { it.fileType == transportPhotoFileType }
        val rulesReady = rulesAccepted.isChecked

        bindCheck(checkTypeText, true, getString(R.string.courier_verification_check_type, CourierUi.typeLabel(this, courierType)))
        bindCheck(checkCityText, cityReady, getString(R.string.courier_verification_check_city))
        bindCheck(
            checkVehicleText,
            vehicleReady,
            when (courierType) {
                "bicycle" -> getString(R.string.courier_verification_check_bicycle)
                "car" -> getString(R.string.courier_verification_check_car)
                else -> getString(R.string.courier_verification_check_foot)
            }
        )
        bindCheck(checkCapacityText, capacityReady, getString(R.string.courier_verification_check_capacity))
        bindCheck(checkPassportText, passportReady, getString(R.string.courier_verification_check_passport))
        bindCheck(checkSelfieText, selfieReady, getString(R.string.courier_verification_check_selfie))
        bindCheck(checkPassText, passReady, getString(R.string.courier_verification_check_pass))
        if (transportPhotoFileType != null) {
            checkTransportPhotoText.visibility = View.VISIBLE
            bindCheck(
                checkTransportPhotoText,
                transportPhotoReady,
                if (courierType == "bicycle") {
                    getString(R.string.courier_verification_check_bicycle_photo)
                } else {
                    getString(R.string.courier_verification_check_car_photo)
                }
            )
        } else {
            checkTransportPhotoText.visibility = View.GONE
        }
        bindCheck(checkRulesText, rulesReady, getString(R.string.courier_verification_check_rules))

        // The transport entry is null for foot, and filterNotNull removes it from the count. The
        // list always keeps at least eight entries, so total is never zero.
        val checks = listOf(
            true,
            cityReady,
            vehicleReady,
            capacityReady,
            passportReady,
            selfieReady,
            passReady,
            transportPhotoFileType?.let { transportPhotoReady },
            rulesReady,
        ).filterNotNull()
        val done = checks.count { it }
        val total = checks.size
        // Integer percentage, truncated. For example, 5 of 9 gives 55.55, which shows as 55.
        completionProgress.progress = ((done.toFloat() / total.toFloat()) * 100f).toInt()
        completionSummaryText.text = getString(
            R.string.courier_verification_completion_summary,
            done,
            total
        )
        // Edits can change readiness, so the submit button is refreshed on each checklist update.
        updateSubmitButtonState(canEdit(currentRequest?.status) && !busy)
    }

    /**
     * Mirrors the checks in validateBeforeSubmit as one boolean for enabling the submit button. A
     * rule changed in one of these, or in updateChecklist, needs the same change in the others.
     */
    private fun isFormReadyForSubmit(): Boolean {
        val cityReady = resolvedCourierCity().isNotBlank()
        val capacityReady = radiusInput.text?.toString()?.trim()?.toIntOrNull() != null &&
            weightInput.text?.toString()?.trim()?.toIntOrNull() != null
        val vehicleReady = when (selectedCourierType()) {
            "bicycle" -> !bicycleModelInput.text?.toString()?.trim().isNullOrBlank()
            "car" ->
                !carBrandInput.text?.toString()?.trim().isNullOrBlank() &&
                    !carModelInput.text?.toString()?.trim().isNullOrBlank() &&
                    !carPlateInput.text?.toString()?.trim().isNullOrBlank() &&
                    drivingExperienceInput.text?.toString()?.trim()?.toIntOrNull() != null
            else -> true
        }
        val filesReady = currentRequest?.files
            ?.map { it.fileType }
            ?.toSet()
            .orEmpty()
            .containsAll(requiredFileTypesForSelectedCourierType())
        return cityReady && capacityReady && vehicleReady && rulesAccepted.isChecked && filesReady
    }

    private fun updateSubmitButtonState(editable: Boolean) {
        val canSubmitNow = editable && isFormReadyForSubmit()
        submitBtn.isEnabled = canSubmitNow
        // A disabled submit button is also dimmed to 55 percent opacity.
        submitBtn.alpha = if (canSubmitNow) 1f else 0.55f
    }

    /**
     * For foot, the block is hidden and its texts cleared, and its type keeps its last value. For
     * bicycle or car, the block is shown with matching texts and its type is switched. Gallery,
     * camera, clear and bindDoc then all use bicycle_photo or car_photo.
     */
    private fun configureTransportPhotoDoc() {
        val courierType = selectedCourierType()
        val transportPhotoFileType = transportPhotoFileTypeForCourierType(courierType)
        if (transportPhotoFileType == null) {
            transportPhotoDoc.title.setText("")
            transportPhotoDoc.hint.setText("")
            findViewById<View>(R.id.courierVerificationTransportPhotoBlock).visibility = View.GONE
            return
        }
        findViewById<View>(R.id.courierVerificationTransportPhotoBlock).visibility = View.VISIBLE
        transportPhotoDoc.title.setText(
            if (courierType == "bicycle") {
                R.string.courier_verification_doc_bicycle_photo_title
            } else {
                R.string.courier_verification_doc_car_photo_title
            }
        )
        transportPhotoDoc.hint.setText(
            if (courierType == "bicycle") {
                R.string.courier_verification_doc_bicycle_photo_hint
            } else {
                R.string.courier_verification_doc_car_photo_hint
            }
        )
        if (transportPhotoDoc.type != transportPhotoFileType) {
            transportPhotoDoc.type = transportPhotoFileType
        }
    }

    /**
     * Foot needs only the three base documents. Bicycle and car add their own transport photo,
     * four in total.
     */
    private fun requiredFileTypesForSelectedCourierType(): Set<String> {
        val transportPhotoFileType = transportPhotoFileTypeForCourierType(selectedCourierType())
        return if (transportPhotoFileType == null) {
            requiredFileTypes
        } else {
            requiredFileTypes + transportPhotoFileType
        }
    }

    private fun transportPhotoFileTypeForCourierType(courierType: String): String? {
        return when (courierType) {
            "bicycle" -> FILE_TYPE_BICYCLE_PHOTO
            "car" -> FILE_TYPE_CAR_PHOTO
            else -> null
        }
    }

    /**
     * Wraps the label in the ready or missing format string and picks the text color from the same
     * flag.
     */
    private fun bindCheck(view: TextView, ready: Boolean, label: String) {
        view.text = if (ready) {
            getString(R.string.courier_verification_check_ready_format, label)
        } else {
            getString(R.string.courier_verification_check_missing_format, label)
        }
        view.setTextColor(Color.parseColor(if (ready) "#15803D" else "#B42318"))
    }

    /**
     * Ignored while busy. The type and the reload-skip flag are set before launching, because the
     * result arrives in pickFileLauncher after onResume. The picker offers images only.
     */
    private fun openGallery(type: String) {
        if (busy) return
        activeUploadType = type
        skipNextResumeReload = true
        pickFileLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /**
     * With permission already granted, the camera opens at once. Otherwise the type is remembered
     * and the permission is requested, and the callback opens the camera.
     */
    private fun requestCameraThenOpen(docType: String) {
        if (busy) return
        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            launchVerificationCamera(docType)
            return
        }

        pendingCameraDocType = docType
        skipNextResumeReload = true
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    /**
     * Sets activeUploadType for cameraLauncher to read later. The doc_type extra passes the five
     * known types through unchanged and turns any other value into passport. The upload still uses
     * the original docType taken from activeUploadType.
     */
    private fun launchVerificationCamera(docType: String) {
        activeUploadType = docType
        skipNextResumeReload = true
        val cameraDocType = when (docType) {
            FILE_TYPE_ZATO_PASS -> FILE_TYPE_ZATO_PASS
            FILE_TYPE_CAR_PHOTO -> FILE_TYPE_CAR_PHOTO
            FILE_TYPE_SELFIE_WITH_PASSPORT -> FILE_TYPE_SELFIE_WITH_PASSPORT
            FILE_TYPE_BICYCLE_PHOTO -> FILE_TYPE_BICYCLE_PHOTO
            else -> FILE_TYPE_PASSPORT
        }
        cameraLauncher.launch(
            Intent(this, CarpoolLicenseCameraActivity::class.java).putExtra(
                "doc_type",
                cameraDocType
            )
        )
    }

    /**
     * Sets activeUploadType so setBusy shows this block's spinner. The worker then prepares the
     * JPEG and uploads it under a name built from the type and the current time in milliseconds.
     * The returned request replaces currentRequest.
     */
    private fun uploadFile(type: String, uri: Uri) {
        activeUploadType = type
        setBusy(true)
        errorText.visibility = View.GONE
        thread {
            runCatching {
                val bytes = prepareImageBytes(uri)
                CourierMobileApi.uploadVerificationFile(
                    userId = userId,
                    fileType = type,
                    fileName = "${type}_${System.currentTimeMillis()}.jpg",
                    mediaType = "image/jpeg",
                    bytes = bytes,
                )
            }.onSuccess { request ->
                runOnUiThreadIfAlive {
                    // Cleared before setBusy(false), so the spinner on this block hides in the
                    // same pass.
                    activeUploadType = null
                    setBusy(false)
                    currentRequest = request
                    bindRequest(request)
                }
            }.onFailure { error ->
                runOnUiThreadIfAlive {
                    activeUploadType = null
                    setBusy(false)
                    errorText.visibility = View.VISIBLE
                    errorText.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    /**
     * Deletes the file of this type on the server and rebinds from the request it returns. The
     * clear button is disabled by setBusy while busy, and that is the only guard against
     * overlapping calls.
     */
    private fun removeFile(type: String) {
        setBusy(true)
        errorText.visibility = View.GONE
        thread {
            runCatching {
                CourierMobileApi.deleteVerificationFile(userId, type)
            }.onSuccess { request ->
                runOnUiThreadIfAlive {
                    setBusy(false)
                    currentRequest = request
                    bindRequest(request)
                    Toast.makeText(
                        this,
                        getString(R.string.courier_verification_file_removed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }.onFailure { error ->
                runOnUiThreadIfAlive {
                    setBusy(false)
                    errorText.visibility = View.VISIBLE
                    errorText.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    /**
     * A request can be edited when it has no status (no request yet), or when its status is draft
     * or needs_fix, ignoring case and spaces. For example, Pending_Review gives false.
     */
    private fun canEdit(status: String?): Boolean {
        val normalized = status?.trim()?.lowercase().orEmpty()
        return normalized.isBlank() || normalized == "draft" || normalized == "needs_fix"
    }

    private fun transportTypeForApi(): String {
        return CourierUi.typeLabel(this, selectedCourierType())
    }

    /**
     * Sanitizes again, so a value assigned without going through bindData still has "null" and
     * whitespace removed.
     */
    private fun resolvedCourierCity(): String {
        return sanitizeText(userServiceCity)
    }

    /**
     * Prefers viewUrl over fileUrl. A null or blank result makes bindDoc treat the file as not
     * uploaded.
     */
    private fun verificationDocumentUrl(file: CourierVerificationFileDto): String? {
        return SecureDocumentImageLoader.toAbsoluteUrl(file.viewUrl ?: file.fileUrl)
    }

    /**
     * Runs on the upload worker thread. A stream that cannot be opened, or bytes that do not
     * decode, throw through error() with the read-error message. uploadFile's runCatching catches
     * that and shows it. Orientation is read from the raw bytes because the decoded bitmap does
     * not apply it. For example, a 4000x3000 photo leaves as a 1600x1200 JPEG at quality 86.
     */
    private fun prepareImageBytes(uri: Uri): ByteArray {
        val rawBytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error(getString(R.string.courier_verification_file_read_error))
        val bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            ?: error(getString(R.string.courier_verification_file_read_error))
        val rotated = rotateBitmapIfNeeded(bitmap, rawBytes)
        val resized = scaleBitmap(rotated, 1600)
        return ByteArrayOutputStream().use { output ->
            resized.compress(Bitmap.CompressFormat.JPEG, 86, output)
            output.toByteArray()
        }
    }

    /**
     * Handles only plain 90, 180 and 270 degree orientations. A missing tag, a mirrored
     * orientation or unreadable EXIF data returns the bitmap unchanged.
     */
    private fun rotateBitmapIfNeeded(bitmap: Bitmap, rawBytes: ByteArray): Bitmap {
        val exif = runCatching { ExifInterface(rawBytes.inputStream()) }.getOrNull() ?: return bitmap
        val rotation = when (
            exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (rotation == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(rotation) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Keeps the aspect ratio by using the smaller of the two scale factors. For example, 3000x4000
     * with maxSide 1600 gives factors 0.533 and 0.4, so 0.4 is used and the result is 1200x1600.
     * coerceAtLeast keeps very thin images at least 1 pixel wide, such as 10000x2 becoming 1600x1.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxSide: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= maxSide && height <= maxSide) return bitmap
        val scale = minOf(maxSide.toFloat() / width.toFloat(), maxSide.toFloat() / height.toFloat())
        val nextWidth = (width * scale).toInt().coerceAtLeast(1)
        val nextHeight = (height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, nextWidth, nextHeight, true)
    }

    /**
     * Worker results are posted to the main thread and dropped when the activity is finishing or
     * destroyed, so no callback touches the views of a closed screen.
     */
    private fun runOnUiThreadIfAlive(block: () -> Unit) {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            block()
        }
    }

    companion object {
        /**
         * Intent extra name for callers that already know the user id. Without it, onCreate passes
         * 0 to resolveUserId.
         */
        const val EXTRA_USER_ID = "courier_verification_user_id"

        /**
         * These strings are sent to the server as fileType and compared with the fileType of
         * returned files, so they must match the server's values.
         */
        private const val FILE_TYPE_PASSPORT = "passport"
        private const val FILE_TYPE_SELFIE_WITH_PASSPORT = "selfie_with_passport"
        private const val FILE_TYPE_ZATO_PASS = "zato_pass"
        private const val FILE_TYPE_BICYCLE_PHOTO = "bicycle_photo"
        private const val FILE_TYPE_CAR_PHOTO = "car_photo"

        /**
         * Required for every courier type. The transport photo is added per type in
         * requiredFileTypesForSelectedCourierType.
         */
        private val requiredFileTypes = setOf(
            FILE_TYPE_PASSPORT,
            FILE_TYPE_SELFIE_WITH_PASSPORT,
            FILE_TYPE_ZATO_PASS,
        )

        /**
         * Lets bindDoc recognise the transport block under either of its two types.
         */
        private val transportPhotoFileTypes = setOf(
            FILE_TYPE_BICYCLE_PHOTO,
            FILE_TYPE_CAR_PHOTO,
        )
    }
}
