/*
 * Connects the external-order wizard to the courier API for one fixed user and pickup point. Every
 * call runs on the IO dispatcher and turns some HTTP failures into wizard exceptions, while other
 * failures are rethrown unchanged. The gateway's only state is the user id, the point id and the
 * auth repository given to the constructor. The price and check calls need the address to carry
 * lat and lng, and a null coordinate throws before any request is sent.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExternalOrderGateway(
    private val userId: Int,
    private val pointId: Int,
    private val auth: AuthRepositoryImpl,
) : ExternalWizardGateway {
    override suspend fun priceSchedule(address: ExternalDeliveryAddress, deliveryToDoor: Boolean) = withContext(Dispatchers.IO) {
        // A 404 or 405 means the schedule endpoint is missing. A door-delivery refusal is only
        // mapped when door delivery was asked for.
        try { parseExternalPriceSchedule(CourierMobileApi.fetchPointPriceSchedule(userId, pointId, address.lat!!, address.lng!!, deliveryToDoor)) }
        catch (error: CourierMobileApiHttpException) { if (error.code == 404 || error.code == 405) throw ExternalScheduleApiUnavailable() else if (deliveryToDoor && isDoorDeliveryRefusal(error)) throw ExternalDoorDeliveryUnavailable() else throw error }
    }

    override suspend fun conditions(): ExternalOrderConditions = withContext(Dispatchers.IO) {
        val point = CourierMobileApi.fetchPointById(userId, pointId)
        // The point must have all three flags set, or the wizard is refused.
        if (!point.externalOrderEnabled || !point.isActive || !point.supportsCourierDispatch) throw ExternalPointUnavailable()
        externalOrderConditions(point)
    }

    override suspend fun recipient(): ExternalRecipient = withContext(Dispatchers.IO) {
        auth.refreshProfileWithRetry()
        // If the refresh fails, this throws IllegalStateException, so a cached profile is not
        // used.
        check(auth.lastProfileRefreshSucceeded) { "Profile refresh unavailable" }
        val profile = auth.currentProfile
        // The profile must belong to this gateway's user (compared as Long) and have a verified
        // phone, a non-blank name and a non-blank phone.
        if (profile == null || profile.id != userId.toLong() || !profile.phoneVerified || profile.fullName.isBlank() || profile.phone.isBlank()) {
            throw ExternalProfileRequired()
        }
        ExternalRecipient(profile.fullName, profile.phone)
    }

    override suspend fun check(address: ExternalDeliveryAddress, scheduledFor: String, deliveryToDoor: Boolean) = withContext(Dispatchers.IO) {
        var precheck = try { CourierMobileApi.preflightPoint(userId, pointId, scheduledFor, address.lat!!, address.lng!!, null, deliveryToDoor) }
        catch (error: CourierMobileApiHttpException) { if (deliveryToDoor && isDoorDeliveryRefusal(error)) throw ExternalDoorDeliveryUnavailable() else throw error }
        // A missing array gives an empty list. A choice counts as having an error when "error" is
        // present and not JSON null.
        val choices = precheck.optJSONArray("delivery_zone_choices").let { array ->
            (0 until (array?.length() ?: 0)).map { index ->
                array!!.getJSONObject(index).let { choice ->
                    ExternalZoneChoice(choice.optInt("id"), if (choice.isNull("price_tokens")) null else choice.getInt("price_tokens"), choice.isNull("error").not())
                }
            }
        }
        // The preflight is repeated only when the first one was unavailable and exactly one usable
        // zone was offered. For example, ADDRESS_NOT_SERVED with a single choice of id 7 and price
        // 120 repeats the call with zone 7. Errors from this second call are not mapped.
        unambiguousExternalZone(precheck.optString("code"), choices)?.let { zoneId ->
            if (!precheck.optBoolean("available")) precheck = CourierMobileApi.preflightPoint(
                userId, pointId, scheduledFor, address.lat!!, address.lng!!, zoneId, deliveryToDoor,
            )
        }
        parseExternalCheck(precheck)
    }

    override suspend fun recover(key: String) = withContext(Dispatchers.IO) { CourierMobileApi.recoverRequest(userId, key) }
    override suspend fun create(
        address: ExternalDeliveryAddress,
        scheduledFor: String,
        zoneId: Int,
        price: Int,
        key: String,
        recipient: ExternalRecipient,
        deliveryToDoor: Boolean,
    ) = withContext(Dispatchers.IO) {
        try {
            CourierMobileApi.createRequest(
                userId = userId,
                pointId = pointId,
                deliveryTo = address.text,
                scheduledFor = scheduledFor,
                note = null,
                contactName = recipient.name,
                contactPhone = recipient.phone,
                clientDraftId = null,
                deliveryZoneId = zoneId,
                deliveryLat = address.lat,
                deliveryLng = address.lng,
                clientRequestId = key,
                clientPriceTokens = price,
                deliveryToDoor = deliveryToDoor,
            ).id
        } catch (error: CourierMobileApiHttpException) {
            // This is checked before the 4xx rule. Because any 400 counts as a refusal, a 400 with
            // door delivery becomes ExternalDoorDeliveryUnavailable.
            if (deliveryToDoor && isDoorDeliveryRefusal(error)) throw ExternalDoorDeliveryUnavailable()
            // A 409 becomes ExternalCreateRejected. A 408, a 429 or a 500 is rethrown so the
            // caller can retry or recover by key.
            if (error.code in 400..499 && error.code !in listOf(408, 429)) throw ExternalCreateRejected() else throw error
        }
    }
}
