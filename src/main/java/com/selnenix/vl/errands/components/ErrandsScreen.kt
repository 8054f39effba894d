/*
 * Renders the errands feature as a Compose screen driven by one ErrandsUiState flow from
 * ErrandsViewModel. ErrandsRoute collects that state and shows one body: the create wizard, stats,
 * chat, detail or list, chosen by a fixed precedence of flags. The top bar, system back and wizard
 * bottom bar read the same flags, so their titles and close actions follow the visible layer. User
 * actions call view-model methods directly, and these composables keep only scroll and
 * pull-to-refresh state of their own. The card, status chip and label helpers at the end turn
 * server status and event strings and kopeck amounts into display text.
 */
package com.selnenix.vl.errands.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.*
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selnenix.vl.R
import com.selnenix.vl.courier.components.*
import com.selnenix.vl.errands.ErrandDto
import com.selnenix.vl.errands.ErrandEventDto
import com.selnenix.vl.errands.ErrandSettlement
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel
import com.selnenix.vl.ui.KupolHeader
import com.selnenix.vl.ui.KupolTopBar

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Drives both the number of progress segments and the "of 3" in the wizard subtitle. It is
 * independent of state.lastCreateStep, which alone decides when the bottom button publishes.
 */
private const val WIZARD_STEP_COUNT: Int = 3

@Composable
fun ErrandsRoute(vm: ErrandsViewModel, onBack: () -> Unit) {
    // Each new state emission recomposes the whole route, and every child below reads this single
    // snapshot.
    val state by vm.state.collectAsState()
    // Back is intercepted only while some layer above the list is open. On the plain list the back
    // press is not consumed here, and onBack is reached only through the top-bar arrow.
    val hasOverlay = state.showCreate || state.showChat || state.showStats || state.selected != null
    BackHandler(enabled = hasOverlay) {
        // Create is checked first, so back inside the wizard steps backwards through prevStep
        // rather than leaving it. Here chat is checked before stats, while the body below tests
        // stats first.
        when {
            state.showCreate -> vm.prevStep()
            state.showChat -> vm.closeChat()
            state.showStats -> vm.closeStats()
            else -> vm.closeDetail()
        }
    }
    // Everything below is themed by ErrandsTheme, including the Scaffold bars and the FAB.
    ErrandsTheme {
        Scaffold(
            containerColor = ErrandsColors.screenBackground,
            topBar = { ErrandsTopBar(state, vm, onBack) },
            bottomBar = {
                if (state.showCreate && state.createKind != null) WizardBottomBar(state, vm)
            },
            floatingActionButton = {
                val config = state.config
                // Creation is offered only to customers on the list screen where errands are available.
                if (!state.courierMode && state.selected == null && !state.showCreate &&
                    config != null && config.available
                ) {
                    // The button stays hidden while config is still null, so customers cannot open
                    // creation before availability is known.
                    ExtendedFloatingActionButton(
                        onClick = vm::openCreate,
                        icon = { Icon(Icons.Default.Add, contentDescription = null) },
                        text = { Text("Новое поручение") },
                        containerColor = ErrandsColors.accent,
                        contentColor = Color.White
                    )
                }
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding()
            ) {
                // The error banner sits above whichever body is chosen, so it stays visible across
                // list, detail, chat, stats and the wizard.
                state.error?.let {
                    CourierInfoBanner(
                        text = it,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        error = true,
                        icon = Icons.Default.ErrorOutline
                    )
                }
                when {
                    // Precedence is create, stats, chat, detail, then list. If showChat is set but
                    // selected is null, that branch is skipped and the list is shown.
                    state.showCreate -> ErrandCreateWizard(state, vm)
                    state.showStats -> ErrandStatsScreen(
                        state = state
                    )

                    state.showChat && state.selected != null -> ErrandChatScreen(state, vm)
                    state.selected != null -> ErrandDetailScreen(state, vm)
                    else -> ErrandsList(state, vm)
                }
            }
        }
    }
}

@Composable
private fun ErrandsTopBar(state: ErrandsUiState, vm: ErrandsViewModel, onBack: () -> Unit) {
    // The title follows the same precedence as the body. In detail mode it is the errand's public
    // code, or an empty string if that is null.
    val title = when {
        state.showCreate -> "Новое поручение"
        state.showStats -> "Моя статистика"
        state.showChat -> "Чат"
        state.selected != null -> state.selected?.publicCode.orEmpty()
        state.courierMode -> "Поручения курьеру"
        else -> "Поручения"
    }
    val subtitle = when {
        state.showCreate && state.createKind == null -> "С чего начнём"
        // createStep is zero-based. For example, createStep = 1 gives "Шаг 2 из 3 · <title>". A
        // null step title leaves only the separator.
        state.showCreate -> "Шаг ${state.createStep + 1} из $WIZARD_STEP_COUNT · ${state.createStepTitle.orEmpty()}"
        state.showStats -> "Рейтинг, отзывы и заработок"
        // The chat partner is the customer when in courier mode and the courier otherwise. If that
        // party or its name is missing, the public code is used, and orEmpty covers the case where
        // everything is null.
        state.showChat -> state.selected.let {
            val other = if (state.courierMode) it?.customer else it?.courier
            other?.name ?: it?.publicCode
        }.orEmpty()
        // The detail subtitle is the human status label. An unknown status string is shown as it
        // is.
        state.selected != null -> errandStatusLabel(state.selected?.status.orEmpty())
        state.courierMode -> "Заберите поручение и получите оплату"
        else -> "Поручите доставку курьеру"
    }
    // The doubled braces are a when branch whose value is a lambda. The close call runs only when
    // the arrow is tapped, not while composing.
    val onNavigate: () -> Unit = when {
        state.showCreate -> { { vm.prevStep() } }
        state.showStats -> { { vm.closeStats() } }
        state.showChat -> { { vm.closeChat() } }
        state.selected != null -> { { vm.closeDetail() } }
        else -> onBack
    }
    // The progress strip appears only once a kind is chosen. This uses the same condition that
    // shows the wizard bottom bar, so the kind-picking start screen has neither.
    val headerBottom: (@Composable ColumnScope.() -> Unit)? =
        if (state.showCreate && state.createKind != null) ({ WizardProgress(state.createStep) }) else null
    KupolTopBar(
        title = title,
        subtitle = subtitle,
        onBack = onNavigate,
        actions = {
            if (state.courierMode && !state.showCreate && !state.showChat && !state.showStats && state.selected == null) {
                // Statistics are offered only to couriers on the bare list, with no detail, chat,
                // stats or wizard open.
                IconButton(onClick = vm::openStats) {
                    Icon(Icons.Default.BarChart, "Статистика", tint = KupolHeader.onHeader)
                }
            }
            if (!state.showCreate && !state.showChat && !state.showStats) {
                // Refresh appears on the list and on the detail screen. It calls reload, which is
                // separate from the refresh call used by pull-to-refresh.
                IconButton(onClick = { vm.reload() }) {
                    Icon(Icons.Default.Refresh, "Обновить", tint = KupolHeader.onHeader)
                }
                Spacer(Modifier.width(6.dp))
            }
        },
        headerBottom = headerBottom
    )
}

@Composable
private fun WizardProgress(step: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Segments up to and including the current step are fully opaque and later ones are at 28%
        // alpha. For example, step = 1 fills the first two of three.
        repeat(WIZARD_STEP_COUNT) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .background(
                        if (index <= step) KupolHeader.onHeader else KupolHeader.onHeader.copy(alpha = 0.28f),
                        RoundedCornerShape(50)
                    )
            )
        }
    }
}

@Composable
private fun WizardBottomBar(state: ErrandsUiState, vm: ErrandsViewModel) {
    // Publishing happens only when the current step equals lastCreateStep. Every earlier step
    // advances with nextStep.
    val last = state.createStep == state.lastCreateStep
    // A non-null blocker is shown as a hint above the button and disables it. A null blocker means
    // the step may proceed.
    val blocker = vm.stepBlocker(state.createStep)
    // The reward is parsed from the draft's text field. Empty or non-numeric input gives null and
    // drops the suffix, while "350" gives "Опубликовать поручение · 350 ₽".
    val reward = state.draft.rewardRubles.toIntOrNull()
    val label = if (last) {
        val rewardSuffix = if (reward != null) " · $reward ₽" else ""
        "Опубликовать поручение$rewardSuffix"
    } else "Далее"
    Surface(
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            if (blocker != null) {
                Text(
                    text = blocker,
                    style = MaterialTheme.typography.bodySmall,
                    color = ErrandsColors.textHint
                )
                Spacer(Modifier.height(8.dp))
            }
            // While state.submitting is true the button shows its loading look. The same click
            // handler either publishes or advances depending on last.
            CourierPrimaryButton(
                text = label,
                onClick = { if (last) vm.create() else vm.nextStep() },
                enabled = blocker == null,
                loading = state.submitting
            )
        }
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun ErrandsList(state: ErrandsUiState, vm: ErrandsViewModel) {
    val pullState = rememberPullToRefreshState()
    // A user pull sets isRefreshing, which brings this effect into composition and calls refresh
    // once. When isRefreshing clears, the effect leaves composition, so the next pull launches it
    // again.
    if (pullState.isRefreshing) {
        LaunchedEffect(Unit) {
            vm.refresh()
        }
    }
    // Keyed on the view model's refreshing flag, this stops the pull indicator each time that flag
    // changes to false, including on first composition.
    LaunchedEffect(state.refreshing) {
        if (!state.refreshing) pullState.endRefresh()
    }

    // The nested-scroll connection lets pulls from the list or empty state reach the
    // pull-to-refresh state.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(pullState.nestedScrollConnection),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            Spacer(Modifier.height(12.dp))
            // toggleMine flips the filter, so each segment calls it only when it is not already
            // selected. Tapping the active segment does nothing.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = !state.showMine,
                    onClick = { if (state.showMine) vm.toggleMine() },
                    shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                    label = { Text(if (state.courierMode) "Доступные" else "Активные") }
                )
                SegmentedButton(
                    selected = state.showMine,
                    onClick = { if (!state.showMine) vm.toggleMine() },
                    shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                    label = { Text(if (state.courierMode) "Мои" else "Архив") }
                )
            }
            Spacer(Modifier.height(12.dp))

            // Couriers see their balance row. Customers see a banner only when config is loaded
            // and marked unavailable, and it uses the server reason or a default text.
            if (state.courierMode) {
                CourierBalanceRow(state)
                Spacer(Modifier.height(12.dp))
            } else {
                state.config?.takeIf { !it.available }?.let { config ->
                    CourierInfoBanner(
                        text = config.reason ?: "Поручения пока недоступны в вашем городе",
                        modifier = Modifier,
                        error = false,
                        icon = Icons.Default.ErrorOutline
                    )
                    Spacer(Modifier.height(12.dp))
                }
            }

            when {
                // Three skeleton cards show only when loading with nothing cached. A reload with
                // items keeps the current list on screen.
                state.loading && state.items.isEmpty() -> Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    repeat(3) {
                        CourierCardSkeleton()
                    }
                }

                state.items.isEmpty() -> EmptyState(state)
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keying by errand id lets items keep their composition state when the list is
                    // reordered or refreshed.
                    items(state.items, key = { it.id }) { item ->
                        ErrandCard(item, state.courierMode) { vm.open(item.id) }
                    }
                    // The trailing 80dp lets the last card scroll clear of the floating button.
                    item {
                        Spacer(Modifier.height(80.dp))
                    }
                }
            }
        }

        // It is drawn after the column so the indicator overlays the content at the top centre.
        PullToRefreshContainer(
            state = pullState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}

@Composable
private fun CourierBalanceRow(state: ErrandsUiState) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        CourierCrystalChip(
            tokens = state.courierBalanceTokens.toString(),
            crystalIcon = R.drawable.ic_crystal_badge
        )
        // An activeLimit of zero or less hides the "active n of limit" chip entirely.
        if (state.activeLimit > 0) {
            Surface(
                shape = RoundedCornerShape(50),
                color = ErrandsColors.tonalSurface
            ) {
                Text(
                    text = "Активных ${state.activeCount} из ${state.activeLimit}",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = ErrandsColors.textSecondary
                )
            }
        }
        // When the view model gives a reason the courier cannot accept, it is shown inline in
        // warning colour.
        state.courierAcceptBlockReason?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = ErrandsColors.warningText
            )
        }
    }
    // The line hint appears only when line priority is enabled and the courier is not on the line.
    // A positive saving shows the fee comparison, and zero or less shows the generic prompt.
    if (state.courierMode && state.linePriorityEnabled && !state.isOnLine) {
        Spacer(Modifier.height(8.dp))
        val savingTokens = state.lineFeeSavingTokens.takeIf { it > 0 }
        val message = if (savingTokens != null) {
            "На линии комиссия ${state.lineFeeTokens} 💎 вместо ${state.baseFeeTokens} 💎, и новые поручения приходят звонком первыми"
        } else {
            "Откройте смену: на линии новые поручения приходят звонком раньше остальных"
        }
        CourierInfoBanner(
            text = message,
            modifier = Modifier,
            error = false,
            icon = Icons.Default.Bolt
        )
    }
}

@Composable
private fun EmptyState(state: ErrandsUiState) {
    // Vertical scroll makes the empty state a scrollable child, so a pull gesture still reaches
    // the nested-scroll connection and can refresh.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = ErrandsColors.tonalSurface
            ) {
                Icon(
                    Icons.Default.LocationOn,
                    null,
                    modifier = Modifier.padding(18.dp).size(44.dp),
                    tint = ErrandsColors.textHint
                )
            }
            // The headline depends on both courierMode and showMine, giving four texts. The body
            // text below only needs three, because couriers get one message for both tabs.
            Text(
                text = when {
                    state.courierMode && state.showMine -> "Вы пока не брали поручений"
                    state.courierMode -> "Свободных поручений нет"
                    state.showMine -> "В архиве пока пусто"
                    else -> "Активных поручений нет"
                },
                style = MaterialTheme.typography.titleMedium,
                color = ErrandsColors.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = when {
                    state.courierMode -> "Новые появятся здесь, как только их опубликуют"
                    state.showMine -> "Сюда попадут завершённые и отменённые"
                    else -> "Создайте поручение — курьер заберёт и доставит"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = ErrandsColors.textSecondary
            )
        }
    }
}

@Composable
fun ErrandCard(dto: ErrandDto, isOwn: Boolean, onClick: () -> Unit) {
    CourierSectionCard(
        modifier = Modifier.clickable(onClick = onClick),
        padding = 16.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = dto.publicCode,
                color = ErrandsColors.textPrimary,
                fontWeight = FontWeight.Bold
            )
            ErrandStatusChip(dto.status)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "${dto.pickupAddress} → ${dto.dropoffAddress}",
            color = ErrandsColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = dto.description,
            color = ErrandsColors.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // Purchase budget badge: prepaid by the customer or paid by the courier up front.
        dto.purchaseBudgetKopecks?.takeIf { it > 0 }?.let { budget ->
            val prepaid = ErrandSettlement.of(dto.purchaseSettlement).prepaid
            Spacer(Modifier.height(8.dp))
            // Kopecks are turned into whole rubles by integer division, so 150050 shows as 1500 ₽.
            // The prepaid flag from ErrandSettlement picks both the wording and the accent or
            // warning colour.
            Surface(
                shape = RoundedCornerShape(50),
                color = ErrandsColors.tonalSurface
            ) {
                Text(
                    text = if (prepaid) "Покупка · предоплата ${budget / 100} ₽"
                    else "Покупка · до ${budget / 100} ₽ своих",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (prepaid) ErrandsColors.accent else ErrandsColors.warningText,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The reward uses the same truncating division, so an amount under 100 kopecks shows
            // as 0 ₽.
            Text(
                text = "${dto.rewardKopecks / 100} ₽",
                style = MaterialTheme.typography.titleLarge,
                color = ErrandsColors.accent,
                fontWeight = FontWeight.ExtraBold
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A rating is drawn only if the customer and their rating exist. A null average
                // keeps the label but shows it in the hint colour.
                if (isOwn) {
                    // The customer's rating is shown only to a courier. Without an average it is drawn
                    // in the hint colour.
                    dto.customer?.rating?.let { rating ->
                        Text(
                            text = rating.label,
                            style = MaterialTheme.typography.labelLarge,
                            color = if (rating.avg != null) StarActive else ErrandsColors.textHint,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The acceptance fee in tokens appears only on still-published errands in courier
                // view.
                if (isOwn && dto.status == "published") {
                    CourierCrystalChip(
                        tokens = dto.acceptanceFeeTokens.toString(),
                        crystalIcon = R.drawable.ic_crystal_badge
                    )
                }
            }
        }
        // Countdown of the line-only priority window, shown as m:ss.
        if (isOwn && dto.status == "published") {
            // Zero or negative seconds left hide the badge.
            val priorityLeft = dto.linePrioritySecondsLeft()
            if (priorityLeft > 0) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    shape = RoundedCornerShape(50),
                    color = ErrandsColors.tonalSurface
                ) {
                    // For example, 125 seconds gives "2:05", with the seconds padded to two
                    // digits.
                    Text(
                        text = "Только для линии · ещё ${priorityLeft / 60}:${(priorityLeft % 60).toString().padStart(2, '0')}",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = ErrandsColors.accent,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

@Composable
fun ErrandStatusChip(status: String) {
    // Label, text colour and container colour are all looked up from the same raw status string.
    CourierStatusChip(
        label = errandStatusLabel(status),
        textColor = ErrandsColors.statusText(status),
        containerColor = ErrandsColors.statusContainer(status),
    )
}

/**
 * Formats an ISO offset timestamp as day.month hours:minutes in the value's own offset, with no
 * conversion to the device zone. Any parse failure, including a null input, returns the raw
 * string, or an em dash for null.
 */
fun formatErrandStamp(value: String?): String {
    return runCatching {
        OffsetDateTime.parse(value).format(DateTimeFormatter.ofPattern("dd.MM HH:mm"))
    }.getOrElse { value ?: "—" }
}

fun errandEventLabel(event: ErrandEventDto): String {
    // Known event types get fixed texts. Any other type uses its target status's label, and falls
    // back to the raw type if there is none.
    return when (event.type) {
        "published" -> "Опубликовано"
        "accepted" -> "Курьер принял поручение"
        "purchase_payment_sent" -> "Заказчик перевёл деньги на покупку"
        "purchase_payment_received" -> "Курьер подтвердил получение денег"
        "review_created" -> "Оставлена оценка"
        "canceled" -> "Отменено"
        "expired" -> "Истекло"
        "fee_refunded" -> "Комиссия возвращена курьеру"
        "dispute_opened" -> "Открыт спор"
        "reward_increased" -> {
            val old = event.previousKopecks
            val new = event.newKopecks
            // The amounts are shown only when both are present and the new one is higher. For
            // example, 30000 → 45000 kopecks gives "300 → 450 ₽ (+150 ₽)", and anything else gives
            // the plain text.
            if (old != null && new != null && new > old) {
                "Оплата повышена: ${old / 100} → ${new / 100} ₽ (+${(new - old) / 100} ₽)"
            } else {
                "Оплата повышена"
            }
        }

        else -> event.toStatus?.let(::errandStatusLabel) ?: event.type
    }
}

/**
 * The map is rebuilt on each call. The three cancel statuses share one label, and unmapped
 * statuses are returned unchanged.
 */
fun errandStatusLabel(status: String): String = mapOf(
    "published" to "Опубликовано",
    "accepted" to "Принято",
    "to_pickup" to "К отправителю",
    "at_pickup" to "На месте",
    "picked_up" to "Забрано",
    "to_dropoff" to "К получателю",
    "completed" to "Выполнено",
    "canceled_customer" to "Отменено",
    "canceled_courier" to "Отменено",
    "canceled_admin" to "Отменено",
    "expired" to "Истекло"
)[status] ?: status
