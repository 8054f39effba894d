/*
 * Models the order detail screen as one of three states: loading, an error with a message, or a
 * content snapshot. Content mixes display-ready strings with raw order DTOs for money, finance and
 * products, along with editing flags and the currently open sheet.
 */
package com.selnenix.vl.food_seller.orderdetail

import com.selnenix.vl.FoodSellerOrderFinanceDto
import com.selnenix.vl.FoodSellerOrderMoneyDto
import com.selnenix.vl.FoodSellerProductDto

/**
 * Because the interface is sealed, a `when` over it can cover Loading, Error and Content
 * exhaustively, and no implementation can be added outside this package and module.
 */
sealed interface FoodSellerOrderDetailUiState {
    data object Loading : FoodSellerOrderDetailUiState
    data class Error(val message: String) : FoodSellerOrderDetailUiState

    /**
     * Nullable fields such as the three quick actions, delivery, money and lastEvent may be
     * absent. statusKey and selectedStatusKey are separate fields, so the order's status and the
     * option chosen from statusOptions can differ.
     */
    data class Content(
        val orderId: Int,
        val publicCode: String,
        val orgName: String,
        val statusKey: String,
        val statusLabel: String,
        val elapsedText: String,
        val customerName: String,
        val customerPhone: String?,
        val courierRequestId: Int?,
        val canChat: Boolean,
        val itemsCount: Int,
        val totalAmount: Int,
        val quickActionsHint: String,
        val primaryAction: QuickAction?,
        val secondaryAction: QuickAction?,
        val tertiaryAction: QuickAction?,
        val infoRows: List<InfoRow>,
        val payment: PaymentInfoUi,
        val delivery: DeliveryInfoUi?,
        val paymentMethod: String?,
        val money: FoodSellerOrderMoneyDto?,
        val finance: FoodSellerOrderFinanceDto?,
        val customerComment: String?,
        val items: List<DraftItemUi>,
        val canEditItems: Boolean,
        val itemsEditHint: String?,
        val lastEvent: EventUi?,
        val events: List<EventUi>,
        val isHistoryExpanded: Boolean,
        val statusOptions: List<StatusOption>,
        val selectedStatusKey: String,
        val readyAtLabel: String?,
        val readyAtPresetMillis: Long?,
        val sellerComment: String,
        val availableProducts: List<FoodSellerProductDto>,
        val isDirty: Boolean,
        val isSaving: Boolean,
        val activeSheet: OrderDetailSheet?,
    ) : FoodSellerOrderDetailUiState
}
