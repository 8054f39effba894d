/*
 * Runs order submission as a chain of server checks and stops at the first one that fails. It
 * refetches the point, then fetches the delivery zones with their price previews. It then compares
 * the fresh price with the quoted one and only after that creates the request. Each outcome is
 * written to the UI state by a matching update class launched on Dispatchers.Main.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierPointDetailDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CourierCreateSubmitRequestJob(
    private val point: CourierPointDetailDto,
    private val model: CourierCreateViewModel,
    private val confirmedPriceTokens: Int?,
    private val scheduledFor: String?,
    private val deliveryLat: Double?,
    private val deliveryLng: Double?,
    private val zoneId: Int?,
    private val address: String?,
    private val name: String?,
    private val phone: String?,
    private val comment: String?,
) {
    /**
     * The API calls run synchronously on the calling thread. Every exit, early or final, posts
     * exactly one update to the main dispatcher.
     */
    fun run(scope: CoroutineScope) {
        val pointResult = runCatching { CourierMobileApi.fetchPointById(model.userId, model.pointId) }
        pointResult.exceptionOrNull()?.let { err ->
            scope.launch(Dispatchers.Main) {
                CourierCreatePointErrorUpdate(model, err).run()
            }
            return
        }
        val latestPoint = pointResult.getOrThrow()
        // An unavailable point still proceeds when external ordering is on. That flag is read from
        // the point passed in, not from the refetched one.
        if (!latestPoint.isAvailable && !point.externalOrderEnabled) {
            scope.launch(Dispatchers.Main) {
                CourierCreateUnavailablePointUpdate(model, latestPoint).run()
            }
            return
        }

        val zonesResult = runCatching {
            CourierMobileApi.fetchPointZones(
                model.userId,
                latestPoint.id,
                scheduledFor,
                deliveryLat,
                deliveryLng,
            )
        }
        zonesResult.exceptionOrNull()?.let { err ->
            scope.launch(Dispatchers.Main) {
                CourierCreateQuoteErrorUpdate(model, err).run()
            }
            return
        }
        val zonesData = zonesResult.getOrThrow()
        val zones = zonesData.items
        // With no matching zone, selectedZone is null and the base price applies below.
        val selectedZone = zones.find { it.id == zoneId }
        if (selectedZone?.previewError?.isNotBlank() == true) {
            scope.launch(Dispatchers.Main) {
                CourierCreatePreviewErrorUpdate(model, selectedZone, zones).run()
            }
            return
        }
        val latestPrice = selectedZone?.previewPriceTokens ?: zonesData.basePriceTokens
        val displayedPrice = model.uiState.quotedDeliveryPrice
        // This blocks only when a price was shown, it differs from the fresh one, and the fresh
        // one was not already confirmed. For example, shown 300, fresh 350 and confirmed null
        // stops here, while resubmitting with 350 confirmed passes. With nothing quoted there is
        // no check.
        if (displayedPrice != null && displayedPrice != latestPrice && confirmedPriceTokens != latestPrice) {
            scope.launch(Dispatchers.Main) {
                CourierCreatePriceChangedUpdate(model, zones, latestPrice, displayedPrice).run()
            }
            return
        }

        // The fifth and twelfth arguments are passed explicitly as null.
        val createResult = runCatching {
            // The unnamed arguments rely on their position, so the argument order must match the
            // API's parameter list.
            CourierMobileApi.createRequest(
                model.userId,
                pointId = latestPoint.id,
                deliveryAddress = address,
                scheduledFor = scheduledFor,
                null,
                customerName = name,
                customerPhone = phone,
                customerComment = comment,
                deliveryZoneId = zoneId,
                deliveryLat = deliveryLat,
                deliveryLng = deliveryLng,
                null,
                externalOfferPriceTokens = if (point.externalOrderEnabled) latestPrice else null,
            )
        }
        // Success and failure both go to the result update, which chooses between navigation,
        // rescheduling and an error.
        scope.launch(Dispatchers.Main) {
            CourierCreateRequestResultUpdate(createResult, model).run()
        }
    }
}
