/*
 * Shows a courier's photo check and takes one camera shot per required step. The view model's
 * state is collected here and decides what fills the body: a spinner, a centred message, or a
 * scrollable list of step cards under a deadline timer. Tapping a step saves its key in
 * pendingStep and then starts CarpoolLicenseCameraActivity. The activity result hands the
 * "captured_uri" extra to vm.onPhotoCaptured for that saved step. The submit button in the bottom
 * bar calls vm.submit, and a one-second ticker keeps the timer card current.
 */
package com.selnenix.vl.courier.photocontrol.components

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Backpack
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.PedalBike
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.CarpoolLicenseCameraActivity
import com.selnenix.vl.CourierPhotoCheckDto
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.courier.photocontrol.PhotoControlStepState
import com.selnenix.vl.courier.photocontrol.PhotoControlViewModel
import com.selnenix.vl.courier.photocontrol.formatCountdown
import com.selnenix.vl.courier.photocontrol.photoCheckRemainingMs
import com.selnenix.vl.courier.photocontrol.photoStepCameraDocType
import com.selnenix.vl.courier.photocontrol.photoStepHintRes
import com.selnenix.vl.courier.photocontrol.photoStepTitleRes
import com.selnenix.vl.ui.KupolTopBar
import kotlinx.coroutines.delay

/**
 * Entry composable for the screen. It owns the camera launcher and the step-key handoff to it,
 * while load, capture handling and submit are left to the view model. The bottom bar and body both
 * read the same check snapshot, so they switch together when vm.state emits.
 */
@Composable
fun PhotoControlScreen(
    vm: PhotoControlViewModel,
    onBack: () -> Unit,
) = CourierCabinetTheme {
    val context = LocalContext.current
    val uiState by vm.state.collectAsState()

    // Шаг, для которого запущена камера (rememberSaveable переживает пересоздание Activity).
    val pendingStep = rememberSaveable { mutableStateOf<String?>(null) }
    // Uses plain remember, not rememberSaveable, because it only holds "now". After the Activity
    // is recreated it simply starts again from the current clock.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // A Unit key runs this once each time the screen enters composition. If the screen leaves and
    // comes back, vm.load is called again.
    LaunchedEffect(Unit) {
        vm.load()
    }
    // Обновление текущего времени для таймера
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops when the composable leaves composition,
        // because the coroutine is cancelled at the suspending delay.
        while (true) {
            delay(1_000)
            nowMs.longValue = System.currentTimeMillis()
        }
    }

    // The callback pairs the returned photo with the step that was stored just before launch. The
    // step has to come from saved state because the callback can fire after this screen was
    // rebuilt.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val step = pendingStep.value
        // Cleared before the result is checked, so a cancelled or failed capture never leaves a
        // stale step that a later result could be matched to.
        pendingStep.value = null
        val uriString = result.data?.getStringExtra("captured_uri")
        // All three conditions must hold or the result is dropped silently. For example, backing
        // out of the camera gives RESULT_CANCELED and nothing reaches the view model.
        if (result.resultCode == Activity.RESULT_OK && step != null && !uriString.isNullOrBlank()) {
            vm.onPhotoCaptured(step, Uri.parse(uriString))
        }
    }

    // Read into a local val so the null checks in the when below smart-cast it, and so the bottom
    // bar and body see the same value.
    val check = uiState.check
    Scaffold(
        topBar = {
            KupolTopBar(
                title = stringResource(R.string.photo_control_title),
                onBack = onBack,
            )
        },
        bottomBar = {
            if (check?.status == "required" && uiState.steps.isNotEmpty()) {
                // Shown only when the status is exactly "required" and there is at least one step.
                // Any other status has no submit button.
                Surface(color = CourierColors.cardBackground, shadowElevation = 6.dp) {
                    // Whether the button is enabled comes from uiState.canSubmit, which the view
                    // model computes. The submitting flag only swaps the button's content below.
                    Button(
                        onClick = vm::submit,
                        enabled = uiState.canSubmit,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                            .height(52.dp),
                    ) {
                        // While submitting, the label is replaced with a small spinner in the card
                        // background colour so it stays visible on the info-coloured button.
                        if (uiState.submitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                                color = CourierColors.cardBackground,
                            )
                        } else {
                            Text(stringResource(R.string.photo_control_submit), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        },
        containerColor = CourierColors.screenBackground,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Branch order matters. Loading wins over everything, and an error is shown only when
            // no check was loaded. An error that arrives with an existing check falls through to
            // the normal content for that check.
            when {
                uiState.loading -> {
                    CircularProgressIndicator(
                        color = CourierColors.info,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                // The error replaces the body only when there is nothing else to show.
                uiState.error != null && check == null -> {
                    CenterMessage(uiState.error.orEmpty(), actionLabel = null, onAction = null)
                }
                // A missing check without an error counts the same as status "ok": nothing to do.
                check == null || check.status == "ok" -> {
                    CenterMessage(
                        stringResource(R.string.photo_control_nothing_to_do),
                        actionLabel = null,
                        onAction = null,
                    )
                }
                // Awaiting review: isOnline chooses between the two message variants, and no
                // actions are offered.
                check.status == "pending_review" -> {
                    CenterMessage(
                        text = stringResource(
                            if (check.isOnline) R.string.photo_control_pending_online_message
                            else R.string.photo_control_pending_message,
                        ),
                        title = stringResource(R.string.photo_control_pending_title),
                        actionLabel = null,
                        onAction = null,
                    )
                }
                else -> {
                    // Reached for "required" and for any other status string not matched above.
                    // For such other statuses the list still renders, but the bottom bar hides
                    // submit.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Passing nowMs.longValue here is what subscribes this branch to the
                        // one-second ticker.
                        TimerCard(check = check, nowMs = nowMs.longValue)
                        // The rejection banner appears only when the server supplied a reason. A
                        // null reason shows nothing.
                        check.rejectReason?.let { reason ->
                            Surface(shape = RoundedCornerShape(14.dp), color = CourierColors.errorContainer) {
                                Text(
                                    stringResource(R.string.photo_control_rejected_format, reason),
                                    color = CourierColors.errorText,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.padding(12.dp),
                                )
                            }
                        }
                        Text(
                            stringResource(R.string.photo_control_intro),
                            color = CourierColors.textSecondary,
                            fontSize = 14.sp,
                        )
                        // Cards are numbered from 1 (index 0 shows "1."). Each card's onClick
                        // stores the step key first and then launches the camera. The launch must
                        // come second, because the result callback reads pendingStep. The camera's
                        // doc_type extra depends on both the step and the transport type.
                        uiState.steps.forEachIndexed { index, step ->
                            StepCard(
                                index = index + 1,
                                state = step,
                                transportType = check.transportType,
                                onClick = {
                                    pendingStep.value = step.step
                                    launcher.launch(
                                        Intent(context, CarpoolLicenseCameraActivity::class.java)
                                            .putExtra(
                                                "doc_type",
                                                photoStepCameraDocType(step.step, check.transportType),
                                            ),
                                    )
                                },
                            )
                        }
                        // Extra space at the end so the last card can scroll clear of the bottom
                        // bar area.
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Colours and text follow the remaining time. Null means no deadline: info colours and the
 * before-shift text. Zero or less means overdue: error colours. Anything positive gets warning
 * colours and a large countdown, for example remaining = 90_000 shows formatCountdown(90_000).
 */
@Composable
private fun TimerCard(check: CourierPhotoCheckDto, nowMs: Long) {
    val remaining = photoCheckRemainingMs(check, nowMs)
    // Exactly zero already counts as overdue, so the countdown never shows a zero value.
    val overdue = remaining != null && remaining <= 0L
    val (bg, fg) = when {
        overdue -> CourierColors.errorContainer to CourierColors.errorText
        remaining != null -> CourierColors.warningContainer to CourierColors.warningText
        else -> CourierColors.infoContainer to CourierColors.info
    }
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = bg,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.HourglassTop,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = fg,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    stringResource(R.string.photo_control_required_title),
                    color = fg,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Built in the same priority as the colours, overdue first and then countdown, so
                // text and colour always agree.
                val text = when {
                    overdue -> stringResource(R.string.photo_control_overdue)
                    remaining != null -> stringResource(
                        R.string.photo_control_time_left_format,
                        formatCountdown(remaining),
                    )
                    else -> stringResource(R.string.photo_control_before_shift)
                }
                // Only a live countdown gets the large bold style; the overdue and before-shift
                // messages stay small.
                Text(
                    text,
                    color = fg,
                    fontSize = if (remaining != null && !overdue) 22.sp else 14.sp,
                    fontWeight = if (remaining != null && !overdue) FontWeight.ExtraBold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Renders one step: title and hint, a 200dp preview area, an optional error, and a capture button.
 * The icon is chosen by step key first. Only non-selfie, non-bag steps look at transport, where
 * "car" gets a car icon and any other value, null included, gets a bike.
 */
@Composable
private fun StepCard(index: Int, state: PhotoControlStepState, transportType: String?, onClick: () -> Unit) {
    val icon = when {
        state.step == "selfie" -> Icons.Outlined.Face
        state.step == "bag" -> Icons.Outlined.Backpack
        transportType == "car" -> Icons.Outlined.DirectionsCar
        else -> Icons.Outlined.PedalBike
    }
    CourierSectionCard(cornerRadius = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$index.", color = CourierColors.textHint, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(photoStepTitleRes(state.step, transportType)),
                    color = CourierColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    stringResource(photoStepHintRes(state.step, transportType)),
                    color = CourierColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
            // The header checkmark hides while a re-upload is running, even if an earlier upload
            // succeeded.
            if (state.uploaded && !state.uploading) {
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(26.dp), tint = CourierColors.success)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Превью кадра или крупная иконка-заглушка
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(CourierColors.tonalSurfaceLow),
            contentAlignment = Alignment.Center,
        ) {
            // A local preview takes precedence over icons. Without one, an uploaded step shows a
            // green check and a fresh step shows its type icon in hint colour.
            if (state.localUri != null) {
                AsyncImage(
                    model = state.localUri,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Icon(
                    if (state.uploaded) Icons.Filled.CheckCircle else icon,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = if (state.uploaded) CourierColors.success else CourierColors.textHint,
                )
            }
            // Declared after the image, so the Box draws this translucent overlay and spinner on
            // top of the preview.
            if (state.uploading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(CourierColors.screenBackground.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = CourierColors.info)
                }
            }
        }
        // Per-step error text is shown under the preview and is independent of the screen-level
        // error.
        state.error?.let {
            Spacer(modifier = Modifier.height(6.dp))
            Text(it, color = CourierColors.error, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Label priority: uploading, then retake once a photo exists locally or on the server,
        // then take. A step that is both uploading and uploaded shows the uploading label.
        val label = when {
            state.uploading -> stringResource(R.string.photo_control_uploading)
            state.uploaded || state.localUri != null -> stringResource(R.string.photo_control_retake)
            else -> stringResource(R.string.photo_control_take)
        }
        // Only an in-progress upload blocks tapping; retakes are allowed at any other time.
        val buttonEnabled = !state.uploading
        // The outlined style marks a retake. The filled info-coloured button is kept for a step's
        // first shot.
        if (state.uploaded || state.localUri != null) {
            OutlinedButton(
                onClick = onClick,
                enabled = buttonEnabled,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Outlined.PhotoCamera, null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(label)
            }
        } else {
            Button(
                onClick = onClick,
                enabled = buttonEnabled,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Outlined.PhotoCamera, null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(label, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Centred message with an optional bold title. The action button appears only when both a label
 * and a callback are given; passing just one of them shows no button.
 */
@Composable
private fun CenterMessage(text: String, title: String? = null, actionLabel: String?, onAction: (() -> Unit)?) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        title?.let {
            Text(it, color = CourierColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
        }
        Text(text, color = CourierColors.textSecondary, fontSize = 15.sp)
        if (actionLabel != null && onAction != null) {
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = onAction) { Text(actionLabel) }
        }
    }
}
