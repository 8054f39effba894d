/*
 * Review screen for a single courier photo check. It shows courier details, status and submission
 * time, the photos in a two-column grid and up to five past checks. Approve and reject actions
 * appear only while the status is pending_review. State comes from vm.state, and one-off messages
 * from vm.messages are shown in a snackbar. Approving calls vm.approve. Rejecting opens a dialog
 * through vm.setRejectDialog and sends the typed reason to vm.reject. Tapping a photo launches
 * DirectoryPhotoViewerActivity with every photo URL and the tapped index.
 */
package com.selnenix.vl.courier.dispatch.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.selnenix.vl.courier.components.CourierColors
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierUi
import com.selnenix.vl.DirectoryPhotoViewerActivity
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.dispatch.CourierPhotoCheckReviewViewModel
import com.selnenix.vl.courier.photocontrol.photoStepTitleRes
import com.selnenix.vl.courier.verification.moderation.components.SecureDocumentImage
import com.selnenix.vl.ui.KupolTopBar
import java.util.Locale

/**
 * Row-scoped label lambdas for retry, call, reject and cancel buttons, plus title and example-text
 * lambdas for a reject prompt.
 */
internal val photoCheckRepeatButtonLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }

internal val callCourierLabel: @Composable RowScope.() -> Unit = {
    Text("Позвонить курьеру")
}

internal val rejectOutlinedLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Отклонить",
        color = CourierColors.error,
        fontWeight = FontWeight.SemiBold
    )
}

internal val rejectPhotoControlTitle: @Composable () -> Unit = {
    Text("Отклонить фотоконтроль", fontWeight = FontWeight.Bold)
}

internal val photoCheckExampleText: @Composable () -> Unit = {
    Text("Например: не видно лица, сумка не в кадре")
}

internal val rejectButtonLabel: @Composable RowScope.() -> Unit = { Text("Отклонить") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

/**
 * Matching ignores surrounding spaces and case. An unknown status is returned exactly as received,
 * so new server values still show as raw text.
 */
private fun photoCheckStatusLabel(status: String): String =
    when (status.trim().lowercase(Locale.ROOT)) {
        "pending_review" -> "на проверке"
        "approved" -> "принят"
        "rejected" -> "отклонён"
        "required" -> "ожидает фото"
        else -> status
    }

@Composable
fun CourierPhotoCheckReviewScreen(
    vm: CourierPhotoCheckReviewViewModel,
    onBack: () -> Unit,
) {
    // The screen recomposes on each state emission; the context is used for transport labels,
    // dialing and launching the photo viewer.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // Remembered so the same snackbar queue survives recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on vm, so collection runs while the screen is composed and restarts only for a
    // different view model. showSnackbar suspends until the snackbar is dismissed, so messages are
    // shown one after another.
    LaunchedEffect(vm) { vm.messages.collect { snackbarHostState.showSnackbar(it) } }

    CourierCabinetTheme {
        Box(modifier = Modifier.fillMaxSize().background(CourierColors.screenBackground)) {
            Column(modifier = Modifier.fillMaxSize()) {
                KupolTopBar(title = "Фотоконтроль", onBack = onBack)
                // A local copy lets the else branch use check as non-null.
                val check = state.check
                // Loading is checked first. A missing check then shows the error or a generic
                // load-failure text with a retry that calls vm.load.
                when {
                    state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = CourierColors.info)
                    }
                    check == null -> Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(state.error ?: "Не удалось загрузить проверку", color = CourierColors.textSecondary)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = vm::load, colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info)) { Text("Повторить") }
                    }
                    else -> {
                        // Compared exactly, without the trimming and lowercasing done in
                        // photoCheckStatusLabel. This flag drives both the status chip colours and
                        // the bottom action bar.
                        val isPending = check.status == "pending_review"
                        // Files without a viewUrl are left out, so a position in photoUrls can
                        // differ from the same file's position in check.files.
                        val photoUrls = check.files.mapNotNull { it.viewUrl }
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Header card with name, contact and transport line, status and time
                            // chips, the reject reason and the call button.
                            item {
                                ElevatedCard(
                                    shape = RoundedCornerShape(16.dp),
                                    colors = CardDefaults.elevatedCardColors(containerColor = CourierColors.cardBackground),
                                ) {
                                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                                        Text(check.courierName, color = CourierColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                        // Phone and transport label are joined with " · "; when
                                        // both are null the line is skipped.
                                        val meta = listOfNotNull(
                                            check.courierPhone,
                                            check.transportType?.let { CourierUi.typeLabel(context, it) },
                                        ).joinToString(" · ")
                                        if (meta.isNotBlank()) {
                                            Text(meta, color = CourierColors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
                                        }
                                        Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                            DispatchChip(
                                                photoCheckStatusLabel(check.status),
                                                if (isPending) CourierColors.warningContainer else CourierColors.neutralContainer,
                                                if (isPending) CourierColors.warningText else CourierColors.neutralText,
                                            )
                                            dispatchDateTime(check.submittedAt, check.serviceCityTimezone)?.let { submitted ->
                                                DispatchChip("отправлено $submitted", CourierColors.infoContainer, CourierColors.infoText)
                                            }
                                        }
                                        // The reason is shown only for the rejected status; takeIf
                                        // returns null for any other status, and a null reason is
                                        // skipped too.
                                        check.rejectReason.takeIf { check.status == "rejected" }?.let { reason ->
                                            Text("Причина: $reason", color = CourierColors.errorText, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                                        }
                                        // The call button exists only when the check carries a
                                        // phone number and goes through the shared dialPhone
                                        // filter.
                                        check.courierPhone?.let { phone ->
                                            TextButton(
                                                onClick = { dialPhone(context, phone) },
                                            ) {
                                                Icon(Icons.Filled.Phone, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
                                                Text("Позвонить курьеру")
                                            }
                                        }
                                    }
                                }
                            }
                            // Photos are shown two per row.
                            check.files.chunked(2).forEach { row ->
                                item {
                                    // Each chunk of up to two files becomes one lazy item, and
                                    // each photo takes half the row width.
                                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                        row.forEach { file ->
                                            Column(modifier = Modifier.weight(1f)) {
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .aspectRatio(0.8f)
                                                        .clip(RoundedCornerShape(12.dp))
                                                        .clickable {
                                                            // The tapped file's URL is looked up in photoUrls.
                                                            // indexOf gives -1 when the URL is null, and that is
                                                            // clamped to 0. Example: files with URLs a, none, c
                                                            // give photoUrls [a, c], so tapping c opens index 1.
                                                            val index = photoUrls.indexOf(file.viewUrl).coerceAtLeast(0)
                                                            // Nothing is launched when no file has a URL.
                                                            if (photoUrls.isNotEmpty()) {
                                                                // The viewer gets the full URL list, the start index
                                                                // and an authenticated flag as extras read by name
                                                                // on the receiving side, so the key strings must
                                                                // match there.
                                                                context.startActivity(
                                                                    Intent(context, DirectoryPhotoViewerActivity::class.java)
                                                                        .putStringArrayListExtra("photos", ArrayList(photoUrls))
                                                                        .putExtra("initial_index", index)
                                                                        .putExtra("authenticated", true),
                                                                )
                                                            }
                                                        },
                                                ) {
                                                    SecureDocumentImage(file.viewUrl, Modifier.fillMaxSize())
                                                }
                                                // The caption comes from photoStepTitleRes, chosen
                                                // by the file's step and the check's transport type.
                                                Text(
                                                    text = stringResource(photoStepTitleRes(file.step, check.transportType)),
                                                    color = CourierColors.textPrimary,
                                                    fontSize = 13.sp,
                                                    fontWeight = FontWeight.SemiBold,
                                                    modifier = Modifier.padding(top = 6.dp),
                                                )
                                            }
                                        }
                                        // A lone photo in the last row gets a spacer of equal
                                        // weight, so it stays half width instead of stretching
                                        // across the row.
                                        if (row.size == 1) Spacer(modifier = Modifier.weight(1f))
                                    }
                                }
                            }
                            // The history card appears only when there is history and lists at
                            // most the first five entries in their given order.
                            if (check.history.isNotEmpty()) {
                                item {
                                    ElevatedCard(
                                        shape = RoundedCornerShape(16.dp),
                                        colors = CardDefaults.elevatedCardColors(containerColor = CourierColors.cardBackground),
                                    ) {
                                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                                            DispatchSectionTitle("ПРОШЛЫЕ ПРОВЕРКИ")
                                            check.history.take(5).forEach { item ->
                                                val date = item.reviewedAt ?: item.submittedAt
                                                // An unparseable date or a null reason is dropped
                                                // from the line rather than shown as blank.
                                                Text(
                                                    text = listOfNotNull(
                                                        dispatchDateTime(date, check.serviceCityTimezone),
                                                        photoCheckStatusLabel(item.status),
                                                        item.rejectReason,
                                                    ).joinToString(" · "),
                                                    color = CourierColors.textSecondary,
                                                    fontSize = 13.sp,
                                                    modifier = Modifier.padding(vertical = 3.dp),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The action bar sits outside the LazyColumn, whose weight(1f) leaves room
                        // for it, so it stays pinned at the bottom.
                        if (isPending) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(CourierColors.cardBackground)
                                    .navigationBarsPadding()
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Both buttons are disabled while a submission is in flight, so
                                // approve and reject cannot be sent together.
                                OutlinedButton(
                                    onClick = { vm.setRejectDialog(true) },
                                    enabled = !state.isSubmitting,
                                    modifier = Modifier.weight(1f).height(48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                ) { Text("Отклонить", color = CourierColors.errorText) }
                                Button(
                                    onClick = vm::approve,
                                    enabled = !state.isSubmitting,
                                    modifier = Modifier.weight(1f).height(48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = CourierColors.onlineGreen,
                                        contentColor = Color.White,
                                    ),
                                ) {
                                    // While submitting, a spinner replaces the approve label.
                                    if (state.isSubmitting) CircularProgressIndicator(modifier = Modifier.height(20.dp), color = Color.White, strokeWidth = 2.dp)
                                    else Text("Принять", fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
            }
            // Lifted 72dp from the bottom, about the height of the action bar (48dp buttons plus
            // 20dp vertical padding), so snackbars do not cover the buttons.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp),
            )
        }
        // The dialog stays open until state.showRejectDialog turns false, whether by dismissing,
        // cancelling or through the view model after reject.
        if (state.showRejectDialog) {
            // The reason lives only while the dialog is composed, so reopening it starts with an
            // empty field.
            var reason by remember { mutableStateOf("") }
            // Confirm needs at least three characters after trimming; "  ok " trims to two and
            // stays disabled. vm.reject receives the untrimmed text.
            AlertDialog(
                onDismissRequest = { vm.setRejectDialog(false) },
                title = { Text("Отклонить проверку", color = CourierColors.textPrimary, fontWeight = FontWeight.Bold) },
                text = {
                    Column {
                        Text("Курьер увидит причину, и ему сразу назначится повторная проверка.", color = CourierColors.textSecondary, fontSize = 13.sp)
                        Spacer(modifier = Modifier.height(10.dp))
                        // The field keeps only the first 1000 characters of any input, pasted text
                        // included.
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { reason = it.take(1000) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Причина отклонения") },
                            minLines = 2,
                        )
                    }
                },
                confirmButton = {
                    Button(
                        onClick = { vm.reject(reason) },
                        enabled = reason.trim().length >= 3,
                        colors = ButtonDefaults.buttonColors(containerColor = CourierColors.error),
                    ) { Text("Отклонить") }
                },
                dismissButton = {
                    TextButton(onClick = { vm.setRejectDialog(false) }) { Text("Отмена") }
                },
                containerColor = CourierColors.cardBackground,
            )
        }
    }
}
