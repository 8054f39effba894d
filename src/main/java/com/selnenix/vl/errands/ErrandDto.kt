/*
 * Carries one errand for the client: pickup and dropoff points with contacts, purchase and fee
 * amounts in kopecks and tokens, the customer and courier, event and dispute history, and reviews.
 * Timestamps stay as strings. The two derived members recompute from reviews, myReview and
 * linePriorityUntil on every access and store nothing.
 */
package com.selnenix.vl.errands

/**
 * The trailing fields have defaults, so callers may leave them out when constructing the errand.
 */
data class ErrandDto(
    val id: Int,
    val publicCode: String,
    val status: String,
    val timeMode: String,
    val pickupWindowFrom: String?,
    val pickupWindowTo: String?,
    val pickupAddress: String,
    val pickupLat: Double,
    val pickupLng: Double,
    val pickupInstructions: String?,
    val pickupContact: ErrandContactDto,
    val dropoffAddress: String,
    val dropoffLat: Double,
    val dropoffLng: Double,
    val dropoffInstructions: String?,
    val dropoffContact: ErrandContactDto,
    val description: String,
    val category: String,
    val weightKg: Int?,
    val size: String?,
    val trackingActive: Boolean,
    val purchaseBudgetKopecks: Int?,
    val purchasePaidKopecks: Int?,
    val purchaseSettlement: String?,
    val purchasePaymentSentAt: String?,
    val purchasePaymentReceivedAt: String?,
    val courierPayment: ErrandPaymentDetailsDto?,
    val rewardKopecks: Int,
    val feeTokens: Int?,
    val feeStatus: String,
    val cancelReason: String?,
    val acceptanceFeeTokens: Int,
    val customer: ErrandPersonDto?,
    val courier: ErrandPersonDto?,
    val events: List<ErrandEventDto>,
    val disputes: List<ErrandDisputeDto>,
    val createdAt: String?,
    val canReview: Boolean = false,
    val myReview: ErrandReviewDto? = null,
    /** Отзывы по этой заявке. */
    val reviews: List<ErrandReviewDto> = emptyList(),
    val linePriorityUntil: String? = null,
    // Режим оплаты по заявке.
    val feeMode: String? = null,
    val views: ErrandViewsDto? = null,
) {
    /** Первый отзыв, не совпадающий с собственным; null, если такого нет. */
    val incomingReview: ErrandReviewDto?
        get() = reviews.firstOrNull { it.id != myReview?.id }

    /** Сколько секунд ещё действует повышенная позиция; 0 — истекла/не задана. */
    fun linePrioritySecondsLeft(nowMs: Long = System.currentTimeMillis()): Long {
        // A missing deadline gives 0 rather than null, so callers only ever check for a positive
        // value.
        val until = linePriorityUntil ?: return 0
        // When parseIsoMs gives null for the stored string, the result is also 0.
        val ms = parseIsoMs(until) ?: return 0
        // Division truncates toward zero, and the clamp turns any past deadline into 0. For
        // example, 2500 ms ahead gives 2, and 1500 ms behind gives -1, which becomes 0.
        return ((ms - nowMs) / 1000).coerceAtLeast(0)
    }
}
