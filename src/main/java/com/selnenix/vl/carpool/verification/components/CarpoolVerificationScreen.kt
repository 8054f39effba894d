/*
 * Renders the carpool driver verification screen from the view model's uiState and passes every
 * edit, upload and submit action back to the view model. The main composable keeps three pending
 * document types, so results from the system photo picker, the camera permission prompt and the
 * in-app camera activity can be matched to the document that started them. Once loading finishes,
 * four cards appear one after another, driven by a list of visibility flags. A busy overlay and a
 * bottom actions bar are drawn over the scrolling list in the same Box. Helper functions start the
 * picker and the camera and draw the bar and the checklist progress card.
 */
package com.selnenix.vl.carpool.verification.components

import android.app.Activity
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
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.selnenix.vl.carpool.verification.CarpoolVerificationUiState
import com.selnenix.vl.carpool.verification.CarpoolVerificationViewModel
import com.selnenix.vl.courier.verification.components.VerificationColors
import com.selnenix.vl.courier.verification.components.VerificationTheme
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Column
import com.selnenix.vl.carpool.verification.CarpoolChecklistItem

/**
 * Form fields and files change only through view model calls. The local state holds just the
 * pending document types and the reveal flags.
 */
@Composable
fun CarpoolVerificationScreen(
    vm: CarpoolVerificationViewModel,
    onBack: () -> Unit,
) {
    // Read once per composition, and every callback below captures this value, so checks such as
    // state.isBusy in onCamera see the state from the last recomposition.
    val state = vm.uiState
    val context = LocalContext.current
    // Kept with rememberSaveable so the type chosen before leaving for the picker or camera is
    // still known if the activity is recreated before the result arrives.
    var galleryDocType by rememberSaveable { mutableStateOf<String?>(null) }
    var cameraDocType by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the requested type between asking for the camera permission and getting the answer,
    // then hands it on to cameraDocType.
    var pendingCameraType by remember { mutableStateOf<String?>(null) }

    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        val type = galleryDocType
        // Cleared before the null check, so a cancelled pick (a null uri) also resets it and a
        // later result cannot pick up an old type.
        galleryDocType = null
        if (uri != null && type != null) {
            vm.uploadFile(type, uri)
        }
    }

    // Uses the plain StartActivityForResult contract because the camera activity returns its photo
    // as a string extra named captured_uri.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val type = cameraDocType
        cameraDocType = null
        // A cancelled capture (any result code other than RESULT_OK) or a type lost in between
        // ends here without an upload.
        if (result.resultCode != Activity.RESULT_OK || type == null) return@rememberLauncherForActivityResult
        val uriString = result.data?.getStringExtra("captured_uri").orEmpty()
        // If parsing throws, runCatching turns the failure into null and the callback returns
        // without calling uploadFile.
        val uri = runCatching { Uri.parse(uriString) }.getOrNull() ?: return@rememberLauncherForActivityResult
        vm.uploadFile(type, uri)
    }

    // Runs after the system permission dialog. A null pendingCameraType means no camera request is
    // waiting, so the answer is ignored.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val type = pendingCameraType ?: return@rememberLauncherForActivityResult
        pendingCameraType = null
        // On denial the pending type has already been cleared, so nothing is launched and the user
        // must tap the camera action again.
        if (granted) {
            cameraDocType = type
            launchCarpoolCamera(context, type, cameraLauncher)
        }
    }

    // One flag per animated card: index 0 is status, 1 progress, 2 form and 3 documents. All start
    // hidden.
    val sectionsVisible = remember { mutableStateListOf(false, false, false, false) }

    // Reveal the cards one after another once loading has finished.
    LaunchedEffect(state.isLoading) {
        if (!state.isLoading) {
            // The delays add up because repeat runs in sequence inside one effect. Index 0 waits 0
            // ms, 1 waits 80, 2 waits 160 and 3 waits 240, so the cards appear at 0, 80, 240 and
            // 480 ms. Flags are never set back to false here, so a later reload leaves the cards
            // visible.
            repeat(sectionsVisible.size) { index ->
                delay(index * 80L)
                sectionsVisible[index] = true
            }
        }
    }

    VerificationTheme {
        Scaffold(
            topBar = { CarpoolVerificationHeader(status = state.status, onBack = onBack) },
            containerColor = VerificationColors.screenBackground,
        ) { innerPadding ->
            Box(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The 100 dp bottom content padding lets the last card scroll up past the actions
                // bar, which is aligned to the bottom over the list. imePadding keeps focused form
                // fields above the keyboard.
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
                    // While loading, only a centred spinner item is shown and none of the cards
                    // are composed.
                    if (state.isLoading) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(color = VerificationColors.primaryBlue)
                            }
                        }
                    } else {
                        // This error slot is always in the list once loading is done.
                        // AnimatedVisibility expands it when errorMessage is non-blank and
                        // collapses it otherwise.
                        item {
                            AnimatedVisibility(
                                visible = !state.errorMessage.isNullOrBlank(),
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
                                    // orEmpty covers the exit animation, during which the content
                                    // is still drawn after errorMessage has become null.
                                    Text(
                                        text = state.errorMessage.orEmpty(),
                                        color = VerificationColors.error,
                                        fontSize = 14.sp,
                                        lineHeight = 20.sp,
                                    )
                                }
                            }
                        }
                        item {
                            AnimatedVisibility(
                                visible = sectionsVisible.getOrElse(0) { false },
                                enter = expandVertically() + fadeIn(),
                            ) {
                                // moderatorComment is read through the optional request, so the
                                // card receives null when there is no request yet.
                                CarpoolVerificationStatusCard(
                                    status = state.status,
                                    statusMessage = state.request?.moderatorComment,
                                )
                            }
                        }
                        item {
                            AnimatedVisibility(
                                visible = sectionsVisible.getOrElse(1) { false },
                                enter = expandVertically() + fadeIn(),
                            ) {
                                // Both counts come from the same list that is drawn. For example,
                                // 9 items with 4 marked done give completedCount 4 and totalCount
                                // 9.
                                val checklistItems = state.checklistItems()
                                CarpoolVerificationProgressCard(
                                    completedCount = checklistItems.count { it.done },
                                    totalCount = checklistItems.size,
                                    items = checklistItems,
                                    modifier = Modifier.padding(top = 12.dp),
                                )
                            }
                        }
                        item {
                            AnimatedVisibility(
                                visible = sectionsVisible.getOrElse(2) { false },
                                enter = expandVertically() + fadeIn(),
                            ) {
                                // Fields can be edited only when the state allows editing and no
                                // operation is running. Each change goes straight to a view model
                                // setter.
                                CarpoolVerificationFormCard(
                                    carBrand = state.carBrand,
                                    carModel = state.carModel,
                                    licensePlate = state.licensePlate,
                                    drivingExperienceYears = state.drivingExperienceYears,
                                    enabled = state.canEdit && !state.isBusy,
                                    onCarBrand = { vm.setCarBrand(it) },
                                    onCarModel = { vm.setCarModel(it) },
                                    onLicensePlate = { vm.setLicensePlate(it) },
                                    onDrivingExperience = { vm.setDrivingExperience(it) },
                                    modifier = Modifier.padding(top = 12.dp),
                                )
                            }
                        }
                        item {
                            AnimatedVisibility(
                                visible = sectionsVisible.getOrElse(3) { false },
                                enter = expandVertically() + fadeIn(),
                            ) {
                                // The camera path checks the runtime CAMERA permission on every
                                // tap. When it is granted, the type is recorded in cameraDocType
                                // and the camera launches at once. Otherwise the type waits in
                                // pendingCameraType while the permission is requested, and
                                // cameraPermissionLauncher's callback continues the flow.
                                CarpoolVerificationDocumentsCard(
                                    state = state,
                                    onGallery = { type ->
                                        onGallery(state, vm, galleryLauncher, { galleryDocType = it }, type)
                                    },
                                    onCamera = { type ->
                                        if (state.isBusy) return@CarpoolVerificationDocumentsCard
                                        vm.markSkipNextResume()
                                        val hasPermission = ContextCompat.checkSelfPermission(
                                            context,
                                            android.Manifest.permission.CAMERA,
                                        ) == PackageManager.PERMISSION_GRANTED
                                        if (hasPermission) {
                                            // cameraDocType must be set before launching so the
                                            // result callback can match the photo to its document.
                                            cameraDocType = type
                                            launchCarpoolCamera(context, type, cameraLauncher)
                                        } else {
                                            pendingCameraType = type
                                            cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                                        }
                                    },
                                    onRemove = { vm.removeFile(it) },
                                    onRulesAccepted = { vm.setRulesAccepted(it) },
                                    modifier = Modifier.padding(top = 12.dp),
                                )
                            }
                        }
                    }
                }

                // Drawn after the list in the Box, so it dims and covers the cards while busy. The
                // actions bar is declared after it and therefore stays on top; its buttons are
                // disabled through isBusy instead.
                if (state.isBusy) {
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

                // onSecondary submits the request. Saving a draft and submitting share the same
                // enabling rule, except that submitting also needs the form to be ready.
                CarpoolVerificationActionsBar(
                    state = state,
                    onSaveDraft = { vm.saveDraft() },
                    onSecondary = { vm.submitRequest() },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
}

/**
 * Bottom bar with an optional draft button and a weighted submit button whose label depends on the
 * verification status.
 */
@Composable
private fun CarpoolVerificationActionsBar(
    state: CarpoolVerificationUiState,
    onSaveDraft: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shared gate for both buttons: editing is allowed, nothing is running and loading has
    // finished.
    val canSecondary = state.canEdit && !state.isBusy && !state.isLoading
    // Only the exact status "needs_fix" switches the label to the resubmit string. Any other
    // status, including unknown ones, shows the submit string.
    val secondaryText = if (state.status == "needs_fix") {
        stringResource(R.string.carpool_verification_resubmit)
    } else {
        stringResource(R.string.carpool_verification_submit)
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
            // The draft button and its spacer exist only while editing is allowed. When they are
            // hidden, the weighted button takes the whole row width.
            AnimatedVisibility(visible = state.canEdit) {
                Row {
                    OutlinedButton(
                        onClick = onSaveDraft,
                        modifier = Modifier.height(48.dp),
                        enabled = canSecondary,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = VerificationColors.textPrimary,
                            disabledContentColor = VerificationColors.textHint,
                        ),
                    ) {
                        Text(
                            text = stringResource(R.string.carpool_verification_save_draft),
                            fontSize = 14.sp,
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                }
            }

            // Enabled only when the shared gate passes and isFormReadyForSubmit() returns true.
            // weight(1f) gives it all the width left after the draft button.
            Button(
                onClick = onSecondary,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = canSecondary && state.isFormReadyForSubmit(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = VerificationColors.primaryBlue,
                    contentColor = Color.White,
                    disabledContainerColor = VerificationColors.primaryBlue.copy(alpha = 0.38f),
                    disabledContentColor = Color.White.copy(alpha = 0.6f),
                ),
            ) {
                Text(
                    text = secondaryText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Ignores taps while busy. Otherwise it stores the type through setPendingType before launching,
 * so galleryLauncher's callback can attach the picked image to that type.
 */
private fun onGallery(
    state: CarpoolVerificationUiState,
    model: CarpoolVerificationViewModel,
    launcher: ActivityResultLauncher<PickVisualMediaRequest>,
    setPendingType: (String?) -> Unit,
    type: String,
) {
    if (state.isBusy) return
    setPendingType(type)
    // Called before the picker opens, in the same order as on the camera path.
    model.markSkipNextResume()
    // ImageOnly limits the system picker to images, so videos cannot be chosen.
    launcher.launch(
        PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.ImageOnly,
        ),
    )
}

/**
 * Starts the license camera activity with a doc_type extra. The caller must set cameraDocType
 * first, because the result comes back only through the launcher.
 */
private fun launchCarpoolCamera(
    context: Context,
    docType: String,
    launcher: ActivityResultLauncher<Intent>,
) {
    // Only "zato_pass" and "selfie_with_license" pass through unchanged. Every other value is sent
    // as "driver_license", so a type the camera does not list still opens it in license mode.
    val normalized = when (docType) {
        "zato_pass", "selfie_with_license" -> docType
        else -> "driver_license"
    }
    launcher.launch(
        Intent(context, CarpoolLicenseCameraActivity::class.java).putExtra(
            "doc_type",
            normalized,
        ),
    )
}

/** What each checklist item asks for, by its key. */
private val CHECKLIST_LABELS = mapOf(
    "profile_name" to "Имя в профиле", "profile_phone" to "Телефон в профиле", "profile_avatar" to "Фото профиля",
    "vehicle" to "Марка и модель", "plate" to "Госномер", "experience" to "Стаж вождения",
    "license" to "Фото удостоверения", "selfie" to "Селфи с удостоверением", "pass" to "Пропуск",
)

/**
 * Lists every checklist item under a header of completed and total counts. The counts are passed
 * in rather than derived here, so callers must keep them consistent with items.
 */
@Composable
private fun CarpoolVerificationProgressCard(
    completedCount: Int,
    totalCount: Int,
    items: List<CarpoolChecklistItem>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(VerificationColors.cardBackground, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        // The header shows the two counts exactly as given. With totalCount 0 it still renders,
        // and no item rows follow.
        Text("Готово $completedCount из $totalCount", color = VerificationColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Done items get a check mark and the success colour; the others get a circle and the
        // secondary colour. A key missing from CHECKLIST_LABELS is shown as the raw key.
        items.forEach { item ->
            Text(
                (if (item.done) "✓ " else "○ ") + (CHECKLIST_LABELS[item.key] ?: item.key),
                color = if (item.done) VerificationColors.success else VerificationColors.textSecondary,
                fontSize = 14.sp,
            )
        }
    }
}
