/*
 * Renders the seller storefront screen from the view model's state: a shimmer while loading, an
 * error view with retry, or a scrolling list of status, push-health, quick-action, finance-rule
 * and settings cards. The view model drives the screen: its uiState flow picks the branch, its
 * errors flow feeds a snackbar, and its toggle, retry and sheet methods receive user actions.
 * Push-notification health comes from FoodPushHealth rather than the view model, and is polled
 * into local state. The finance bottom bar and the sheet host are drawn only for Content and read
 * the same state value as the list.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.FoodPushHealth
import com.selnenix.vl.FoodSellerFinanceRuleDto
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.storefront.FoodSellerStorefrontUiState
import com.selnenix.vl.food_seller.storefront.FoodSellerStorefrontViewModel
import com.selnenix.vl.food_seller.storefront.StorefrontSheet
import com.selnenix.vl.ui.KupolTopBar

import kotlinx.coroutines.delay

/** Экран витрины FoodSeller. */
@Composable
fun FoodSellerStorefrontScreen(
    vm: FoodSellerStorefrontViewModel,
    orgName: String,
    onBack: () -> Unit,
    onProducts: () -> Unit,
    onOrders: () -> Unit,
    onNews: () -> Unit,
    onQrAds: () -> Unit,
    onCourier: () -> Unit,
    onDeliveries: () -> Unit,
    onFinance: () -> Unit,
    onNotifications: () -> Unit,
    onSettings: () -> Unit,
) {
    // Every new uiState value recomposes the screen, so the when below and both Content casts read
    // one value within a composition.
    val uiState by vm.uiState.collectAsState()
    // remember keeps one host across recompositions, so a snackbar that is showing or queued is
    // not lost when state changes.
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Keyed by vm.userId, so a different user gets a new state holder. Its first snapshot is taken
    // synchronously during composition, so the card has data before the polling effect runs.
    var pushHealth by remember(vm.userId) { mutableStateOf(FoodPushHealth.snapshot(context, vm.userId)) }

    // The Unit key starts this collector once for the screen's lifetime. showSnackbar suspends
    // until the current snackbar is dismissed, so errors show one at a time in arrival order.
    LaunchedEffect(Unit) {
        vm.errors.collect { snackbarHostState.showSnackbar(it) }
    }

    // Refresh the push-health snapshot every 5 seconds
    LaunchedEffect(vm.userId) {
        // The loop never exits by itself. It stops only when the effect is cancelled, because the
        // screen leaves composition or userId changes, and delay then throws cancellation.
        while (true) {
            // The first pass repeats the snapshot taken when the state was created. Later passes
            // pick up changes made outside the app, such as in system settings.
            pushHealth = FoodPushHealth.snapshot(context, vm.userId)
            // The wait is 5,000 ms, so a permission change shows up at most about five seconds
            // later.
            delay(5_000)
        }
    }

    StorefrontTheme {
        // Zero contentWindowInsets means the Scaffold adds no system-bar padding. The padding
        // passed to the Box covers only the slots, here mainly the finance bottom bar.
        Scaffold(
            bottomBar = {
                (uiState as? FoodSellerStorefrontUiState.Content)?.let { StorefrontFinanceBar(dto = it.finance, onClick = onFinance) }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = StorefrontColors.screenBackground,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Binding state lets each branch use its subtype's fields, such as message or
                // storefront, without casting again.
                when (val state = uiState) {
                    is FoodSellerStorefrontUiState.Loading -> {
                        // Loading and Error still draw the top bar, so back navigation is
                        // available before content exists.
                        Column {
                            StorefrontTopBar(onBack = onBack)
                            StorefrontShimmer()
                        }
                    }

                    is FoodSellerStorefrontUiState.Error -> {
                        Column {
                            StorefrontTopBar(onBack = onBack)
                            // Retry is handed to the view model; the screen shows whatever state
                            // it emits next.
                            ErrorState(message = state.message, onRetry = vm::load)
                        }
                    }

                    is FoodSellerStorefrontUiState.Content -> {
                        Column(modifier = Modifier.fillMaxSize()) {
                            StorefrontTopBar(
                                onBack = onBack,
                                title = state.storefront.title.ifBlank { null },
                            )
                            // Each item applies its own 16 dp horizontal padding. The list adds 12
                            // dp at the top, 28 dp at the bottom and 12 dp between items.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(top = 12.dp, bottom = 28.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                item {
                                    StorefrontStatusCard(
                                        isActive = state.storefront.isActive,
                                        isOpen = state.storefront.isOpen,
                                        exists = state.exists,
                                        isSaving = state.isSaving,
                                        nextOpeningText = state.nextOpeningText,
                                        onToggleActive = vm::toggleOpen,
                                        onEditBasics = { vm.openSheet(StorefrontSheet.Basics) },
                                        modifier = Modifier.padding(horizontal = 16.dp),
                                    )
                                }
                                item {
                                    // The card passes its own argument to openSettings together
                                    // with the Activity context captured above.
                                    StorefrontPushHealthCard(
                                        health = pushHealth,
                                        onOpenSettings = { FoodPushHealth.openSettings(context, it) },
                                        modifier = Modifier.padding(horizontal = 16.dp),
                                    )
                                }
                                item {
                                    StorefrontQuickActions(
                                        newsBadgeCount = state.newsUnread,
                                        notificationsBadgeCount = state.notificationsUnread,
                                        onCourier = onCourier,
                                        onDeliveries = onDeliveries,
                                        onProducts = onProducts,
                                        onOrders = onOrders,
                                        onNews = onNews,
                                        onQrAds = onQrAds,
                                        onNotifications = onNotifications,
                                        onSettings = onSettings,
                                        modifier = Modifier.padding(horizontal = 16.dp),
                                    )
                                }
                                item {
                                    // financeRule may be null; the card then shows its not-loaded
                                    // text rather than failing.
                                    StorefrontFinanceRuleCard(
                                        dto = state.financeRule,
                                        modifier = Modifier.padding(horizontal = 16.dp),
                                    )
                                }
                                item {
                                    // openSheet is passed positionally as the first argument, so a
                                    // row tap opens the sheet it names.
                                    StorefrontSettingsList(
                                        vm::openSheet,
                                        modifier = Modifier.padding(horizontal = 16.dp),
                                    )
                                }
                            }
                        }
                    }
                }

                (uiState as? FoodSellerStorefrontUiState.Content)?.let {
                    // Drawn after the content in the same Box, so it layers above the list.
                    // activeSheet decides which sheet, if any, is visible, and a sheet's save goes
                    // to the view model.
                    StorefrontSheetHost(
                        sheet = it.activeSheet,
                        storefront = it.storefront,
                        saving = it.isSaving,
                        onSave = vm::save,
                        onDismiss = vm::closeSheet,
                    )
                }
            }
        }
    }
}

/**
 * Shows the finance rule as a bold label on the left and a one-line, right-aligned summary in the
 * remaining width.
 */
@Composable
private fun StorefrontFinanceRuleCard(dto: FoodSellerFinanceRuleDto?, modifier: Modifier = Modifier) {
    SectionCard(modifier = modifier) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Финансовые правила",
                color = StorefrontColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // A null rule gives fixed placeholder text; no percentage math is done.
            val summary = if (dto == null) {
                "Не загружены"
            } else {
                buildString {
                    // Basis points are divided by 100.0 so the fraction survives. For example, 350
                    // becomes 3.5 and is printed as "3.50" with two decimals.
                    val commissionPct = dto.commissionPercentBps / 100.0
                    val acquiringPct = dto.acquiringPercentBps / 100.0
                    append("КУПОЛ ")
                    // String.format uses the default locale, so under a Russian locale the
                    // separator is a comma, for example "3,50".
                    append("%.2f".format(commissionPct))
                    append("% + ")
                    // Fixed amounts are appended through their own toString with no formatting,
                    // followed by the ruble sign.
                    append(dto.commissionFixedAmount)
                    append(" ₽")
                    append("  ·  ")
                    append("Эквайринг ")
                    // Acquiring uses the same conversion. For example, 200 bps with a fixed amount
                    // of 0 reads "2.00% + 0 ₽" after the middle-dot separator.
                    append("%.2f".format(acquiringPct))
                    append("% + ")
                    append(dto.acquiringFixedAmount)
                    append(" ₽")
                }
            }
            // weight(1f) gives the summary whatever width the label leaves. A summary that is too
            // long is cut with an ellipsis on one line, not wrapped.
            Text(
                text = summary,
                color = StorefrontColors.textSecondary,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 10.dp).weight(1f),
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The main title is always the fixed string resource. The caller's title goes into the subtitle
 * slot, and null shows none.
 */
@Composable
private fun StorefrontTopBar(
    onBack: () -> Unit,
    title: String? = null,
) {
    KupolTopBar(
        title = stringResource(R.string.food_seller_storefront_title),
        subtitle = title,
        onBack = onBack,
    )
}

/**
 * Fills the available space and centers the message and retry button, inset by 32 dp.
 */
@Composable
private fun ErrorState(
    message: String,
    onRetry: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = message,
                color = StorefrontColors.textSecondary,
                fontSize = 15.sp,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = StorefrontColors.info),
            ) {
                // contentDescription is null because the button's text already describes the
                // action.
                Icon(
                    painter = painterResource(R.drawable.outline_refresh_24),
                    contentDescription = null,
                    tint = StorefrontColors.textPrimary,
                )
                // The leading space separates the label from the icon without a Spacer.
                Text(" Повторить", color = StorefrontColors.textPrimary)
            }
        }
    }
}
