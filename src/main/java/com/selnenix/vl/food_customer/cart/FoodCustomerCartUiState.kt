/*
 * Cart screen state: Loading, Error with a message, or Content holding raw inputs such as
 * storefront, products, cart lines, delivery fields, coupon and quote results, plus flags. Content
 * derives money totals, free-delivery status, allowed payments and order readiness in getters that
 * recompute on every access. Delivery figures come only from a server quote that still matches the
 * current goods amount and door-delivery flag; otherwise they fall back to storefront settings or
 * zero. Changing any input means producing a new Content by copy, after which every derived value
 * follows automatically.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodBundleCartLine
import com.selnenix.vl.FoodCartLine
import com.selnenix.vl.FoodCouponQuoteDto
import com.selnenix.vl.FoodDeliveryQuoteDto
import com.selnenix.vl.FoodPublicProductDto
import com.selnenix.vl.FoodStorefrontDto
import com.selnenix.vl.auth.UserProfile
import java.time.LocalDate
import java.time.LocalTime

/**
 * The fulfillment value stored in Content.fulfillmentMethod; isDelivery compares against the same
 * literal, and any other value is treated as pickup.
 */
internal const val METHOD_DELIVERY = "delivery"

internal const val METHOD_PICKUP = "pickup"

/**
 * The payment codes below match the literals that allowedPayments filters, so a renamed constant
 * must be changed there too.
 */
internal const val PAYMENT_CASH_COURIER = "cash_courier"

internal const val PAYMENT_CARD_COURIER = "card_courier"

internal const val PAYMENT_PAY_ON_PICKUP = "pay_on_pickup"

internal const val PAYMENT_ONLINE = "online"

internal const val PAYMENT_ONLINE_TRANSFER = "online_transfer"

internal const val PAYMENT_WALLET = "wallet"

sealed interface FoodCustomerCartUiState {
    data object Loading : FoodCustomerCartUiState
    data class Error(val message: String) : FoodCustomerCartUiState
    data class Content(
        val storefront: FoodStorefrontDto?,
        val products: List<FoodPublicProductDto>,
        val lines: List<FoodCartLine>,
        val bundleLines: List<FoodBundleCartLine>,
        val comment: String,
        val fulfillmentMethod: String,
        val paymentMethod: String,
        val isScheduled: Boolean,
        val scheduledDate: LocalDate?,
        val scheduledTime: LocalTime?,
        val resolvedDeliveryZoneId: Int? = null,
        val recipientName: String?,
        val recipientPhone: String?,
        val deliveryAddress: String?,
        val deliveryProfile: UserProfile? = null,
        val deliveryLat: Double? = null,
        val deliveryLng: Double? = null,
        val couponInput: String = "",
        val couponCode: String? = null,
        val couponQuote: FoodCouponQuoteDto? = null,
        val deliveryQuote: FoodDeliveryQuoteDto? = null,
        val deliveryQuoteError: String? = null,
        val deliveryUnavailable: Boolean = false,
        val couponLoading: Boolean = false,
        val couponError: String? = null,
        val isPlacingOrder: Boolean = false,
        val isSavingDeliveryDetails: Boolean = false,
        val statusMessage: String? = null,
        val doorDeliveryAvailable: Boolean = false,
        val doorDeliverySurcharge: Int = 0,
        val doorDeliverySelected: Boolean = false,
        /** null — не трогали тумблер; true/false — явный выбор пользователя. */
        val doorDeliveryUserChoice: Boolean? = null,
        /** Адрес, для которого выбран флаг «до двери». */
        val doorDeliveryAddressKey: String? = null,
    ) : FoodCustomerCartUiState {
        // A null storefront makes this flag and the other storefront flags below false.
        val supportsPickup: Boolean get() = storefront?.supportsPickup == true

        val supportsDelivery: Boolean get() = storefront?.supportsDelivery == true

        val ordersEnabled: Boolean get() = storefront?.ordersEnabled == true

        /** Доплата за «до двери»: продавец включил опцию и адрес не из «частного дома». */
        val doorDeliveryOffered: Boolean
            get() = doorDeliveryAvailable && deliveryProfile?.deliveryAddressType != "private_house"

        val sellerPaysDelivery: Boolean get() = storefront?.sellerPaysDelivery == true

        // Fallback chain: a matching quote's mode, then the storefront's mode, then "always_free"
        // when the seller pays delivery, else "zone_price".
        val customerDeliveryPricingMode: String
            get() = matchingDeliveryQuote?.customerDeliveryPricingMode
                ?: storefront?.customerDeliveryPricingMode
                ?: if (sellerPaysDelivery) "always_free" else "zone_price"

        val freeDeliveryFromAmount: Int?
            get() = matchingDeliveryQuote?.freeDeliveryFromAmount
                ?: storefront?.freeDeliveryFromAmount

        val isDelivery: Boolean get() = fulfillmentMethod == "delivery"

        // Rebuilt on every access; with duplicate ids the last product wins.
        val productsById: Map<Int, FoodPublicProductDto> get() = products.associateBy { it.id }

        // Lines with zero quantity are hidden, and a line whose product is absent from products
        // pairs with null.
        val cartItems: List<Pair<FoodCartLine, FoodPublicProductDto?>>
            get() = lines.filter { it.quantity > 0 }.map { it to productsById[it.productId] }

        // Plain lines and bundle lines both count; for example 2 × 150 + 1 × 300 = 600.
        val subtotalAmount: Int get() =
            lines.sumOf { it.unitPrice * it.quantity } +
                bundleLines.sumOf { it.unitPrice * it.quantity }

        val itemCount: Int get() = lines.sumOf { it.quantity } + bundleLines.sumOf { it.quantity }

        // A quote is used only for delivery with no error or unavailability and only if it was
        // computed for the current goods-after-coupon amount and door flag; changing a quantity or
        // toggling the door option makes it stale until a new quote arrives.
        private val matchingDeliveryQuote: FoodDeliveryQuoteDto?
            get() = deliveryQuote?.takeIf {
                isDelivery && !deliveryUnavailable && deliveryQuoteError == null &&
                    it.goodsAmount == goodsAfterCouponAmount &&
                    it.doorDeliverySelected == doorDeliverySelected
            }

        // Pickup never needs a quote, so it always counts as fresh.
        val deliveryQuoteFresh: Boolean get() = !isDelivery || matchingDeliveryQuote != null

        val deliveryBaseAmount: Int get() = matchingDeliveryQuote?.deliveryBaseAmount ?: 0

        val doorDeliverySurchargeAmount: Int
            get() = matchingDeliveryQuote?.doorDeliverySurchargeAmount ?: 0

        // The discount is clamped to 0..subtotal; an 800 discount on a 600 subtotal gives 600, so
        // goods never go negative.
        val couponDiscountAmount: Int
            get() = couponQuote?.discountAmount?.coerceIn(0, subtotalAmount) ?: 0

        val goodsAfterCouponAmount: Int get() = subtotalAmount - couponDiscountAmount

        // The server's answer wins; the local estimate applies only while no matching quote
        // exists.
        val qualifiesForFreeDelivery: Boolean
            get() = matchingDeliveryQuote?.qualifiesForFreeDelivery ?: run {
                if (!isDelivery) return@run false
                when (customerDeliveryPricingMode) {
                    "always_free" -> true
                    "free_from_amount" -> {
                        // With a threshold of 1000, goods of 1200 qualify; a missing threshold
                        // never qualifies.
                        freeDeliveryFromAmount?.let { goodsAfterCouponAmount >= it } ?: false
                    }
                    else -> false
                }
            }

        val remainingForFreeDelivery: Int
            get() = matchingDeliveryQuote?.remainingForFreeDelivery ?: run {
                if (!isDelivery || customerDeliveryPricingMode != "free_from_amount") return@run 0
                // With a threshold of 1000 and goods of 700 this gives 300; goods above the
                // threshold give 0.
                freeDeliveryFromAmount?.let { (it - goodsAfterCouponAmount).coerceAtLeast(0) } ?: 0
            }

        // There is no local fallback, so without a fresh quote delivery counts as 0, and
        // canPlaceOrder stays false for delivery until a quote matches.
        val customerDeliveryAmount: Int
            get() = matchingDeliveryQuote?.customerDeliveryAmount ?: 0

        val totalAmount: Int
            get() = goodsAfterCouponAmount + customerDeliveryAmount

        // All conditions must hold: orders enabled, at least one item, some allowed payment, no
        // order in flight, and for delivery a fresh quote.
        val canPlaceOrder: Boolean
            get() = ordersEnabled && itemCount > 0 && allowedPayments.isNotEmpty() &&
                !isPlacingOrder && (!isDelivery || deliveryQuoteFresh)

        /**
         * Правила оплаты зависят от способа получения:
         * - При получении в заведении оплата на месте доступна только до
         *   [FoodStorefrontDto.pickupPaymentOfflineLimit] (по умолчанию 3000, не меньше 1);
         *   сумма, превышающая порог, оставляет только онлайн-перевод и кошелёк.
         * - При доставке: наличные или карта курьеру, онлайн-перевод, кошелёк.
         * Варианты, кроме оплаты на месте, остаются, только если их предлагает заведение.
         */
        val allowedPayments: List<String>
            get() {
                // Missing limit defaults to 3000; zero or negative limits are raised to 1.
                val offlineLimit =
                    (storefront?.pickupPaymentOfflineLimit ?: 3_000).coerceAtLeast(1)
                val offeredPayments = storefront?.availablePaymentMethods.orEmpty()
                // Delivery candidates do not depend on the order amount.
                val paymentCandidates = if (isDelivery) {
                    listOf(
                        "cash_courier",
                        "card_courier",
                        "online_transfer",
                        "wallet",
                    )
                } else if (goodsAfterCouponAmount <= offlineLimit) {
                    // The limit is inclusive: with a 3000 limit, goods of 3000 still allow paying
                    // on pickup, while 3001 leaves only transfer and wallet.
                    listOf("pay_on_pickup", "online_transfer", "wallet")
                } else {
                    listOf("online_transfer", "wallet")
                }
                // Pay-on-pickup survives regardless of the storefront list; other options need to
                // be offered. With no offered methods delivery yields an empty list, which blocks
                // canPlaceOrder.
                return paymentCandidates.filter { payment ->
                    payment == "pay_on_pickup" || payment in offeredPayments
                }
            }
    }
}
