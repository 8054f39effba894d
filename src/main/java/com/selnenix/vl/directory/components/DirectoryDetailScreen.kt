/*
 * Builds the listing detail screen from DirectoryDetailViewModel. It collects uiState, hands
 * one-off events to DirectoryDetailEventCollector, and wires most buttons to small action objects
 * built from the view model. The body switches on Loading, Error and Content. Content becomes a
 * lazy list of photos, info, contact buttons, an owner block and a report link, each shown only
 * when the listing's data allows. The tariff, renewal, top-up and report dialogs are driven by
 * fields of the Content state. The delete confirmation is the only dialog kept as local remembered
 * state.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.DirectoryListingDetailDto
import com.selnenix.vl.directory.DirectoryDetailUiState
import com.selnenix.vl.directory.DirectoryDetailViewModel
import com.selnenix.vl.directory.formatDirectoryDate
import com.selnenix.vl.directory.moderation.resolveDirectoryStatusLabel

/** Reasons offered in the report dialog; the first word is what the server receives. */
private val REPORT_REASONS = listOf("spam" to "Спам или реклама", "fraud" to "Мошенничество", "wrong" to "Неверные данные", "other" to "Другое")

/**
 * Listing detail: photos, contacts and, for the owner, status, statistics and the owner actions
 * (submit with tariff, pay, pause/resume, renew, edit, delete). Dialogs follow uiState.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DirectoryDetailScreen(
    vm: DirectoryDetailViewModel,
    onBack: () -> Unit,
    onEdit: () -> Unit,
) {
    // The local context is handed to the event collector so it can act on events.
    val context = LocalContext.current
    val uiState by vm.uiState.collectAsState()
    // Keyed on vm, so collection restarts only when a different view model instance is passed in.
    LaunchedEffect(vm) { vm.event.collect(DirectoryDetailEventCollector(context, onBack)) }
    // The delete confirmation lives here rather than in uiState. It resets whenever the screen
    // leaves composition.
    var confirmDelete by remember { mutableStateOf(false) }

    DirectoryTheme {
        Column(Modifier.fillMaxSize().background(DirectoryColors.screenBackground)) {
            // Only Content carries the detail, so the title falls back to a fixed text while
            // loading or on error.
            val content = uiState as? DirectoryDetailUiState.Content
            DirectoryHeroHeader(title = content?.detail?.title ?: "Карточка", onBack = onBack)
            // The header stays above every state, so back is always available. The error state
            // retries through RetryAction(vm).
            when (val state = uiState) {
                is DirectoryDetailUiState.Loading -> DirectoryLoadingState()
                is DirectoryDetailUiState.Error -> DirectoryErrorState(state.message, RetryAction(vm))
                is DirectoryDetailUiState.Content -> LazyColumn(
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val d = state.detail
                    // The photo row appears only when resolvedPhotos has entries. A tap opens the
                    // viewer at that photo's index; for example, the third thumbnail passes 2.
                    if (state.resolvedPhotos.isNotEmpty()) item(key = "photos") {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            itemsIndexed(state.resolvedPhotos) { index, url ->
                                AsyncImage(
                                    model = url,
                                    contentDescription = null,
                                    modifier = Modifier.size(120.dp).clickable { OpenPhotoViewerAction(vm)(index) },
                                )
                            }
                        }
                    }
                    item(key = "info") { DetailInfo(d) }
                    item(key = "contacts") {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each contact button appears only for a non-blank field. Share has no
                            // condition, so this row is never empty.
                            if (!d.phone.isNullOrBlank()) OutlinedButton(onClick = CallClickAction(vm)) { Text("Позвонить") }
                            if (!d.whatsapp.isNullOrBlank()) OutlinedButton(onClick = WhatsappClickAction(vm)) { Text("WhatsApp") }
                            if (!d.telegram.isNullOrBlank()) OutlinedButton(onClick = TelegramClickAction(vm)) { Text("Telegram") }
                            if (!d.website.isNullOrBlank()) OutlinedButton(onClick = WebsiteClickAction(vm)) { Text("Сайт") }
                            if (!d.address.isNullOrBlank()) OutlinedButton(onClick = RouteClickAction(vm)) { Text("Маршрут") }
                            OutlinedButton(onClick = ShareAction(vm)) { Text("Поделиться") }
                        }
                    }
                    // Owners can manage a listing unless it is blocked, while official listings
                    // need canEdit instead. For example, an owned, blocked, non-official listing
                    // gets no owner block. An official listing with canEdit gets one whatever its
                    // status.
                    val canManage = (d.isOwned && d.status != "blocked") || (d.isOfficial && d.canEdit)
                    if (canManage) item(key = "owner") {
                        OwnerBlock(state, vm, onEdit, onDelete = { confirmDelete = true })
                    }
                    // The report link depends only on isOwned, so non-owners see it on official
                    // listings too.
                    if (!d.isOwned) item(key = "report") {
                        TextButton(onClick = ShowReportDialogAction(vm), content = { DirectoryDetailScreenComposables.complainOnCardText() })
                    }
                    item(key = "nav", content = DirectoryDetailScreenComposables.navigationBarSpacer)
                }
            }
        }
        // The dialogs below need Content. In any other state the theme lambda returns here and no
        // dialog is drawn, even if confirmDelete is still true.
        val content = uiState as? DirectoryDetailUiState.Content ?: return@DirectoryTheme
        // Confirming clears the flag before DeleteDraftAction runs, so the dialog closes whatever
        // the outcome of the deletion.
        if (confirmDelete) AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = DirectoryDetailScreenComposables.deleteCardQuestion,
            confirmButton = { TextButton(onClick = { confirmDelete = false; DeleteDraftAction(vm)() }, content = DirectoryDetailScreenComposables.deleteButtonText) },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = DirectoryDetailScreenComposables.cancelButtonText) },
        )
        // The picker is open as long as the state holds a tariff list. Both dismiss paths
        // therefore go through DismissTariffPickerAction instead of local state.
        content.tariffPickerTariffs?.let { tariffs ->
            AlertDialog(
                onDismissRequest = DismissTariffPickerAction(vm),
                title = { Text("Выберите тариф") },
                text = {
                    Column {
                        // Each row is clickable and submits with that tariff's id at once, with no
                        // confirm step. For example, a 30-day tariff priced 100 reads "<name> · 30
                        // дн. · 100 кристаллов".
                        tariffs.forEach { t ->
                            Text(
                                "${t.name} · ${t.durationDays} дн. · ${t.price} кристаллов",
                                modifier = Modifier.fillMaxWidth().clickable { SubmitForModerationAction(vm)(t.id) }.padding(vertical = 10.dp),
                            )
                        }
                    }
                },
                confirmButton = {},
                dismissButton = { TextButton(onClick = DismissTariffPickerAction(vm), content = DirectoryDetailScreenComposables.cancelText) },
            )
        }
        // The renewal dialog summarises the preview. When formatDirectoryDate returns null for the
        // new end date, a dash is shown instead.
        content.renewDialogPreview?.let { p ->
            AlertDialog(
                onDismissRequest = DismissRenewDialogAction(vm),
                title = { Text("Продлить размещение") },
                text = { Text("${p.tariffName}: ${p.durationDays} дн. за ${p.price} кристаллов. Баланс: ${p.balance}. Новый срок до ${formatDirectoryDate(p.newPeriodEndsAt) ?: "—"}") },
                confirmButton = { Button(onClick = SubmitRenewAction(vm), content = DirectoryDetailScreenComposables.continueButtonText) },
                dismissButton = { TextButton(onClick = DismissRenewDialogAction(vm), content = DirectoryDetailScreenComposables.cancelOutlinedText) },
            )
        }
        // The top-up offer only informs: its single button dismisses it, as does tapping outside.
        content.topUpOffer?.let { offer ->
            AlertDialog(
                onDismissRequest = DismissTopUpOfferAction(vm),
                title = DirectoryDetailScreenComposables.notEnoughCrystalsText,
                text = { Text("${offer.message}\nБаланс: ${offer.balance}") },
                confirmButton = { TextButton(onClick = DismissTopUpOfferAction(vm), content = DirectoryDetailScreenComposables.closeText) },
            )
        }
        // ReportDialog remembers its own reason and comment, so both reset each time the dialog is
        // reopened.
        if (content.reportDialogVisible) ReportDialog(vm)
    }
}

@Composable
private fun DetailInfo(d: DirectoryListingDetailDto) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(d.title, color = DirectoryColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Category and subcategory are joined with " · ". When both are null the line is omitted,
        // and with only a category just that name prints.
        listOfNotNull(d.categoryName, d.subcategoryName).joinToString(" · ").takeIf { it.isNotBlank() }?.let {
            Text(it, color = DirectoryColors.textSecondary, fontSize = 13.sp)
        }
        // The description always renders, with a placeholder when it is null or blank. The
        // optional lines below are simply skipped when missing.
        Text(d.description?.takeIf { it.isNotBlank() } ?: "Описание не указано", color = DirectoryColors.textPrimary)
        d.workingHours?.takeIf { it.isNotBlank() }?.let { Text("Часы работы: $it", color = DirectoryColors.textSecondary) }
        d.address?.takeIf { it.isNotBlank() }?.let { Text("Адрес: $it", color = DirectoryColors.textSecondary) }
        d.phone?.takeIf { it.isNotBlank() }?.let { Text("Телефон: $it", color = DirectoryColors.textSecondary) }
        d.advertiserName?.takeIf { it.isNotBlank() }?.let {
            // The INN is appended only when an advertiser name is present. An INN without a name
            // is never shown.
            Text("Рекламодатель: $it" + (d.advertiserInn?.let { inn -> ", ИНН $inn" } ?: ""), color = DirectoryColors.textHint, fontSize = 12.sp)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OwnerBlock(
    state: DirectoryDetailUiState.Content,
    vm: DirectoryDetailViewModel,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val d = state.detail
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth().background(DirectoryColors.cardBackground, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Tapping anywhere on the status row toggles ownerInfoExpanded in the model. The details
        // below depend on it; the moderator comment shows either way.
        Row(Modifier.fillMaxWidth().clickable(onClick = ToggleOwnerInfoExpandedAction(vm)), verticalAlignment = Alignment.CenterVertically) {
            Text("Статус: ${resolveDirectoryStatusLabel(context, d.status)}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(if (state.ownerInfoExpanded) "Скрыть" else "Подробнее", color = DirectoryColors.info, fontSize = 13.sp)
        }
        d.moderationComment?.takeIf { it.isNotBlank() }?.let { Text("Комментарий модератора: $it", color = DirectoryColors.error) }
        if (state.ownerInfoExpanded) {
            // Prefers the current owner tariff name, then the snapshot name, then a placeholder.
            Text("Тариф: ${d.ownerTariffName ?: d.tariffSnapshotName ?: "не выбран"}")
            val until = formatDirectoryDate(d.ownerPeriodEndsAt)
            // The period line needs a date that formatDirectoryDate can format. Days left is
            // appended only when known, e.g. "Размещено до <date>, осталось дней: 5".
            if (until != null) Text("Размещено до $until" + (d.ownerDaysLeft?.let { ", осталось дней: $it" } ?: ""))
            // Each analytics line lists counts for today, the week and all time, in that order.
            d.ownerAnalytics?.let { a ->
                Text("Просмотры: ${a.viewsToday} сегодня / ${a.viewsWeek} за неделю / ${a.viewsTotal} всего")
                Text("Уникальные: ${a.uniqueViewsToday} / ${a.uniqueViewsWeek} / ${a.uniqueViewsTotal}")
                Text("Звонки: ${a.callClicksToday} / ${a.callClicksWeek} / ${a.callClicksTotal}")
            }
        }
        // Any running operation disables every owner button, so a second owner action cannot be
        // started from here.
        val busy = state.isActionRunning || state.isSubmitting || state.isDeleting || state.isRenewing
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onEdit, enabled = !busy) { Text("Редактировать") }
            // Status picks the action: a draft offers submission, an active listing offers hiding,
            // and a paused one offers showing. Pay and renew follow the canPay and canRenew flags
            // instead.
            if (d.status == "draft") Button(onClick = FetchTariffsAndShowSubmitDialogAction(vm), enabled = !busy) { Text("На модерацию") }
            if (d.canPay) Button(onClick = PayAction(vm), enabled = !busy) { Text("Оплатить") }
            if (d.status == "active") OutlinedButton(onClick = PauseAction(vm), enabled = !busy) { Text("Скрыть") }
            if (d.status == "paused") OutlinedButton(onClick = ResumeAction(vm), enabled = !busy) { Text("Показать") }
            // Renew calls the model directly. It is also disabled while its preview is loading,
            // which prevents a second preview request.
            if (d.canRenew) OutlinedButton(onClick = { vm.fetchRenewPreviewAndShow() }, enabled = !busy && !state.isRenewPreviewLoading) { Text("Продлить") }
            // Delete only raises the confirmation dialog held by DirectoryDetailScreen.
            OutlinedButton(onClick = onDelete, enabled = !busy, content = DirectoryDetailScreenComposables.deleteButtonText)
        }
    }
}

@Composable
private fun ReportDialog(vm: DirectoryDetailViewModel) {
    // The reason defaults to the key of the first REPORT_REASONS entry. Labels are shown but never
    // sent.
    var reason by remember { mutableStateOf(REPORT_REASONS.first().first) }
    var comment by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = DismissReportDialogAction(vm),
        title = DirectoryDetailScreenComposables.complainOnCardText,
        text = {
            Column {
                // The row and its radio button set the same key, so a tap anywhere on the row
                // selects it.
                REPORT_REASONS.forEach { (key, label) ->
                    Row(Modifier.fillMaxWidth().clickable { reason = key }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason == key, onClick = { reason = key })
                        Text(label)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // On send the comment is trimmed, and a blank one is passed as null; for example,
                // "  " becomes null.
                OutlinedTextField(value = comment, onValueChange = { comment = it }, label = { Text("Комментарий") })
            }
        },
        confirmButton = { TextButton(onClick = { SubmitReportAction(vm)(reason, comment.trim().ifBlank { null }) }, content = DirectoryDetailScreenComposables.sendText) },
        dismissButton = { TextButton(onClick = DismissReportDialogAction(vm), content = DirectoryDetailScreenComposables.cancelText) },
    )
}
