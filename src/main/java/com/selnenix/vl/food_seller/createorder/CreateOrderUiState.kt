package com.selnenix.vl.food_seller.createorder

import com.selnenix.vl.CourierDeliveryZoneDto
import com.selnenix.vl.FoodSellerProductDto
import java.time.Instant

/** Item row of the order draft. */
data class DraftItem(
    val productId: Int,
    val productName: String,
    val unitPrice: Int,
    val quantity: Int,
    val imageUrl: String?,
)

data class CreateOrderUiState(
    val organizationName: String = "",
    val isContextLoading: Boolean = true,
    val bannerMessage: String? = null,
    /** True when [bannerMessage] should render in error styling. */
    val bannerIsError: Boolean = false,
    /** IANA zone id of the service city. */
    val serviceCityTimezone: String = "Europe/Moscow",
    val products: List<FoodSellerProductDto> = emptyList(),
    val zones: List<CourierDeliveryZoneDto> = emptyList(),
    // Customer
    val phone: String = "",
    val name: String = "",
    val customerState: CustomerState = CustomerState.NONE,
    val fulfillment: FulfillmentMethod = FulfillmentMethod.PICKUP,
    val address: String = "",
    val selectedZoneId: Int? = null,
    // Timing
    val schedule: ScheduleMode = ScheduleMode.ASAP,
    val scheduledInstant: Instant? = null,
    // Items
    val selectedProductId: Int? = null,
    val qtyText: String = "1",
    val draftItems: List<DraftItem> = emptyList(),
    // Payment/Comment
    val payment: PaymentMethod = PaymentMethod.ONLINE,
    val comment: String = "",
    // Action
    val isLookupBusy: Boolean = false,
    val isSubmitBusy: Boolean = false,
    val isQuoteLoading: Boolean = false,
) {
    /**
     * [isQuoteLoading] is not counted, so a pending quote does not lock the form.
     */
    val isBusy: Boolean get() = isLookupBusy || isSubmitBusy

    val isDelivery: Boolean get() = fulfillment == FulfillmentMethod.DELIVERY

    /**
     * Null when no zone is chosen or the chosen id is missing from [zones], which makes
     * [deliveryFee] zero.
     */
    val selectedZone: CourierDeliveryZoneDto?
        get() = zones.firstOrNull { it.id == selectedZoneId }

    /**
     * Delivery fee. Only applies in DELIVERY mode; pickup is always free. Read
     * directly off the selected zone's optional
     * [CourierDeliveryZoneDto.previewPriceTokens], clamped at zero.
     */
    val deliveryFee: Int
        get() = if (isDelivery) selectedZone?.previewPriceTokens?.coerceAtLeast(0) ?: 0 else 0

    /**
     * Example: items 2 × 150 and 1 × 300 give 600, and a 200 zone fee in delivery mode makes
     * [total] 800.
     */
    val subtotal: Int get() = draftItems.sumOf { it.unitPrice * it.quantity }
    /** Grand total = subtotal + delivery fee. Equal to subtotal when pickup. */
    val total: Int get() = subtotal + deliveryFee
    val canAddProduct: Boolean get() = !isBusy && products.isNotEmpty()
    val selectedProduct: FoodSellerProductDto?
        get() = products.firstOrNull { it.id == selectedProductId }

    /**
     * When idle, exactly one of these two holds, so pickup and courier payment never enable
     * together. Both are off while busy.
     */
    val pickupPaymentEnabled: Boolean get() = !isBusy && !isDelivery
    val courierPaymentEnabled: Boolean get() = !isBusy && isDelivery
}
