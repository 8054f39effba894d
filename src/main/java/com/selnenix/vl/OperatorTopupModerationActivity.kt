/*
 * Runs a moderation screen for operator top-up requests: a list filtered by status, a detail view
 * of one request, and confirm or reject actions behind dialogs. The activity keeps one Compose
 * state object, and every repository call runs on a background thread and posts its result through
 * a main-looper Handler, so state is only written on the main thread. List loads carry a
 * generation number so only the newest result is applied. Confirm and reject set busy, close the
 * details, and reload the current filter when they finish. OperatorTopupModerationContent shows
 * either the list or the detail screen depending on state.opened, owns both dialogs, and shows
 * each message once as a Toast before clearing it.
 */
package com.selnenix.vl

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.profile.components.ProfileCard
import com.selnenix.vl.profile.components.ProfileColors
import com.selnenix.vl.profile.components.ProfileStatusPill
import com.selnenix.vl.profile.components.ProfileTheme
import com.selnenix.vl.profile.components.formatOperatorTimestamp
import com.selnenix.vl.profile.components.operatorStatusColor
import com.selnenix.vl.profile.components.resolveServiceCityZone
import com.selnenix.vl.ui.KupolCompactTopBar
import java.time.ZoneId

/**
 * Экран модерации заявок операторов на пополнение: список с фильтром,
 * просмотр заявки, подтверждение и отклонение.
 */
class OperatorTopupModerationActivity : AppCompatActivity() {

    /**
     * onCreate reads EXTRA_REQUEST_ID with getIntExtra and a default of 0, and only values above 0
     * trigger a fetch, so a missing extra and a non-positive ID both open the plain list.
     */
    companion object {
        /** ID заявки на пополнение, которую нужно сразу открыть. */
        const val EXTRA_REQUEST_ID = "operator_topup_request_id"
    }

    /**
     * The lazy delegate delays building the repository until its first use in onCreate's load,
     * when applicationContext is already available.
     */
    private val repo by lazy { AuthRepositoryImpl(applicationContext) }
    /**
     * Background threads post their results here, so Compose state is read and written only on the
     * UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Because this is snapshot state, assigning a new value recomposes the setContent tree. It is
     * always replaced with a copy and never mutated in place.
     */
    private var state by mutableStateOf(OperatorTopupModerationUiState())
    /**
     * This is true only until the first onResume, which comes right after onCreate has already
     * started a load.
     */
    private var firstResume = true
    /** Number of the latest load; results of earlier loads are dropped. */
    private var loadGeneration = 0

    /**
     * The content is set before any load starts. From then on every change to state reaches the UI
     * through recomposition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ProfileTheme {
                OperatorTopupModerationContent(
                    state = state,
                    onBack = { finish() },
                    onFilterSelected = { setFilter(it) },
                    onRetry = { load(state.filter) },
                    onOpen = { item -> state = state.copy(opened = item) },
                    onCloseDetail = { state = state.copy(opened = null) },
                    onApprove = { item -> confirmRequest(item) },
                    onReject = { item, reason -> rejectRequest(item, reason) },
                    onConsumeMessage = { state = state.copy(message = null) }
                )
            }
        }
        // The first load always asks for PENDING requests.
        load(OperatorTopupModerationFilter.PENDING)
        // Если в интенте передан ID заявки, загружаем её и открываем детали.
        val requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0)
        // This runs alongside the PENDING list load. The list result is copied onto the state
        // current at post time, so an item opened here is kept when the list arrives.
        if (requestId > 0) {
            kotlin.concurrent.thread {
                // Any Throwable, including a network failure, becomes null, which shows the
                // "unavailable" message below.
                val detail = try { repo.fetchAdminOperatorTopup(requestId) } catch (_: Throwable) { null }
                mainHandler.post {
                    val item = detail?.item
                    // A response without an item is handled the same way as a failed request.
                    state = if (item != null) {
                        state.copy(opened = item)
                    } else {
                        state.copy(message = "Заявка №$requestId недоступна: она уже обработана или нет доступа")
                    }
                }
            }
        }
    }

    /**
     * Each later resume, such as returning from another screen, reloads the list so it matches the
     * server.
     */
    override fun onResume() {
        super.onResume()
        // Первый onResume пропускаем: список уже загружается в onCreate.
        if (firstResume) {
            firstResume = false
            return
        }
        // The filter is read from state, so the reload uses whichever chip the user last selected.
        load(state.filter)
    }

    /**
     * The filter is stored before the load starts, so the chip highlights at once and later
     * retries and resumes use the new filter.
     */
    private fun setFilter(filter: OperatorTopupModerationFilter) {
        state = state.copy(filter = filter)
        load(filter)
    }

    private fun load(filter: OperatorTopupModerationFilter) {
        // Each load is a separate thread, and only the latest one writes its result. The state
        // copy happens inside the main-thread post, so fields changed meanwhile, such as opened or
        // message, are kept.
        val generation = ++loadGeneration
        // Old items are kept while the load runs, so the list only falls back to a full-screen
        // spinner when it has no items.
        state = state.copy(isLoading = true, error = null)
        kotlin.concurrent.thread {
            val page = try {
                // filter.serverStatus, 100 and 0 are passed to the repository unchanged.
                repo.fetchAdminOperatorTopups(filter.serverStatus, 100, 0)
            } catch (_: Throwable) {
                null
            }
            mainHandler.post {
                // Example: setFilter(A) takes generation 1 and setFilter(B) takes generation 2. If
                // A's result posts after B has started, 1 != 2 and it is dropped, so a slow old
                // response cannot overwrite a newer filter.
                if (generation != loadGeneration) return@post
                state = state.copy(
                    isLoading = false,
                    items = page?.items ?: emptyList(),
                    pendingCount = page?.pendingCount ?: state.pendingCount,
                    error = if (page == null) {
                        "Не удалось загрузить заявки (нет сети или сбой запроса)"
                    } else {
                        // A page with a non-null errorMessage shows the error view even if it
                        // carries items, because the list checks error before items.
                        page.errorMessage
                    }
                )
            }
        }
    }

    /**
     * The busy flag is shared with rejectRequest, so a second confirm or reject is ignored until
     * the first finishes.
     */
    private fun confirmRequest(item: AuthRepository.AdminOperatorTopup) {
        if (state.busy) return
        // Clearing opened closes the details before the result arrives.
        state = state.copy(busy = true, opened = null)
        kotlin.concurrent.thread {
            val result = try {
                // The item's id and null are passed as the arguments.
                repo.confirmAdminOperatorTopup(item.id, null)
            } catch (_: Throwable) {
                null
            }
            mainHandler.post {
                val message = if (result?.success == true) {
                    "Заявка №${item.id} подтверждена — кристаллы начислены"
                } else {
                    // If the call threw, result is null and the generic text is shown. If the
                    // server refused, its errorMessage is shown when present.
                    result?.errorMessage ?: "Не удалось подтвердить заявку"
                }
                state = state.copy(busy = false, message = message)
                // The list reloads whether the call succeeded or failed. The reload takes a new
                // generation, so results of older in-flight loads are dropped.
                load(state.filter)
            }
        }
    }

    /**
     * The reason comes from the dialog already trimmed and may be empty. It is passed to the
     * repository as is.
     */
    private fun rejectRequest(item: AuthRepository.AdminOperatorTopup, reason: String) {
        if (state.busy) return
        // Details close before the result arrives, as in confirmRequest.
        state = state.copy(busy = true, opened = null)
        kotlin.concurrent.thread {
            val result = try {
                repo.rejectAdminOperatorTopup(item.id, reason)
            } catch (_: Throwable) {
                null
            }
            mainHandler.post {
                val message = if (result?.success == true) {
                    "Заявка №${item.id} отклонена"
                } else {
                    result?.errorMessage ?: "Не удалось отклонить заявку"
                }
                state = state.copy(busy = false, message = message)
                load(state.filter)
            }
        }
    }
}

/**
 * One list row per request. The whole column is clickable and calls onClick, which opens the
 * detail screen.
 */
@Composable
internal fun AdminOperatorTopupCard(
    topup: AuthRepository.AdminOperatorTopup,
    zone: ZoneId,
    onClick: () -> Unit,
) {
    // The claim time is shown when it is non-blank, otherwise the creation time. Example:
    // claimedAt = "" falls back to createdAt. The detail screen uses the same rule.
    val created = topup.claimedAt?.takeIf { it.isNotBlank() } ?: topup.createdAt
    ProfileCard {
        Column(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Заявка №${topup.id}",
                    color = ProfileColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // The pill text comes from statusLabel, and its color is picked from the raw
                // status.
                ProfileStatusPill(topup.statusLabel, operatorStatusColor(topup.status))
            }
            Text(
                "${topup.userName} · ID ${topup.userId}",
                color = ProfileColors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "${topup.amountRub} ₽ → ${topup.crystalsAmount} кристаллов",
                color = ProfileColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The bank line appears only for a non-blank bank. A non-blank requisite title is
            // appended after " · ". Example: bank "B" with a blank title gives "Банк: B".
            topup.operatorBank?.takeIf { it.isNotBlank() }?.let { bank ->
                val pack = topup.operatorRequisiteTitle?.takeIf { it.isNotBlank() }
                Text(
                    "Банк: $bank${pack?.let { " · $it" } ?: ""}",
                    color = ProfileColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "Заявлено: ${formatOperatorTimestamp(created, zone)}",
                color = ProfileColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Stateless apart from the dialog targets and reason text. All data arrives in state, and every
 * change goes back through the callbacks to the activity.
 */
@Composable
internal fun OperatorTopupModerationContent(
    state: OperatorTopupModerationUiState,
    onBack: () -> Unit,
    onFilterSelected: (OperatorTopupModerationFilter) -> Unit,
    onRetry: () -> Unit,
    onOpen: (AuthRepository.AdminOperatorTopup) -> Unit,
    onCloseDetail: () -> Unit,
    onApprove: (AuthRepository.AdminOperatorTopup) -> Unit,
    onReject: (AuthRepository.AdminOperatorTopup, String) -> Unit,
    onConsumeMessage: () -> Unit,
) {
    // A non-null approveTarget or rejectTarget shows the matching dialog. Both live only in this
    // composition, not in the activity state.
    var approveTarget by remember { mutableStateOf<AuthRepository.AdminOperatorTopup?>(null) }
    var rejectTarget by remember { mutableStateOf<AuthRepository.AdminOperatorTopup?>(null) }
    var rejectReason by remember { mutableStateOf("") }
    val context = LocalContext.current
    // remember has no keys, so the zone is resolved once while this composable stays in
    // composition.
    val zone = remember { resolveServiceCityZone(context) }

    // The effect is keyed by the message text, so each message toasts once. onConsumeMessage then
    // sets it to null, so the same text shows again if it returns later.
    state.message?.takeIf { it.isNotBlank() }?.let { message ->
        LaunchedEffect(message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            onConsumeMessage()
        }
    }

    val opened = state.opened
    // While a request is open, the detail screen replaces the list entirely. Clearing opened
    // brings the list back.
    if (opened != null) {
        OperatorTopupModerationDetailScreen(
            topup = opened,
            zone = zone,
            busy = state.busy,
            onBack = onCloseDetail,
            onApprove = { approveTarget = state.opened },
            onReject = { rejectTarget = state.opened },
        )
    } else {
        // The list is shown whenever no request is open, including while a request-ID fetch from
        // onCreate is still running.
        OperatorTopupModerationList(
            state = state,
            zone = zone,
            onBack = onBack,
            onFilterSelected = onFilterSelected,
            onRetry = onRetry,
            onOpen = onOpen,
        )
    }

    // Outside taps close the dialog only when not busy. Confirm clears the target before calling
    // onApprove, which then sets busy and closes the details.
    approveTarget?.let { topup ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) approveTarget = null },
            confirmButton = {
                Button(
                    onClick = {
                        approveTarget = null
                        onApprove(topup)
                    },
                    enabled = !state.busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ProfileColors.gradientMid,
                        contentColor = Color.White,
                    ),
                ) {
                    Text("Подтвердить")
                }
            },
            dismissButton = {
                TextButton(onClick = { approveTarget = null }) { Text("Отмена") }
            },
            title = { Text("Подтвердить пополнение?") },
            text = {
                Text(
                    "Вы подтверждаете фактическое поступление ${topup.amountRub} ₽ по заявке №${topup.id}?\n\nПосле подтверждения пользователю будут начислены кристаллы.",
                    color = ProfileColors.textSecondary,
                )
            },
            containerColor = ProfileColors.cardBackground,
        )
    }

    // The typed reason is trimmed and sent, then reset after submit or Cancel so the next dialog
    // starts empty.
    rejectTarget?.let { topup ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) rejectTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        rejectTarget = null
                        onReject(topup, rejectReason.trim())
                        rejectReason = ""
                    },
                    enabled = !state.busy,
                ) {
                    Text("Отклонить")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        rejectTarget = null
                        rejectReason = ""
                    },
                ) {
                    Text("Отмена")
                }
            },
            title = { Text("Отклонить заявку?") },
            text = {
                Column {
                    Text(
                        "Заявка №${topup.id} будет отклонена. Кристаллы не будут начислены.",
                        color = ProfileColors.textSecondary,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = rejectReason,
                        onValueChange = { rejectReason = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Причина") },
                    )
                }
            },
            containerColor = ProfileColors.cardBackground,
        )
    }
}

/**
 * The when block picks one body: a spinner if loading with no items, then the error, then the
 * empty text, then the list. Error comes before empty, so a failed load shows Retry and not "not
 * found".
 */
@Composable
private fun OperatorTopupModerationList(
    state: OperatorTopupModerationUiState,
    zone: ZoneId,
    onBack: () -> Unit,
    onFilterSelected: (OperatorTopupModerationFilter) -> Unit,
    onRetry: () -> Unit,
    onOpen: (AuthRepository.AdminOperatorTopup) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ProfileColors.screenBackground)
            .navigationBarsPadding(),
    ) {
        KupolCompactTopBar(
            title = "Заявки на пополнение",
            onBack = onBack,
            actions = {
                IconButton(onClick = onRetry, enabled = !state.isLoading) {
                    Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Обновить")
                }
            },
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.width(12.dp))
            // entries gives every filter in declaration order, one chip each.
            OperatorTopupModerationFilter.entries.forEach { filter ->
                val label =
                    if (filter == OperatorTopupModerationFilter.PENDING && state.pendingCount > 0) {
                        "${filter.label} (${state.pendingCount})"
                    } else {
                        filter.label
                    }
                FilterChip(
                    selected = state.filter == filter,
                    onClick = { onFilterSelected(filter) },
                    label = {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                        )
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        labelColor = ProfileColors.textSecondary,
                        selectedContainerColor = ProfileColors.gradientMid,
                        selectedLabelColor = Color.White,
                    ),
                )
            }
            Spacer(Modifier.width(12.dp))
        }

        when {
            // With items already present, a reload leaves the old list visible and shows no
            // spinner.
            state.isLoading && state.items.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ProfileColors.info)
                }
            }
            state.error != null -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = state.error ?: "",
                        color = ProfileColors.textSecondary,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onRetry) { Text("Повторить") }
                }
            }
            state.items.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Заявки не найдены", color = ProfileColors.textSecondary)
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Rows are keyed by request id, so LazyColumn keeps each row's identity across
                    // reloads. It throws if two items share an id.
                    items(state.items, key = { it.id }) { topup ->
                        AdminOperatorTopupCard(
                            topup = topup,
                            zone = zone,
                            onClick = { onOpen(topup) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows every field of one request. The decision buttons appear only when status is exactly
 * "pending".
 */
@Composable
private fun OperatorTopupModerationDetailScreen(
    topup: AuthRepository.AdminOperatorTopup,
    zone: ZoneId,
    busy: Boolean,
    onBack: () -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // Uses the same claimed-or-created rule as the list card.
    val created = topup.claimedAt?.takeIf { it.isNotBlank() } ?: topup.createdAt

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ProfileColors.screenBackground)
            .navigationBarsPadding(),
    ) {
        KupolCompactTopBar(title = "Заявка №${topup.id}", onBack = onBack)
        // weight(1f) gives the scrolling area the height left over, so the decision row stays
        // pinned below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ProfileCard {
                Column(modifier = Modifier.padding(16.dp)) {
                    ProfileStatusPill(topup.statusLabel, operatorStatusColor(topup.status))
                }
            }
            ProfileCard {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "Клиент",
                        color = ProfileColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        topup.userName,
                        color = ProfileColors.textPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "ID ${topup.userId}",
                        color = ProfileColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    topup.userPhone?.takeIf { it.isNotBlank() }?.let { phone ->
                        Text(
                            phone,
                            color = ProfileColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            ProfileCard {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "Пополнение",
                        color = ProfileColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    DetailLine("Сумма перевода", "${topup.amountRub} ₽")
                    DetailLine("Кристаллы к начислению", topup.crystalsAmount.toString())
                    // Each optional field is shown only when it is non-null and non-blank.
                    topup.operatorBank?.takeIf { it.isNotBlank() }?.let { bank ->
                        DetailLine("Банк получателя", bank)
                    }
                    topup.operatorRequisiteTitle?.takeIf { it.isNotBlank() }?.let { title ->
                        DetailLine("Комплект", title)
                    }
                    topup.operatorPhone?.takeIf { it.isNotBlank() }?.let { phone ->
                        DetailLine("Номер перевода", phone)
                    }
                    topup.operatorRecipientName?.takeIf { it.isNotBlank() }?.let { name ->
                        DetailLine("Имя получателя", name)
                    }
                    DetailLine("Заявлено", formatOperatorTimestamp(created, zone))
                }
            }

            // Pending requests get an explanation card. Other requests show a rejection reason
            // card only if failureReason is non-blank.
            if (topup.status == "pending") {
                ProfileCard {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            "Решение по заявке",
                            color = ProfileColors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            "Подтверждение зачислит кристаллы на счёт пользователя. Отказ не начисляет баланс.",
                            color = ProfileColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            } else {
                topup.failureReason?.takeIf { it.isNotBlank() }?.let { reason ->
                    ProfileCard {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                "Причина отклонения",
                                color = ProfileColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                reason,
                                color = ProfileColors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }

        // Both buttons only set a dialog target in the parent. The actual request starts from the
        // dialog's confirm button.
        if (topup.status == "pending") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Button(
                    onClick = onApprove,
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ProfileColors.gradientMid,
                        contentColor = Color.White,
                    ),
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Подтвердить")
                }
                OutlinedButton(
                    onClick = onReject,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Отклонить")
                }
            }
        }
    }
}

/**
 * The label takes the width left over, and the value sits right-aligned at its natural width.
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = ProfileColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            color = ProfileColors.textPrimary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
