/*
 * Shows one food order to its seller and lets them edit it, with everything driven by the view
 * model's uiState flow and forwarded back to view model methods. The screen switches between
 * loading, error and content layouts. Content is a scrolling list of cards, plus an overlaid sheet
 * host that gets the same content state. A save bar slides up from the bottom while the content
 * reports unsaved changes. One-off text messages from the view model's messages flow are shown as
 * snackbars. The screen itself keeps only the snackbar host; back, call and chat navigation is
 * left to the caller.
 */
package com.selnenix.vl.food_seller.orderdetail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.food_seller.orderdetail.components.OrderDetailColors
import com.selnenix.vl.food_seller.orderdetail.components.OrderDetailSheetHost
import com.selnenix.vl.food_seller.orderdetail.components.OrderDetailTheme
import com.selnenix.vl.food_seller.orderdetail.components.OrderHero
import com.selnenix.vl.food_seller.orderdetail.components.OrderSaveBar
import com.selnenix.vl.food_seller.orderdetail.components.OrderItemsCard
import com.selnenix.vl.food_seller.orderdetail.components.OrderManageCard
import com.selnenix.vl.food_seller.orderdetail.components.OrderInfoCard
import com.selnenix.vl.food_seller.orderdetail.components.OrderFinanceCard
import com.selnenix.vl.food_seller.orderdetail.components.OrderCustomerCommentCard
import com.selnenix.vl.food_seller.orderdetail.components.OrderHistoryCard
import com.selnenix.vl.food_seller.orderdetail.components.OrderQuickActionsCard
import com.selnenix.vl.ui.KupolTopBar

@Composable
fun FoodSellerOrderDetailScreen(
    vm: FoodSellerOrderDetailViewModel,
    onBack: () -> Unit,
    onCall: (String) -> Unit,
    onChat: (Int) -> Unit,
) {
    // Every new state emitted by the view model recomposes the whole screen, including the bottom
    // bar and the sheet host.
    val uiState by vm.uiState.collectAsState()
    // remember keeps one host across recompositions, so a snackbar that is showing is not lost
    // when uiState changes.
    val snack = remember { SnackbarHostState() }

    // Keyed on Unit, so collection starts once and is cancelled when the screen leaves
    // composition. showSnackbar suspends until the snackbar is dismissed, so messages are shown
    // one at a time in order.
    LaunchedEffect(Unit) {
        vm.messages.collect { snack.showSnackbar(it) }
    }

    OrderDetailTheme {
        // With zero content insets, the padding passed to the body holds only the bar sizes and no
        // system bar insets.
        Scaffold(
            containerColor = OrderDetailColors.screenBackground,
            snackbarHost = { SnackbarHost(snack) },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                val content = uiState as? FoodSellerOrderDetailUiState.Content
                val isDirty = content?.isDirty == true
                AnimatedVisibility(
                    visible = isDirty,
                    enter = slideInVertically { it },
                    exit = slideOutVertically { it },
                ) {
                    // AnimatedVisibility keeps drawing its children during the exit slide. If the
                    // state stops being Content, content is null while the bar slides out, and
                    // this guard skips the save bar then.
                    if (content != null) {
                        // Arguments are positional: the second discards the draft through
                        // resetDraft and the third saves through saveOrder.
                        OrderSaveBar(
                            content,
                            vm::resetDraft,
                            { vm.saveOrder() },
                        )
                    }
                }
            },
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Only the Content branch shows cards; the other two states show the top bar above
                // a full-size placeholder.
                when (val s = uiState) {
                    is FoodSellerOrderDetailUiState.Loading -> Column {
                        // With neither a public code nor an id, DetailTopBar shows the edit title
                        // and no subtitle.
                        DetailTopBar(orderId = null, orgName = null, onBack = onBack)
                        LoadingBox()
                    }
                    is FoodSellerOrderDetailUiState.Error -> Column {
                        DetailTopBar(orderId = null, orgName = null, onBack = onBack)
                        // Retry calls load again; the result comes back through uiState.
                        ErrorState(
                            message = s.message,
                            onRetry = vm::load,
                        )
                    }
                    is FoodSellerOrderDetailUiState.Content -> Column(modifier = Modifier.fillMaxSize()) {
                        // Only publicCode is passed, so orderId stays at its default of null here.
                        DetailTopBar(
                            publicCode = s.publicCode,
                            orgName = s.orgName,
                            onBack = onBack,
                        )
                        // Cards are 8 dp apart, and 20 dp of bottom padding keeps the last card
                        // clear of the screen edge.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = 20.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The call and chat callbacks go straight to the caller's navigation
                            // and never pass through the view model.
                            item {
                                OrderHero(
                                    content = s,
                                    onCall = onCall,
                                    onOpenChat = onChat,
                                )
                            }
                            // The three action buttons map one to one onto the view model's
                            // primary, secondary and tertiary handlers.
                            item {
                                OrderQuickActionsCard(
                                    state = s,
                                    onPrimary = vm::onPrimaryAction,
                                    onSecondary = vm::onSecondaryAction,
                                    onTertiary = vm::onTertiaryAction,
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                )
                            }
                            // Editing items does not change the list here; it asks the view model
                            // to open the ItemsEditor sheet, which is handled by the sheet host
                            // below.
                            item {
                                OrderItemsCard(
                                    state = s,
                                    onEditItems = { vm.openSheet(OrderDetailSheet.ItemsEditor) },
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                )
                            }
                            // Status and ready time are edited in sheets, but the seller comment
                            // is passed to the view model on every change.
                            item {
                                OrderManageCard(
                                    state = s,
                                    onEditStatus = { vm.openSheet(OrderDetailSheet.Status) },
                                    onEditReadyAt = { vm.openSheet(OrderDetailSheet.ReadyAt) },
                                    onSellerCommentChange = vm::onSellerCommentChange,
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                )
                            }
                            item {
                                OrderInfoCard(
                                    state = s,
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                )
                            }
                            item {
                                OrderFinanceCard(
                                    state = s,
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                )
                            }
                            // This card is added only when the customer left a comment, so the
                            // list has one item fewer otherwise.
                            s.customerComment?.let { comment ->
                                item {
                                    OrderCustomerCommentCard(
                                        comment = comment,
                                        modifier = Modifier.padding(horizontal = 16.dp),
                                    )
                                }
                            }
                            item {
                                // Despite the name onToggle, this opens the History sheet rather
                                // than expanding the card in place.
                                OrderHistoryCard(
                                    state = s,
                                    onToggle = { vm.openSheet(OrderDetailSheet.History) },
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                )
                            }
                        }
                    }
                }

                (uiState as? FoodSellerOrderDetailUiState.Content)?.let { content ->
                    OrderDetailSheetHost(
                        content = content,
                        onDismiss = vm::closeSheet,
                        onStatusSelected = vm::onStatusSelected,
                        onStartDeliveryConfirmed = vm::onStartDeliveryConfirmed,
                        onReadyAtPicked = vm::onReadyAtPicked,
                        onReadyAtCleared = vm::onReadyAtCleared,
                        onItemAdded = vm::onItemAdded,
                        onItemQtyChange = vm::onItemQtyChange,
                        onItemRemoved = vm::onItemRemoved,
                        onCancelConfirmed = vm::onCancelConfirmed,
                    )
                }
            }
        }
    }
}

/**
 * Builds the top bar title from whichever order code is known, with the organisation name as an
 * optional subtitle.
 */
@Composable
private fun DetailTopBar(
    publicCode: String? = null,
    orderId: Int? = null,
    orgName: String?,
    onBack: () -> Unit,
) {
    // publicCode wins over orderId; for example, a null publicCode with orderId 42 gives code
    // "42".
    val code = publicCode ?: orderId?.toString()
    // Falls back to the edit title when there is no order code yet
    val title = code?.let { stringResource(R.string.food_seller_order_title, it) }
        ?: stringResource(R.string.food_seller_order_edit_title)
    // takeIf turns a blank organisation name such as "  " into null, so no empty subtitle is
    // shown.
    KupolTopBar(
        title = title,
        subtitle = orgName?.takeIf { it.isNotBlank() },
        onBack = onBack,
    )
}

/**
 * Placeholder shown while the order is loading; it fills the space under the top bar and centres a
 * spinner.
 */
@Composable
private fun LoadingBox() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Uses the theme's info colour, which also colours the retry button in ErrorState.
        CircularProgressIndicator(color = OrderDetailColors.info)
    }
}

/**
 * Shows the error message from the Error state above a button that calls onRetry.
 */
@Composable
private fun ErrorState(message: String, onRetry: () -> Unit) {
    // The 32 dp padding stops long messages from reaching the screen edges while they stay
    // centred.
    Box(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The message is shown as given, so any wording or translation is up to the view
            // model.
            Text(text = message, color = OrderDetailColors.textSecondary, fontSize = 15.sp)
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = OrderDetailColors.info),
            ) { Text(stringResource(R.string.retry)) }
        }
    }
}
