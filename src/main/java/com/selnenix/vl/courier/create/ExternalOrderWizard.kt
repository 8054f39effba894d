/*
 * Drives the external-order wizard of one point: delivery check (price schedule for the address),
 * the partner's website, the courier step (pickup time, price check, confirmation) and the call.
 * The state is published through onState after every change and saved as a draft through the
 * store, so an uncertain creation survives the process; the draft's request key goes out with the
 * call, so a repeated call or a recovery finds the same request. The server clock is kept from the
 * last server answer plus the elapsed time since it.
 */
package com.selnenix.vl.courier.create

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CancellationException

/**
 * Construction already reads the draft store and calls onState, so the store and callbacks must be
 * usable before the constructor runs. elapsed is used only as differences in milliseconds, to
 * advance the server clock. Every state change goes through publish, so every caller of onState
 * sees the same sequence that is written to the draft.
 */
class ExternalOrderWizard internal constructor(
    private val userId: Int,
    private val pointId: Int,
    private val prepExtraMinutes: Int,
    initialAddress: ExternalDeliveryAddress,
    private val store: ExternalWizardStorage,
    private val gateway: ExternalWizardGateway,
    private val conditions: ExternalOrderConditions,
    private val elapsed: () -> Long,
    private val onState: (ExternalOrderWizardState) -> Unit,
    private val onOpenPartner: (String) -> Unit,
    private val onOpenRequest: (Int) -> Unit,
) {
    /**
     * The moment this draft began. It is kept across resumptions from the draft and reset only by
     * discard.
     */
    private var createdAt: Long
    /**
     * The key sent with the creation call and used by recover. It is reused across retries and
     * replaced only for a new draft or by discard.
     */
    private var requestKey: String
    /**
     * serverBase and serverBaseElapsed form a pair: the last parsed server time and the elapsed
     * reading when it arrived. While serverBase is null, the server time is unknown.
     */
    private var serverBase: Instant? = null
    private var serverBaseElapsed = 0L

    var state: ExternalOrderWizardState
        private set

    init {
        // A saved draft of this user and point resumes where it stopped; otherwise a new one starts.
        val draft = store.readDraft()?.takeIf { it.userId == userId && it.pointId == pointId }
        createdAt = draft?.createdAt ?: System.currentTimeMillis()
        requestKey = draft?.requestKey ?: store.newKey()
        // Conditions always come from the constructor, even for a resumed draft. Retry is offered
        // only when the saved draft was left mid-creation.
        state = (draft?.state ?: ExternalOrderWizardState(address = initialAddress))
            .copy(conditions = conditions, retryAvailable = draft?.state?.creationUncertain == true)
        publish(state)
    }

    /**
     * The order is: store in memory, notify, then persist. The draft therefore always holds the
     * last published state unless the order is complete.
     */
    private fun publish(next: ExternalOrderWizardState) {
        state = next
        onState(next)
        // A completed order leaves no draft behind.
        if (next.completedRequestId == null) {
            store.writeDraft(ExternalWizardDraft(userId, pointId, createdAt, requestKey, next))
        }
    }

    private fun update(change: ExternalOrderWizardState.() -> ExternalOrderWizardState) = publish(state.change())

    /**
     * Server time is the base plus the elapsed difference. For example, a base of 12:00:00Z synced
     * at elapsed 5000 and read at elapsed 65000 gives 12:01:00Z, as an ISO string from
     * Instant.toString. It is null before the first answer.
     */
    private fun serverNowNow(): String? =
        serverBase?.plusMillis(elapsed() - serverBaseElapsed)?.toString()

    /**
     * When the server time cannot be parsed, the elvis return leaves both the old base and its
     * elapsed reading untouched, so the clock keeps running from the last good answer.
     */
    private fun syncServerClock(serverNow: String) {
        serverBase = runCatching { externalPickupInstant(serverNow) }.getOrNull() ?: return
        serverBaseElapsed = elapsed()
    }

    /** Drops every price and confirmation that depended on the old address, time or door choice. */
    private fun ExternalOrderWizardState.stale() = copy(
        checkIsCurrent = false,
        priceScheduleIsCurrent = false,
        customerConfirmed = false,
        confirmedReadyAt = null,
        confirmedPrice = null,
    )

    fun updateServerClock() {
        // This does nothing before the first server answer. State is published only when the
        // computed string differs.
        val now = serverNowNow() ?: return
        if (now != state.serverNow) update { copy(serverNow = now) }
    }

    /** Loads the price schedule on the delivery step, checks the pickup time on the courier step. */
    suspend fun check() {
        // Calls are ignored while busy, creating or completed. Without a confirmed address only a
        // notice is shown.
        if (state.busy || state.creating || state.completedRequestId != null) return
        if (!state.address.isConfirmed) {
            update { copy(notice = "Подтвердите адрес доставки на карте") }
            return
        }
        // The delivery and restaurant steps both reload the schedule; only the courier step checks
        // the pickup time.
        if (state.step == ExternalOrderStep.COURIER) checkCourier() else loadSchedule()
    }

    suspend fun refreshPickupOptions() {
        // Unlike check, this exits silently on an unconfirmed address and does not look at
        // creating.
        if (state.busy || !state.address.isConfirmed) return
        loadSchedule()
    }

    /**
     * A refresh is needed when there is no schedule or no server clock yet, when the schedule is
     * marked stale, or when the server time has reached validUntil.
     */
    fun pickupOptionsNeedRefresh(): Boolean {
        val schedule = state.priceSchedule ?: return true
        val now = serverNowNow() ?: return true
        return !state.priceScheduleIsCurrent || Instant.parse(now) >= Instant.parse(schedule.validUntil)
    }

    private suspend fun loadSchedule() {
        update { copy(busy = true, notice = null) }
        val outcome = guard {
            // Conditions are fetched before the schedule. The schedule request uses the address
            // and door choice as they are at this moment.
            val fresh = gateway.conditions()
            val schedule = gateway.priceSchedule(state.address, state.deliveryToDoor)
            syncServerClock(schedule.serverNow)
            val sameDay = schedule.forPartnerDay(fresh)
            val usable = sameDay.isUsable(pointId, fresh)
            update {
                copy(
                    conditions = fresh,
                    priceSchedule = sameDay,
                    priceScheduleIsCurrent = usable,
                    serverNow = schedule.serverNow,
                    notice = when {
                        // The same-day reason code is checked first, so it wins over the generic
                        // "not available" notice.
                        sameDay.reason == "NO_SAME_DAY_PICKUP" -> NO_SAME_DAY_PICKUP
                        !usable -> "Доставка по этому адресу сейчас недоступна"
                        else -> null
                    },
                )
            }
            // An automatic time follows the schedule: the preparation time from now, or the first
            // permitted start.
            if (usable && (state.timeSource == ExternalPickupTimeSource.AUTOMATIC || state.scheduledFor == null)) {
                // When neither a quick pickup nor a permitted interval start exists, scheduledFor
                // becomes null and checkCourier will ask for a time.
                val automatic = externalQuickPickup(state, prepExtraMinutes.toLong())
                    ?: sameDay.intervals.map { it.startAt }.firstOrNull { state.permitsPickedTime(it) }
                update { copy(scheduledFor = automatic) }
            }
        }
        // Busy ends on every path. A failure notice from guard replaces any notice set inside; on
        // success the notice set above is kept.
        update { copy(busy = false, notice = outcome ?: notice) }
    }

    private suspend fun checkCourier() {
        val scheduledFor = state.scheduledFor ?: run {
            update { copy(notice = "Выберите время забора") }
            return
        }
        update { copy(busy = true, notice = null) }
        val outcome = guard {
            val result = gateway.check(state.address, scheduledFor, state.deliveryToDoor)
            syncServerClock(result.serverNow)
            // A change counts only against a price the customer confirmed. For example, confirmed
            // 150 and checked 170 keeps 150 as previousPrice, drops the confirmation and reports
            // the change.
            val priceChanged = state.confirmedPrice != null && result.price != state.confirmedPrice
            update {
                copy(
                    check = result,
                    checkIsCurrent = result.available,
                    serverNow = result.serverNow,
                    previousPrice = if (priceChanged) confirmedPrice else previousPrice,
                    customerConfirmed = customerConfirmed && !priceChanged,
                    proposedTime = if (result.available) null else result.earliestPickupAt,
                    walletNeedsTopUp = result.code == "INSUFFICIENT_BALANCE",
                    notice = when {
                        priceChanged -> "Стоимость изменилась: было $confirmedPrice 💎, стало ${result.price} 💎"
                        result.code == "INSUFFICIENT_BALANCE" -> "Недостаточно кристаллов для доставки"
                        !result.available && result.earliestPickupAt != null -> "На это время курьер недоступен"
                        !result.available -> "Доставка на это время недоступна"
                        else -> null
                    },
                )
            }
        }
        // Same as in loadSchedule: busy ends always, and a guard failure notice overrides the one
        // set above.
        update { copy(busy = false, notice = outcome ?: notice) }
    }

    /** Runs [work]; a failure becomes the notice returned, a door refusal turns the door option off. */
    private suspend fun guard(work: suspend () -> Unit): String? = try {
        work()
        null
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the other catches, so a cancelled coroutine ends instead
        // of being shown as a failure notice.
        throw error
    } catch (error: ExternalDoorDeliveryUnavailable) {
        // Door delivery is switched off and prices are dropped, so the next check runs without the
        // door option.
        update { copy(deliveryToDoor = false).stale() }
        "Доставка до квартиры сейчас недоступна"
    } catch (error: ExternalPointUnavailable) {
        "Заказ из этого ресторана сейчас недоступен"
    } catch (error: ExternalScheduleApiUnavailable) {
        "Расчёт доставки временно недоступен"
    } catch (error: IOException) {
        "Нет соединения. Проверим ещё раз, когда сеть появится"
    } catch (error: Exception) {
        // Other failures show their own message when it is not blank, otherwise a generic
        // calculation error.
        error.message?.takeIf { it.isNotBlank() } ?: "Не удалось рассчитать доставку"
    }

    fun continueToRestaurant() {
        if (!state.canContinue) return
        // With courierFirst the restaurant step is skipped. checkIsCurrent is reset so the courier
        // step must check again.
        val next = if (conditions.courierFirst) ExternalOrderStep.COURIER else ExternalOrderStep.RESTAURANT
        update { copy(step = next, notice = null, checkIsCurrent = false) }
    }

    suspend fun openPartner() {
        // The latest conditions in state are preferred, and the constructor's are used only when
        // state holds none. A null from safeExternalOrderUrl turns into a notice instead of a
        // launch.
        val url = safeExternalOrderUrl((state.conditions ?: conditions).partnerUrl)
        if (url == null) {
            update { copy(notice = "Сайт ресторана недоступен") }
            return
        }
        // browserOpened is set before onOpenPartner, so a failed launch has to be undone through
        // browserFailed.
        update { copy(browserOpened = true, notice = null) }
        onOpenPartner(url)
    }

    fun browserFailed() {
        update { copy(browserOpened = false, notice = "Не удалось открыть сайт ресторана") }
    }

    suspend fun confirmRestaurant() {
        // Confirming requires the restaurant step, an opened browser and accepted terms. The
        // following check then runs the courier check, because the step is already COURIER.
        if (state.step != ExternalOrderStep.RESTAURANT || !state.browserOpened || !state.termsAccepted) return
        update { copy(restaurantConfirmed = true, step = ExternalOrderStep.COURIER, checkIsCurrent = false) }
        check()
    }

    fun confirmCustomer(confirmed: Boolean) {
        // customerConfirmed needs a current check, but the time and price are stored on any
        // confirmation. Withdrawing a confirmation keeps the earlier time source.
        update {
            copy(
                customerConfirmed = confirmed && checkIsCurrent,
                confirmedReadyAt = if (confirmed) scheduledFor else null,
                confirmedPrice = if (confirmed) price else null,
                timeSource = if (confirmed) ExternalPickupTimeSource.USER_CONFIRMED else timeSource,
            )
        }
    }

    fun acceptDeliveryTerms(accepted: Boolean) {
        // Inside update, conditions is the state's nullable value, so acceptance is stored as the
        // fingerprint of the conditions the state holds, or null.
        update { copy(acceptedTermsFingerprint = if (accepted) conditions?.fingerprint else null) }
    }

    fun changeDeliveryToDoor(selected: Boolean) {
        // Switching door delivery on needs both availability and a ready door address. Switching
        // it off is always allowed, and any real change drops prices.
        if (selected && !(state.doorDeliveryAvailable && state.doorAddressReady)) return
        if (selected != state.deliveryToDoor) update { copy(deliveryToDoor = selected).stale() }
    }

    fun updateDoorAddress(details: ExternalDoorAddressDetails) {
        update {
            // Incomplete details while door delivery is on switch it off and drop prices. When the
            // door choice is unchanged, only the details are replaced.
            val keepDoor = deliveryToDoor && details.complete
            if (keepDoor == deliveryToDoor) copy(doorAddress = details) else copy(doorAddress = details, deliveryToDoor = false).stale()
        }
    }

    fun changeAddress(address: ExternalDeliveryAddress) {
        // The address is frozen while creating or while a creation is uncertain, so the stored
        // request stays matched to it. An identical address changes nothing.
        if (state.creating || state.creationUncertain || address == state.address) return
        update { copy(address = address, notice = null).stale() }
    }

    fun changeTime(iso: String) {
        if (state.creating || state.creationUncertain) return
        // The time does not affect the schedule, so its current flag is restored after stale().
        // Only the check and the confirmation are dropped.
        update { copy(scheduledFor = iso, timeSource = ExternalPickupTimeSource.USER_SELECTED, proposedTime = null).stale().copy(priceScheduleIsCurrent = priceScheduleIsCurrent) }
    }

    fun acceptProposedTime() {
        // The proposed time goes through changeTime, with the same creation guards.
        val proposed = state.proposedTime ?: return
        changeTime(proposed)
    }

    /** Returns true when the price in use has expired by the server clock. */
    fun tick(): Boolean {
        // Without a server clock nothing can expire, so the answer is false.
        val now = serverNowNow() ?: return false
        val instant = Instant.parse(now)
        val checkExpired = state.checkIsCurrent &&
            runCatching { instant >= Instant.parse(state.check?.expiresAt) }.getOrDefault(true)
        // Schedule expiry only counts on the delivery step.
        val scheduleExpired = state.step == ExternalOrderStep.DELIVERY && state.priceScheduleIsCurrent &&
            runCatching { instant >= Instant.parse(state.priceSchedule?.validUntil) }.getOrDefault(true)
        if (!checkExpired && !scheduleExpired) return false
        update {
            copy(
                serverNow = now,
                checkIsCurrent = checkIsCurrent && !checkExpired,
                priceScheduleIsCurrent = priceScheduleIsCurrent && !scheduleExpired,
                customerConfirmed = customerConfirmed && !checkExpired,
                notice = "Стоимость устарела, пересчитываем",
            )
        }
        return true
    }

    fun invalidateOnResume() {
        // Skipped while creating, so a running call keeps its confirmed state.
        if (!state.creating) update { copy(checkIsCurrent = false, priceScheduleIsCurrent = false, customerConfirmed = false) }
    }

    suspend fun resume() {
        updateServerClock()
        // A completed or running creation needs nothing. An uncertain one is only looked up, never
        // created again; any other state is checked afresh.
        when {
            state.creating || state.completedRequestId != null -> Unit
            state.creationUncertain -> recoverOnly()
            else -> check()
        }
    }

    /** One step back; false on the first step, so the screen itself closes. */
    fun back(): Boolean {
        // While a creation runs or is uncertain, back is consumed without moving, so the screen
        // stays open.
        if (state.creating || state.creationUncertain) return true
        val previous = when (state.step) {
            ExternalOrderStep.DELIVERY -> return false
            ExternalOrderStep.RESTAURANT -> ExternalOrderStep.DELIVERY
            // This mirrors continueToRestaurant: with courierFirst the courier step goes straight
            // back to delivery.
            ExternalOrderStep.COURIER -> if (conditions.courierFirst) ExternalOrderStep.DELIVERY else ExternalOrderStep.RESTAURANT
        }
        update { copy(step = previous, notice = null).stale() }
        return true
    }

    /** Forgets the draft and starts again at the delivery step with the same address. */
    fun discard() {
        // Discard is allowed while a creation is uncertain. The new key then no longer matches a
        // request made under the old one.
        if (state.creating) return
        store.clearDraft()
        createdAt = System.currentTimeMillis()
        requestKey = store.newKey()
        // Only conditions, addresses and the server time carry over; every other field takes its
        // default.
        publish(ExternalOrderWizardState(conditions = state.conditions, address = state.address, doorAddress = state.doorAddress, serverNow = state.serverNow))
    }

    suspend fun callCourier() {
        if (!state.canCall) return
        val scheduledFor = state.scheduledFor ?: return
        val price = state.price ?: return
        // The zone comes from the latest check. Without one, the call stops with an out-of-zone
        // notice.
        val zoneId = state.check?.zoneId ?: run {
            update { copy(notice = "Адрес вне зоны доставки") }
            return
        }
        // Busy is set before the profile lookup, and recipientOrNotice clears it on failure.
        update { copy(busy = true, notice = null) }
        val recipient = recipientOrNotice() ?: return
        create(scheduledFor, zoneId, price, recipient)
    }

    suspend fun retryCreation() {
        if (!state.creationUncertain || state.busy) return
        // Confirmed values are preferred, so a retry repeats the conditions of the lost call. With
        // no zone it returns silently.
        val scheduledFor = state.confirmedReadyAt ?: state.scheduledFor ?: return
        val price = state.confirmedPrice ?: state.price ?: return
        val zoneId = state.check?.zoneId ?: return
        update { copy(busy = true, notice = null) }
        val recipient = recipientOrNotice() ?: return
        create(scheduledFor, zoneId, price, recipient)
    }

    /** The recipient from the profile, or null once the reason it can't be had is shown. */
    private suspend fun recipientOrNotice(): ExternalRecipient? = try {
        gateway.recipient()
    } catch (error: CancellationException) {
        throw error
    } catch (error: ExternalProfileRequired) {
        // profileRequired lets the screen lead to the profile. Busy is cleared because create is
        // never reached.
        update { copy(busy = false, profileRequired = true, notice = "Заполните имя и подтвердите телефон в профиле") }
        null
    } catch (error: Exception) {
        update { copy(busy = false, notice = "Не удалось проверить профиль. Повторите вызов") }
        null
    }

    private suspend fun create(scheduledFor: String, zoneId: Int, price: Int, recipient: ExternalRecipient) {
        // Saved as uncertain before the call: if the answer is lost, the key finds the request later.
        update { copy(profileRequired = false, creating = true, creationUncertain = true, retryAvailable = false) }
        try {
            // The same requestKey goes with every attempt, so recover can find the request later.
            val id = gateway.create(state.address, scheduledFor, zoneId, price, requestKey, recipient, state.deliveryToDoor)
            complete(id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ExternalCreateRejected) {
            // A rejection means no request exists, so the uncertainty is cleared and prices must
            // be checked again.
            update { copy(busy = false, creating = false, creationUncertain = false, notice = "Вызов отклонён. Проверьте время и стоимость").stale() }
        } catch (error: ExternalDoorDeliveryUnavailable) {
            update { copy(busy = false, creating = false, creationUncertain = false, deliveryToDoor = false, notice = "Доставка до квартиры сейчас недоступна").stale() }
        } catch (error: Exception) {
            // creationUncertain stays true here and in the draft, so a later resume calls
            // recoverOnly instead of creating.
            update { copy(busy = false, creating = false, retryAvailable = true, notice = "Не удалось узнать, создан ли вызов. Проверьте результат") }
        }
    }

    /** Asks the server whether the uncertain call was created, without creating one. */
    suspend fun recoverOnly() {
        if (!state.creationUncertain || state.busy) return
        update { copy(busy = true, notice = null) }
        val id = try {
            // recover returns the request id found for the key, or null when none exists.
            gateway.recover(requestKey)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            update { copy(busy = false, retryAvailable = true, notice = "Нет соединения. Проверьте результат позже") }
            return
        }
        if (id != null) {
            complete(id)
        } else {
            // The uncertainty is kept, so only retryCreation or discard can move on from here.
            update { copy(busy = false, retryAvailable = true, notice = "Вызов не найден. Можно повторить его с прежними условиями") }
        }
    }

    private fun complete(id: Int) {
        // The draft is cleared first, and publish skips writing because completedRequestId is set,
        // so no draft returns.
        store.clearDraft()
        publish(state.copy(busy = false, creating = false, creationUncertain = false, retryAvailable = false, completedRequestId = id, notice = null))
        onOpenRequest(id)
    }
}
