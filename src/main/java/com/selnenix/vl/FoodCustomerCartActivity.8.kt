package com.selnenix.vl

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class FoodCustomerCartActivity : AppCompatActivity() {
    companion object

    // Способ получения: самовывоз или доставка; адрес/зона редактируются только при delivery.
    private lateinit var pickupCard: LinearLayout
    private lateinit var pickupCheck: ImageView
    private lateinit var deliveryCard: LinearLayout
    private lateinit var deliveryCheck: ImageView

    // Выбор оплаты.
    private lateinit var paymentOnlineCard: LinearLayout
    private lateinit var paymentOnlineCheck: ImageView
    private lateinit var paymentOnPickupChip: com.google.android.material.chip.Chip
    private lateinit var paymentCashCourierCard: LinearLayout
    private lateinit var paymentCashCourierCheck: ImageView
    private lateinit var paymentCardCourierCard: LinearLayout
    private lateinit var paymentCardCourierCheck: ImageView

    // Выбор получателя.
    private lateinit var recipientActionText: TextView

    // Расписание: как можно скорее или к выбранным дате и времени.
    private lateinit var scheduleAsapCard: LinearLayout
    private lateinit var scheduleAsapCheck: ImageView
    private lateinit var schedulePlannedCard: LinearLayout
    private lateinit var schedulePlannedCheck: ImageView
    private lateinit var scheduleDateBtn: TextView
    private lateinit var scheduleTimeBtn: TextView

    // Адрес доставки строкой + иконка редактирования.
    private lateinit var deliveryAddressRow: LinearLayout
    private lateinit var deliveryAddressEditBtn: ImageView

    private lateinit var pickZoneButton: ImageButton
    private lateinit var zoneRow: LinearLayout
    private lateinit var clearBtn: Button
    private lateinit var placeOrderBtn: Button

    private var storefront: FoodStorefrontDto? = null
    private var selectedFulfillmentMethod: String? = null
    private var selectedPaymentMethod: String? = null

    // Часовой пояс города обслуживания, в котором задаётся запланированное время.
    private var serviceCityZoneId: ZoneId = ZoneId.of(BuildConfig.SELNENIX_SERVICE_CITY_ZONE_ID)

    // Выбор расписания.
    private var selectedScheduledDate: java.time.LocalDate? = null
    private var selectedScheduledTime: java.time.LocalTime? = null
    private var isScheduledOrder: Boolean = false
    private var isUiBusy: Boolean = false

    // Прозрачный фон bottom-sheet в меню "Зона доставки".
    private fun applyZonePickerSheetBackground(
        sheetDialog: com.google.android.material.bottomsheet.BottomSheetDialog,
        dialogInterface: DialogInterface,
    ) {
        // If the sheet container view is not found, the background is left unchanged.
        sheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    private sealed class ScheduleValidation {
        data class Success(val scheduledForIso: String?) : ScheduleValidation()
        data class Error(val message: String) : ScheduleValidation()
    }

    // ISO-строка запланированного времени с оффсетом города для запроса по зоне;
    // null, если заказ не запланирован или дата/время не выбраны.
    private fun buildScheduledForIsoForZoneQuote(): String? {
        // Stale date or time picks are ignored while the order is not scheduled.
        if (!isScheduledOrder) return null
        val date = selectedScheduledDate ?: return null
        val time = selectedScheduledTime ?: return null
        // A chosen 18:30 in a zone at UTC+10 is formatted as "...T18:30:00+10:00". A local time
        // that falls in a daylight-saving gap is moved forward by the gap, and one in an overlap
        // takes the earlier offset.
        return LocalDateTime.of(date, time)
            .atZone(serviceCityZoneId)
            .toOffsetDateTime()
            .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    private fun makeHintText(text: String): TextView = TextView(this).apply {
        this.text = text
        background = getDrawable(R.drawable.bg_food_meta_pill)
        setTextColor(0xFF64748B.toInt())
        textSize = 14f
        // The 14 is in dp and converted to pixels, so on a density of 2.0 the padding is 28 px on
        // every side.
        val p = (14 * resources.displayMetrics.density).toInt()
        setPadding(p, p, p, p)
    }

    private fun setBusy(isBusy: Boolean) {
        // This must be set before updateZonePickerInteractivity, which reads isUiBusy rather than
        // the argument.
        isUiBusy = isBusy
        placeOrderBtn.isEnabled = !isBusy
        clearBtn.isEnabled = !isBusy
        // A null storefront or an unsupported method leaves that card disabled even when the UI is
        // idle, but its check mark still shows if it is the current selection.
        styleSelectionCard(pickupCard, pickupCheck, selectedFulfillmentMethod == "pickup", !isBusy && storefront?.supportsPickup == true)
        styleSelectionCard(deliveryCard, deliveryCheck, selectedFulfillmentMethod == "delivery", !isBusy && storefront?.supportsDelivery == true)
        updateZonePickerInteractivity()
        // While busy, each payment option keeps its selection mark but is forced disabled. When
        // not busy, payment state is left entirely to bindPayment rather than re-enabled here.
        if (isBusy) {
            paymentOnlineCard.isEnabled = false
            // The chip is only disabled here and is not restyled.
            paymentOnPickupChip.isEnabled = false
            paymentCashCourierCard.isEnabled = false
            paymentCardCourierCard.isEnabled = false
            stylePaymentOptionCard(paymentOnlineCard, paymentOnlineCheck, selectedPaymentMethod == "online", false)
            stylePaymentOptionCard(paymentCashCourierCard, paymentCashCourierCheck, selectedPaymentMethod == "cash_courier", false)
            stylePaymentOptionCard(paymentCardCourierCard, paymentCardCourierCheck, selectedPaymentMethod == "card_courier", false)
        } else {
            bindPayment()
        }
        styleSelectionCard(scheduleAsapCard, scheduleAsapCheck, !isScheduledOrder, !isBusy)
        styleSelectionCard(schedulePlannedCard, schedulePlannedCheck, isScheduledOrder, !isBusy)
        scheduleDateBtn.isEnabled = !isBusy
        scheduleTimeBtn.isEnabled = !isBusy
        recipientActionText.isEnabled = !isBusy
        deliveryAddressRow.isEnabled = !isBusy
        deliveryAddressEditBtn.isEnabled = !isBusy
    }

    private fun stylePaymentOptionCard(
        card: View,
        check: View,
        active: Boolean,
        enabled: Boolean,
    ) {
        // The disabled background takes precedence over the active one, so an active but disabled
        // option shows only its check mark as the selection cue.
        card.setBackgroundResource(
            when {
                !enabled -> R.drawable.bg_food_payment_option_disabled
                active -> R.drawable.bg_food_payment_option_active
                else -> R.drawable.bg_food_payment_option
            }
        )
        // Unlike styleSelectionCard, this does not change card.isEnabled, so callers must set it
        // themselves.
        card.alpha = if (enabled) 1f else 0.55f
        check.visibility = if (active) View.VISIBLE else View.GONE
    }

    private fun styleSelectionCard(
        card: View,
        check: View,
        active: Boolean,
        enabled: Boolean,
    ) {
        card.setBackgroundResource(
            when {
                !enabled -> R.drawable.bg_food_payment_option_disabled
                active -> R.drawable.bg_food_payment_option_active
                else -> R.drawable.bg_food_payment_option
            }
        )
        // This both styles the card and enables or disables it, so a later isEnabled write on the
        // same card will override it.
        card.isEnabled = enabled
        card.alpha = if (enabled) 1f else 0.55f
        check.visibility = if (active) View.VISIBLE else View.GONE
    }

    // Строка зоны, иконка редактирования адреса и сам адрес активны только для
    // доставки и пока интерфейс не занят
    private fun updateZonePickerInteractivity() {
        // Pickup or no selected method keeps the zone and address controls locked even when the UI
        // is idle.
        val enabled = !isUiBusy && selectedFulfillmentMethod == "delivery"
        zoneRow.isEnabled = enabled
        pickZoneButton.isEnabled = enabled
        deliveryAddressRow.isEnabled = enabled
        deliveryAddressEditBtn.isEnabled = enabled
    }

    // Оформление чипа для активного, обычного и недоступного состояния.
    private fun styleChip(chip: com.google.android.material.chip.Chip, active: Boolean, enabled: Boolean) {
        val density = chip.resources.displayMetrics.density
        // chipStrokeWidth is in pixels, so the stroke stays 1 px at every density.
        chip.chipStrokeWidth = 1f
        chip.minHeight = (36 * density).toInt()
        // A corner size of 18 dp is half the 36 dp minimum height, which rounds the chip into a
        // pill at that height.
        chip.shapeAppearanceModel = chip.shapeAppearanceModel
            .toBuilder()
            .setAllCornerSizes(18f * density)
            .build()
        chip.chipBackgroundColor = android.content.res.ColorStateList.valueOf(
            when {
                !enabled -> 0xFFEEF2F7.toInt()
                active -> 0xFFE8F0FF.toInt()
                else -> 0xFFF8FAFC.toInt()
            }
        )
        chip.chipStrokeColor = android.content.res.ColorStateList.valueOf(
            when {
                !enabled -> 0xFFD9E1EC.toInt()
                active -> 0xFF9DB9FF.toInt()
                else -> 0xFFD7E0EC.toInt()
            }
        )
        chip.setTextColor(
            when {
                !enabled -> 0xFF94A3B8.toInt()
                active -> 0xFF1D4ED8.toInt()
                else -> 0xFF334155.toInt()
            }
        )
    }

    private data class FoodDialogSpec(
        val title: String,
        val message: String,
        val positiveLabel: String,
        val negativeLabel: String? = null,
        val onPositive: (() -> Unit)? = null,
        val onNegative: (() -> Unit)? = null,
    )
}
