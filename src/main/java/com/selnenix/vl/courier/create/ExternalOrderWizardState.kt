/*
 * Holds an immutable snapshot of an external delivery order wizard: terms, address, pickup time,
 * price check, price schedule, confirmations and creation status. Derived properties turn these
 * into gates. canContinue judges the delivery step from the price schedule, and canCall judges the
 * courier step from the check and the confirmed values. Both gates need terms accepted for the
 * current conditions, a confirmed address, and no busy, profile-required or uncertain-creation
 * state.
 */
package com.selnenix.vl.courier.create

data class ExternalOrderWizardState(
    val conditions: ExternalOrderConditions? = null,
    val acceptedTermsFingerprint: String? = null,
    val resumeAfterTerms: ExternalOrderStep? = null,
    val step: ExternalOrderStep = ExternalOrderStep.DELIVERY,
    val address: ExternalDeliveryAddress = ExternalDeliveryAddress(),
    val scheduledFor: String? = null,
    val timeSource: ExternalPickupTimeSource = ExternalPickupTimeSource.AUTOMATIC,
    val serverNow: String? = null,
    val confirmedReadyAt: String? = null,
    val confirmedPrice: Int? = null,
    val check: ExternalDeliveryCheck? = null,
    val checkIsCurrent: Boolean = false,
    val priceSchedule: ExternalPriceSchedule? = null,
    val priceScheduleIsCurrent: Boolean = false,
    val browserOpened: Boolean = false,
    val restaurantConfirmed: Boolean = false,
    val customerConfirmed: Boolean = false,
    val previousPrice: Int? = null,
    val proposedTime: String? = null,
    val profileRequired: Boolean = false,
    val busy: Boolean = false,
    val creating: Boolean = false,
    val creationUncertain: Boolean = false,
    val retryAvailable: Boolean = false,
    val completedRequestId: Int? = null,
    val notice: String? = null,
    val walletNeedsTopUp: Boolean = false,
    val deliveryToDoor: Boolean = false,
    val doorAddress: ExternalDoorAddressDetails? = null,
) {
    val price: Int? get() = check?.price
    val doorDeliveryAvailable: Boolean get() = priceSchedule?.doorDelivery?.available == true
    /**
     * Takes the check's surcharge first, then the schedule's applied surcharge, then 0. For
     * example, with no check and a schedule surcharge of 150, the result is 150.
     */
    val doorDeliverySurcharge: Int get() = check?.doorDeliverySurcharge ?: priceSchedule?.doorDelivery?.appliedSurcharge ?: 0
    val baseDeliveryPrice: Int? get() = check?.basePrice

    /**
     * Acceptance holds only while the stored fingerprint equals the current conditions'
     * fingerprint, so new conditions with a different fingerprint revoke it.
     */
    val termsAccepted: Boolean get() = conditions != null && acceptedTermsFingerprint == conditions.fingerprint

    /**
     * True only for an untouched automatic-time session on the delivery step: no terms resume
     * pending, browser not opened, restaurant not confirmed and creation not uncertain.
     */
    val usesInitialAutomaticTime: Boolean
        get() = timeSource == ExternalPickupTimeSource.AUTOMATIC &&
            step == ExternalOrderStep.DELIVERY &&
            resumeAfterTerms == null &&
            !browserOpened &&
            !restaurantConfirmed &&
            !creationUncertain

    val doorAddressReady: Boolean get() = doorAddress?.complete == true

    val canContinue: Boolean
        get() {
            val schedule = priceSchedule
            return priceScheduleIsCurrent &&
                schedule != null &&
                schedule.available &&
                schedule.walletStatus.canAffordAny == true &&
                schedule.intervals.isNotEmpty() &&
                (!deliveryToDoor || (schedule.doorDelivery?.available == true && doorAddressReady)) &&
                schedule.intervals.any { interval ->
                    val conditions = conditions
                    (conditions != null &&
                        (conditions.permitsPartnerPickup(interval.startAt, serverNow) ||
                            conditions.permitsPartnerPickup(
                                externalPickupInstant(interval.endAt).minusSeconds(60).toString(),
                                serverNow,
                            ))) &&
                        address.isConfirmed &&
                        termsAccepted
                } &&
                !busy &&
                !profileRequired &&
                !creationUncertain
        }

    /**
     * Returns scheduledFor only when the check is current and the conditions permit pickup at that
     * time against serverNow. Otherwise it returns null, which also blocks canCall.
     */
    val displayedPickupAt: String?
        get() {
            val schedule = scheduledFor ?: return null
            val conditions = conditions
            return schedule.takeIf {
                checkIsCurrent &&
                    conditions != null &&
                    conditions.permitsPartnerPickup(it, serverNow)
            }
        }

    /**
     * The confirmed ready time and price must still equal scheduledFor and the current check
     * price, so a recheck that changes either one requires confirming again. A set
     * completedRequestId keeps this false.
     */
    val canCall: Boolean
        get() = step == ExternalOrderStep.COURIER &&
            restaurantConfirmed &&
            customerConfirmed &&
            termsAccepted &&
            confirmedReadyAt == scheduledFor &&
            confirmedPrice == price &&
            checkIsCurrent &&
            check?.available == true &&
            (!deliveryToDoor || (check?.doorDelivery?.available == true && doorAddressReady)) &&
            displayedPickupAt != null &&
            !profileRequired &&
            address.isConfirmed &&
            !busy &&
            !creationUncertain &&
            completedRequestId == null
}
