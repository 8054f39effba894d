package com.selnenix.vl

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class FoodCustomerCartActivity : AppCompatActivity() {
    private lateinit var pickupCard: LinearLayout
    private lateinit var deliveryCard: LinearLayout
    private lateinit var pickupCheck: ImageView
    private lateinit var deliveryCheck: ImageView
    private lateinit var scheduleAsapCard: LinearLayout
    private lateinit var schedulePlannedCard: LinearLayout
    private lateinit var scheduleAsapCheck: ImageView
    private lateinit var schedulePlannedCheck: ImageView
    private lateinit var schedulePickerWrap: LinearLayout
    private lateinit var scheduleDateBtn: TextView
    private lateinit var scheduleTimeBtn: TextView
    private lateinit var scheduleHintText: TextView
    private lateinit var scheduleTitleText: TextView
    private lateinit var scheduleValueText: TextView
    private lateinit var paymentOnlineCard: LinearLayout
    private lateinit var paymentCashCourierCard: LinearLayout
    private lateinit var paymentCardCourierCard: LinearLayout
    private lateinit var paymentOnPickupChip: Chip
    private lateinit var paymentOnlineCheck: ImageView
    private lateinit var paymentCashCourierCheck: ImageView
    private lateinit var paymentCardCourierCheck: ImageView
    private lateinit var paymentIconsRow: LinearLayout
    private lateinit var paymentHintText: TextView

    private var products: List<FoodPublicProductDto> = emptyList()
    private val quantities = mutableMapOf<Int, Int>()

    private var storefront: FoodStorefrontDto? = null

    private var selectedFulfillmentMethod: String? = null
    private var isScheduledOrder: Boolean = false
    private var selectedPaymentMethod: String = "online"
    private var isUiBusy: Boolean = false
    private var selectedScheduledDate: LocalDate? = null
    private var selectedScheduledTime: LocalTime? = null
    /**
     * All "now" values use this zone rather than the device zone.
     */
    private var serviceCityZoneId: ZoneId = ZoneId.of("Asia/Vladivostok")
    private val dueAtFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    private val timeOnlyFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val dayTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")

    private fun bindSchedule() {
        // While ASAP is chosen, the planned date and time are recomputed on every bind, so
        // switching to a planned order starts from the current ASAP slot.
        if (!isScheduledOrder) {
            syncPlannedDateTimeFromAsap()
        }
        val isDelivery = selectedFulfillmentMethod == "delivery"

        scheduleTitleText.text =
            getString(
                if (isDelivery) R.string.food_customer_schedule_title_delivery else R.string.food_customer_schedule_title_pickup,
            )

        styleSelectionCard(scheduleAsapCard, scheduleAsapCheck, !isScheduledOrder, enabled = !isUiBusy)
        styleSelectionCard(schedulePlannedCard, schedulePlannedCheck, isScheduledOrder, enabled = !isUiBusy)

        schedulePickerWrap.visibility = if (isScheduledOrder) View.VISIBLE else View.GONE

        val date = selectedScheduledDate
        val time = selectedScheduledTime
        scheduleDateBtn.text = date?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) ?: getString(R.string.food_customer_schedule_pick_date)
        scheduleTimeBtn.text = time?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: getString(R.string.food_customer_schedule_pick_time)

        scheduleValueText.text =
            if (!isScheduledOrder) {
                getString(R.string.food_customer_schedule_value_asap_with_eta, formatAsapEtaLabel())
            } else {
                // A planned order with no date or no time yet shows the empty label instead of a
                // due time.
                if (date == null || time == null) {
                    getString(R.string.food_customer_schedule_value_empty)
                } else {
                    val dt = LocalDateTime.of(date, time)
                    getString(R.string.food_customer_schedule_value_selected, dueAtFormatter.format(dt))
                }
            }

        // The ETA hint is shown only when the minimum ETA is positive. A missing storefront or an
        // ETA of 0 uses the default hint.
        val eta = (storefront?.minEtaMinutes ?: 0).takeIf { it > 0 }
        scheduleHintText.text =
            if (eta != null) {
                getString(R.string.food_customer_schedule_hint_eta, eta)
            } else {
                getString(R.string.food_customer_schedule_hint_default)
            }

        refreshDeliveryZones()
    }

    private fun syncPlannedDateTimeFromAsap() {
        val maxEta = resolveMaxEtaMinutes()
        // Rebuilds the planned slot as now in the service city's zone plus the maximum ETA, cut to
        // whole minutes. For example, 21:50:37 plus 45 minutes gives 22:35.
        val dueAt = LocalDateTime.now(serviceCityZoneId).plusMinutes(maxEta.toLong()).withSecond(0).withNano(0)
        selectedScheduledDate = dueAt.toLocalDate()
        selectedScheduledTime = dueAt.toLocalTime()
    }

    private fun resolveMaxEtaMinutes(): Int {
        val min = storefront?.minEtaMinutes?.coerceAtLeast(0) ?: 0
        val max = storefront?.maxEtaMinutes?.coerceAtLeast(0) ?: 0
        // Negative ETAs count as 0, and the result is never below the minimum. For example, min 30
        // and max 20 gives 30, and a missing storefront gives 0.
        return max.coerceAtLeast(min)
    }

    private fun formatAsapEtaLabel(): String {
        val now = LocalDateTime.now(serviceCityZoneId).withSecond(0).withNano(0)
        val promised = now.plusMinutes(resolveMaxEtaMinutes().toLong())
        // The day is shown only when the promised time falls on another date. For example, 23:40
        // plus 45 minutes crosses midnight and is shown as dd.MM HH:mm.
        return if (promised.toLocalDate() == now.toLocalDate()) {
            timeOnlyFormatter.format(promised)
        } else {
            dayTimeFormatter.format(promised)
        }
    }

    private fun selectFulfillmentMethod(method: String) {
        val normalized = method.trim().lowercase()
        val isDelivery = normalized == "delivery"
        // Returns without changes when there is no storefront or it lacks the method. Any value
        // other than "delivery" is treated as pickup.
        if (isDelivery && storefront?.supportsDelivery != true) return
        if (!isDelivery && storefront?.supportsPickup != true) return

        selectedFulfillmentMethod = if (normalized == "delivery") "delivery" else "pickup"
        styleSelectionCard(pickupCard, pickupCheck, selectedFulfillmentMethod == "pickup", enabled = storefront?.supportsPickup == true && !isUiBusy)
        styleSelectionCard(deliveryCard, deliveryCheck, selectedFulfillmentMethod == "delivery", enabled = storefront?.supportsDelivery == true && !isUiBusy)

        // Обновляем интерактивность селектора зон
        updateZonePickerInteractivity()

        bindSchedule()
        bindPayment()
        bindRecipient()
    }

    private fun selectPaymentMethod(method: String) {
        // Only normalized here; bindPayment replaces the method if it is not allowed.
        selectedPaymentMethod = method.trim().lowercase()
        bindPayment()
    }

    private fun bindPayment() {
        val total = computeTotalAmount()
        // With no storefront limit, 3000 is used. A zero or negative limit becomes 1, so
        // pay-on-pickup stays possible only for totals up to 1.
        val offlineLimit = (storefront?.pickupPaymentOfflineLimit ?: 3000).coerceAtLeast(1)
        val isDelivery = selectedFulfillmentMethod == "delivery"

        paymentIconsRow.visibility = View.VISIBLE
        paymentOnlineCard.visibility = View.VISIBLE
        paymentOnPickupChip.visibility = if (isDelivery) View.GONE else View.VISIBLE
        paymentCashCourierCard.visibility = View.VISIBLE
        paymentCardCourierCard.visibility = View.VISIBLE

        val allowed =
            when {
                isDelivery -> listOf("online", "cash_courier", "card_courier")
                // The limit is inclusive: with a limit of 3000, a total of 3000 allows
                // pay-on-pickup, but 3001 leaves online only.
                total <= offlineLimit -> listOf("online", "pay_on_pickup")
                else -> listOf("online")
            }
        val allowOnline = allowed.contains("online")
        val allowPayOnPickup = allowed.contains("pay_on_pickup")
        val allowCashCourier = allowed.contains("cash_courier")
        val allowCardCourier = allowed.contains("card_courier")

        // A method that is no longer allowed falls back to the first allowed one. Every list
        // starts with "online", so the fallback is always online.
        if (!allowed.contains(selectedPaymentMethod)) {
            selectedPaymentMethod = allowed.firstOrNull() ?: "online"
        }

        paymentOnlineCard.isEnabled = allowOnline
        paymentOnPickupChip.isEnabled = allowPayOnPickup
        paymentCashCourierCard.isEnabled = allowCashCourier
        paymentCardCourierCard.isEnabled = allowCardCourier
        paymentOnPickupChip.isChecked = selectedPaymentMethod == "pay_on_pickup"

        stylePaymentOptionCard(paymentOnlineCard, paymentOnlineCheck, selectedPaymentMethod == "online", allowOnline)
        stylePaymentOptionCard(paymentCashCourierCard, paymentCashCourierCheck, selectedPaymentMethod == "cash_courier", allowCashCourier)
        stylePaymentOptionCard(paymentCardCourierCard, paymentCardCourierCheck, selectedPaymentMethod == "card_courier", allowCardCourier)
        styleChip(paymentOnPickupChip, paymentOnPickupChip.isChecked, allowPayOnPickup)

        paymentHintText.text =
            when {
                isDelivery -> getString(R.string.food_customer_payment_hint_delivery)
                total <= offlineLimit -> getString(R.string.food_customer_payment_hint_pickup_with_limit, offlineLimit)
                else -> getString(R.string.food_customer_payment_hint_pickup_online_only, offlineLimit)
            }
    }

    private fun dropUnavailableItems() {
        // Drops quantities for products no longer listed. An empty product list clears the whole
        // cart.
        val allowedIds = products.map { it.id }.toSet()
        val stale = quantities.keys.filter { it !in allowedIds }
        // Persists only when something was actually removed.
        if (stale.isEmpty()) return
        stale.forEach { quantities.remove(it) }
        persistQuantities()
    }

}
