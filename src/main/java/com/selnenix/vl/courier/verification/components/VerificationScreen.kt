/*
 * Renders the courier verification screen from a view model's UI state and sends every user action
 * back to that view model. Document capture takes one of two outside paths: a gallery pick through
 * the photo picker, or a camera activity that may first need the camera permission. Each path
 * stores the requested document type in its own remembered slot before launching, then reads it
 * back in the result callback, which calls uploadFile. Once loading ends, four cards appear one
 * after another, and a dimming spinner covers the list while the state is busy. A bottom bar
 * offers saving a draft and submitting, gated by the same edit and busy flags.
 */
package com.selnenix.vl.courier.verification.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.selnenix.vl.CarpoolLicenseCameraActivity
import com.selnenix.vl.R
import com.selnenix.vl.courier.verification.VerificationUiState
import com.selnenix.vl.courier.verification.VerificationViewModel
import kotlinx.coroutines.delay

@Composable
fun VerificationScreen(
    vm: VerificationViewModel,
    onBack: () -> Unit,
) {
    // The state is read here once per composition, so every card, callback guard and the bottom
    // bar below see the same snapshot.
    val uiState = vm.uiState
    val context = LocalContext.current

    // Result callbacks only receive a uri or an activity result, not which document was requested,
    // so these three slots carry the document type across each round trip; each is set right
    // before its launcher starts and read back in its callback.
    var pendingGalleryType by remember { mutableStateOf<String?>(null) }
    var pendingCameraType by remember { mutableStateOf<String?>(null) }
    var pendingPermissionType by remember { mutableStateOf<String?>(null) }

    val pickGallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        val t = pendingGalleryType
        // The slot is cleared before the null check, so a cancelled pick with a null uri leaves no
        // stale type that a later result could upload under.
        pendingGalleryType = null
        if (uri != null && t != null) vm.uploadFile(t, uri)
    }

    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val t = pendingCameraType
        pendingCameraType = null
        // A cancelled or failed capture, or a result with no pending type, ends here without
        // uploading; the slot was already cleared one line earlier either way.
        if (result.resultCode != android.app.Activity.RESULT_OK || t == null) return@rememberLauncherForActivityResult
        // The camera activity returns the file location as a string extra rather than in the
        // intent's data field.
        val uriStr = result.data?.getStringExtra("captured_uri")
        // runCatching turns a parse failure into null, which ends the callback quietly instead of
        // throwing out of the result handler.
        val uri = runCatching { Uri.parse(uriStr.orEmpty()) }.getOrNull()
            ?: return@rememberLauncherForActivityResult
        vm.uploadFile(t, uri)
    }

    val requestCameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val t = pendingPermissionType ?: return@rememberLauncherForActivityResult
        pendingPermissionType = null
        if (!granted) return@rememberLauncherForActivityResult
        // The camera slot must be filled before launching, or cameraLauncher's callback would find
        // it null and drop the photo; a denial above simply ends the flow with nothing shown.
        pendingCameraType = t
        launchCamera(context, t, cameraLauncher)
    }

    // One visibility flag per card in list order: status, progress, form, documents. A state list
    // is used so that each write recomposes the matching AnimatedVisibility.
    val cardVisible = remember { mutableStateListOf(false, false, false, false) }
    // Staggered reveal of the cards once loading has finished.
    LaunchedEffect(uiState.isLoading) {
        // Keyed on isLoading, the effect reruns whenever loading toggles; while loading it does
        // nothing, and flags already set are never reset, so cards shown once stay shown.
        if (uiState.isLoading) return@LaunchedEffect
        for (i in cardVisible.indices) {
            // The delays add up because the loop suspends in sequence: card 0 appears at 0 ms,
            // card 1 at 80, card 2 at 80 + 160 = 240 and card 3 at 240 + 240 = 480 ms. If
            // isLoading changes mid-loop this coroutine is cancelled and the remaining flags wait
            // for the next run.
            delay(i * 80L)
            cardVisible[i] = true
        }
    }

    VerificationTheme {
        Scaffold(
            containerColor = VerificationColors.screenBackground,
            topBar = {
                VerificationHeader(uiState.status, onBack)
            },
        ) { innerPadding ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 100 dp bottom content padding lets the last card scroll clear of the actions
                // bar, which is overlaid in the same Box rather than placed in the Scaffold's
                // bottom bar slot.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .imePadding(),
                    contentPadding = PaddingValues(
                        start = 14.dp,
                        top = 12.dp,
                        end = 14.dp,
                        bottom = 100.dp,
                    ),
                ) {
                    if (uiState.isLoading) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 48.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(color = VerificationColors.primaryBlue)
                            }
                        }
                        // Returning from the list builder leaves the spinner as the only item, so
                        // no card or error banner is composed while loading.
                        return@LazyColumn
                    }
                    item {
                        // The error banner is not part of the staggered reveal; it animates in
                        // whenever the message is non-blank.
                        AnimatedVisibility(
                            visible = !uiState.errorMessage.isNullOrBlank(),
                            enter = expandVertically() + fadeIn(),
                            exit = shrinkVertically() + fadeOut(),
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 10.dp)
                                    .background(VerificationColors.errorLight, RoundedCornerShape(10.dp))
                                    .padding(12.dp),
                            ) {
                                // orEmpty keeps the text non-null during the exit animation, when
                                // the message may already be gone.
                                Text(
                                    text = uiState.errorMessage.orEmpty(),
                                    color = VerificationColors.error,
                                    fontSize = 14.sp,
                                    lineHeight = 20.sp,
                                )
                            }
                        }
                    }

                    item {
                        AnimatedVisibility(
                            visible = cardVisible.getOrElse(0) { false },
                            enter = expandVertically() + fadeIn(),
                        ) {
                            VerificationStatusCard(
                                status = uiState.status,
                                message = uiState.request?.moderatorComment,
                            )
                        }
                    }

                    item {
                        AnimatedVisibility(
                            visible = cardVisible.getOrElse(1) { false },
                            enter = expandVertically() + fadeIn(),
                        ) {
                            // The progress figures come from the checklist itself: for example,
                            // five items with three marked done give doneCount 3 and total 5.
                            val items = uiState.checklistItems()
                            val done = items.count { it.done }
                            VerificationProgressCard(
                                doneCount = done,
                                total = items.size,
                                items = items,
                                courierType = uiState.courierType,
                                modifier = Modifier.padding(top = 12.dp),
                            )
                        }
                    }

                    item {
                        AnimatedVisibility(
                            visible = cardVisible.getOrElse(2) { false },
                            enter = expandVertically() + fadeIn(),
                        ) {
                        // Editing is allowed only when the state permits it and no operation is
                        // running; each change handler is a bound reference that writes straight
                        // into the view model.
                        VerificationFormCard(
                            courierType = uiState.courierType,
                            hasThermalBag = uiState.hasThermalBag,
                            city = uiState.city,
                            radiusKm = uiState.radiusKm,
                            maxWeightKg = uiState.maxWeightKg,
                            bicycleModel = uiState.bicycleModel,
                            carBrand = uiState.carBrand,
                            carModel = uiState.carModel,
                            carPlate = uiState.carPlate,
                            drivingExperienceYears = uiState.drivingExperienceYears,
                            commentForModerator = uiState.commentForModerator,
                            enabled = uiState.canEdit && !uiState.isBusy,
                            onCourierType = vm::setCourierType,
                            onHasThermalBag = vm::setHasThermalBag,
                            onRadiusKm = vm::setRadiusKm,
                            onMaxWeightKg = vm::setMaxWeightKg,
                            onBicycleModel = vm::setBicycleModel,
                            onCarBrand = vm::setCarBrand,
                            onCarModel = vm::setCarModel,
                            onCarPlate = vm::setCarPlate,
                            onDrivingExperience = vm::setDrivingExperience,
                            onComment = vm::setComment,
                                modifier = Modifier.padding(top = 12.dp),
                            )
                        }
                    }

                    item {
                        AnimatedVisibility(
                            visible = cardVisible.getOrElse(3) { false },
                            enter = expandVertically() + fadeIn(),
                        ) {
                        VerificationDocumentsCard(
                            state = uiState,
                            onGallery = { t ->
                                if (!uiState.isBusy) {
                                    pendingGalleryType = t
                                    // The view model is flagged before the picker opens; the
                                    // camera path below does the same before either of its
                                    // launches.
                                    vm.markSkipNextResume()
                                    pickGallery.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                                        ),
                                    )
                                }
                            },
                            onCamera = { t ->
                                if (!uiState.isBusy) {
                                    vm.markSkipNextResume()
                                    // With the permission already granted the camera opens at
                                    // once; otherwise the type goes to the permission slot and the
                                    // flow continues in requestCameraPermission's callback, which
                                    // hands it on to the camera slot.
                                    val granted = ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.CAMERA,
                                    ) == PackageManager.PERMISSION_GRANTED
                                    if (granted) {
                                        pendingCameraType = t
                                        launchCamera(context, t, cameraLauncher)
                                    } else {
                                        pendingPermissionType = t
                                        requestCameraPermission.launch(Manifest.permission.CAMERA)
                                    }
                                }
                            },
                            onRemove = vm::removeFile,
                            onRulesAccepted = vm::setRulesAccepted,
                                modifier = Modifier.padding(top = 12.dp),
                            )
                        }
                    }
                }

                // Drawn after the list inside the same Box, the overlay sits on top of the cards
                // and dims them with black at 18 percent alpha while busy.
                if (uiState.isBusy) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(44.dp),
                            color = VerificationColors.primaryBlue,
                        )
                    }
                }

                // Composed last, the bar is drawn above both the list and the busy overlay,
                // aligned to the bottom edge.
                VerificationActionsBar(
                    state = uiState,
                    onSaveDraft = { vm.saveDraft() },
                    onSubmit = vm::submitRequest,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
}

/**
 * Bottom bar with a save-draft button shown only while editing and a submit button whose label
 * depends on the request status.
 */
@Composable
private fun VerificationActionsBar(
    state: VerificationUiState,
    onSaveDraft: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike the form's enabled flag, this also requires loading to have finished.
    val canInteract = state.canEdit && !state.isBusy && !state.isLoading
    val submitEnabled = canInteract
    // Only the exact status string "needs_fix" switches the label to the resubmit text; any other
    // status shows the normal submit text.
    val topText = if (state.status == "needs_fix") {
        stringResource(R.string.courier_verification_resubmit)
    } else {
        stringResource(R.string.courier_verification_submit)
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = VerificationColors.cardBackground,
        shadowElevation = 12.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // When editing is not allowed, the draft button and its spacer collapse and the
            // weighted submit button takes the full row width.
            AnimatedVisibility(visible = state.canEdit) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    OutlinedButton(
                        onClick = onSaveDraft,
                        enabled = canInteract,
                        modifier = Modifier.height(48.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = VerificationColors.textPrimary,
                            disabledContentColor = VerificationColors.textHint,
                        ),
                    ) {
                        Text(
                            text = stringResource(R.string.courier_verification_save_draft),
                            maxLines = 1,
                            color = Color.Unspecified,
                            fontSize = 14.sp,
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                }
            }
            Button(
                onClick = onSubmit,
                enabled = submitEnabled && state.isFormReadyForSubmit(),
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = VerificationColors.primaryBlue,
                    contentColor = Color.White,
                    disabledContainerColor = VerificationColors.primaryBlue.copy(alpha = 0.38f),
                    disabledContentColor = Color.White.copy(alpha = 0.6f),
                ),
            ) {
                Text(
                    text = topText,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

// Unknown document types fall back to the passport capture mode.
private fun launchCamera(context: Context, docType: String, launcher: ActivityResultLauncher<Intent>) {
    // Only these four keys reach the camera activity unchanged; for example "car_photo" is sent as
    // is, while every other type is sent as "passport".
    val docKey = when (docType) {
        "zato_pass",
        "car_photo",
        "selfie_with_passport",
        "bicycle_photo",
        -> docType
        else -> "passport"
    }
    // The activity receives only this capture key in the "doc_type" extra; the upload still uses
    // the unmapped type held in pendingCameraType.
    val intent = Intent(context, CarpoolLicenseCameraActivity::class.java).putExtra(
        "doc_type",
        docKey,
    )
    // The result comes back to cameraLauncher's callback, which expects the captured file in the
    // "captured_uri" extra.
    launcher.launch(intent)
}
