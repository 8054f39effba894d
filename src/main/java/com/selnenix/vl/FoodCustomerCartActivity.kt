/*
 * Runs checkout for one user at one storefront: the user picks pickup or delivery, a delivery
 * zone, a payment method and an immediate or planned time, and the order is created before the
 * payment-waiting screen opens. Quantities and the comment live in FoodCartStore per user and
 * storefront; quantities is their in-memory copy, written back on each change. The storefront
 * fetched in the background sets the offered methods, ETA bounds, working hours and offline
 * payment limit. bindFulfillment cascades into bindSchedule, bindPayment and bindRecipient, and
 * bindSchedule refetches zones. Network calls run on plain threads and post results back with
 * runOnUiThread.
 */
package com.selnenix.vl

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.abs

// Cart screen: wires the click listeners, loads the storefront and products in the background,
// then lays out the fulfillment choices.
class FoodCustomerCartActivity : AppCompatActivity() {

    /**
     * Keys for the launching intent, plus the option codes. The payment and method constants hold
     * the same strings that bindPayment, bindFulfillment and other methods compare as literals, so
     * changing a code here also means changing those literals.
     */
    companion object {
        const val EXTRA_USER_ID = "food_customer_user_id"
        const val EXTRA_STOREFRONT_ID = "food_customer_storefront_id"
        const val EXTRA_STOREFRONT_TITLE = "food_customer_storefront_title"
        /**
         * Number of consecutive dates buildScheduleDates offers, counted from the date of
         * minScheduledDateTime. With 14 that is the earliest allowed date and the 13 days after
         * it.
         */
        private const val DATE_PICKER_DAYS_RANGE = 14
        /**
         * Spacing in minutes of the planned-time slots in buildAvailableTimesForDate, which also
         * rounds the first slot up to a multiple of it.
         */
        private const val TIME_PICKER_MINUTE_STEP = 5
        private const val PAYMENT_ONLINE = "online"
        private const val PAYMENT_PAY_ON_PICKUP = "pay_on_pickup"
        private const val PAYMENT_CASH_COURIER = "cash_courier"
        private const val PAYMENT_CARD_COURIER = "card_courier"
        private const val METHOD_PICKUP = "pickup"
        private const val METHOD_DELIVERY = "delivery"

        /**
         * Creates an order through FoodMobileApi on the calling thread and switches to the UI
         * thread only for the outcome. It reads the user, storefront, method and payment from the
         * activity; a zone id is sent only for delivery, and a blank comment becomes null. On
         * success it clears the stored cart, the in-memory quantities and the comment field, opens
         * FoodCustomerOrderActivity for the new order id and finishes. On failure
         * showPlaceOrderError picks the dialog. setBusy(false) runs in both outcomes.
         */
        private fun submitOrder(
            activity: FoodCustomerCartActivity,
            payloadQuantities: Map<Int, Int>,
            address: String,
            comment: String,
            scheduledAt: String?
        ) {
            // runCatching turns any thrown error, including a network one, into a failed Result,
            // so the outcome is handled on the UI thread instead of escaping the worker.
            val result = runCatching {
                FoodMobileApi.createOrder(
                    userId = activity.userId,
                    storefrontId = activity.storefrontId,
                    lines = payloadQuantities.map { (productId, qty) -> FoodOrderLineInput(productId, qty) },
                    deliveryAddress = address,
                    fulfillmentMethod = activity.selectedFulfillmentMethod,
                    paymentMethod = activity.selectedPaymentMethod,
                    deliveryZoneId = if (activity.selectedFulfillmentMethod == "delivery") activity.selectedDeliveryZoneId else null,
                    comment = comment.takeIf { it.isNotBlank() },
                    scheduledFor = scheduledAt
                )
            }
            activity.runOnUiThread {
                activity.setBusy(false)
                result.onSuccess { created ->
                    FoodCartStore.clearCart(activity, activity.userId, activity.storefrontId)
                    activity.quantities.clear()
                    activity.commentInput.setText("")
                    Toast.makeText(activity, activity.getString(R.string.food_customer_order_created), Toast.LENGTH_SHORT).show()
                    // The user id key string has the same value as EXTRA_USER_ID.
                    activity.startActivity(
                        Intent(activity, FoodCustomerOrderActivity::class.java)
                            .putExtra("food_customer_user_id", activity.userId)
                            .putExtra("food_customer_order_id", created.id)
                    )
                    activity.finish()
                }
                // A retry from the error dialog goes through mapPlaceOrderError's onPositive,
                // which calls placeOrder rather than this method.
                result.onFailure(activity::showPlaceOrderError)
            }
        }
    }

    /**
     * Every view field is assigned in bindViews, which onCreate runs before any binding or
     * listener. Touching one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var itemsContainer: LinearLayout
    private lateinit var pickupCard: LinearLayout
    private lateinit var deliveryCard: LinearLayout
    private lateinit var pickupCheck: ImageView
    private lateinit var deliveryCheck: ImageView
    private lateinit var fulfillmentHintText: TextView
    private lateinit var zoneRow: LinearLayout
    private lateinit var zoneValueText: TextView
    private lateinit var pickZoneButton: ImageButton
    private lateinit var deliveryPriceText: TextView
    private lateinit var deliveryAddressRow: LinearLayout
    private lateinit var deliveryAddressValueText: TextView
    private lateinit var deliveryAddressEditBtn: ImageView
    private lateinit var paymentIconsRow: LinearLayout
    private lateinit var paymentOnlineCard: LinearLayout
    private lateinit var paymentCashCourierCard: LinearLayout
    private lateinit var paymentCardCourierCard: LinearLayout
    private lateinit var paymentOnlineCheck: ImageView
    private lateinit var paymentCashCourierCheck: ImageView
    private lateinit var paymentCardCourierCheck: ImageView
    private lateinit var paymentOnPickupChip: Chip
    private lateinit var paymentHintText: TextView
    private lateinit var scheduleTitleText: TextView
    private lateinit var scheduleAsapCard: LinearLayout
    private lateinit var schedulePlannedCard: LinearLayout
    private lateinit var scheduleAsapCheck: ImageView
    private lateinit var schedulePlannedCheck: ImageView
    private lateinit var schedulePickerWrap: LinearLayout
    private lateinit var scheduleDateBtn: TextView
    private lateinit var scheduleTimeBtn: TextView
    private lateinit var scheduleValueText: TextView
    private lateinit var scheduleHintText: TextView
    private lateinit var recipientCard: LinearLayout
    private lateinit var recipientNameText: TextView
    private lateinit var recipientPhoneText: TextView
    private lateinit var recipientAddressText: TextView
    private lateinit var recipientActionText: TextView
    private lateinit var commentInput: EditText
    private lateinit var totalText: TextView
    private lateinit var placeOrderBtn: Button
    private lateinit var clearBtn: Button

    /**
     * Created on first use with the application context. Callers ask it for the current profile
     * each time, so edits to address, name, phone or time zone appear on the next bind.
     */
    private val authRepository: AuthRepository by lazy { AuthRepositoryImpl(applicationContext) }

    /**
     * 0 stands for no signed-in user. onCreate clamps negative extras to 0, and placeOrder,
     * refreshDeliveryZones and the login button test for values at or below 0.
     */
    private var userId: Int = 0
    /**
     * After clamping, 0 means there is no storefront; loadProductsAndRender then shows an error
     * and loads nothing.
     */
    private var storefrontId: Int = 0
    private var storefrontTitle: String = ""
    /**
     * Stays null until the background fetch succeeds. While it is null, no fulfillment card is
     * shown, ETA values count as 0, isWithinWorkingHours accepts any time and the offline payment
     * limit defaults to 3000.
     */
    private var storefront: FoodStorefrontDto? = null
    /**
     * Written only by setBusy. The styling code reads it so fulfillment and schedule cards stay
     * disabled while a request runs.
     */
    private var isUiBusy: Boolean = false
    /**
     * Every now() call for ETA labels, the minimum lead time and the today/tomorrow labels uses
     * this zone, so planning follows the service city's clock rather than the device's. onResume
     * reads it again.
     */
    private var serviceCityZoneId: ZoneId = ZoneId.of("Europe/Moscow")
    /**
     * Holds only "pickup" or "delivery". bindFulfillment moves it to a method the storefront
     * supports, and selectFulfillmentMethod refuses unsupported ones.
     */
    private var selectedFulfillmentMethod: String = METHOD_PICKUP
    /**
     * Not kept valid by itself: bindPayment replaces it with the first allowed code whenever the
     * fulfillment method or the total rules it out.
     */
    private var selectedPaymentMethod: String = PAYMENT_ONLINE
    /**
     * While this is false, bindSchedule keeps overwriting the planned date and time with now plus
     * the maximum ETA, so switching to planned mode starts from that moment.
     */
    private var isScheduledOrder: Boolean = false
    private var selectedScheduledDate: LocalDate? = null
    private var selectedScheduledTime: LocalTime? = null
    /**
     * dueAtFormatter shows a chosen planned moment. formatAsapEtaLabel uses timeOnlyFormatter for
     * a promise on the same day and dayTimeFormatter when it falls on a later day.
     */
    private val dueAtFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru-RU"))
    private val timeOnlyFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.forLanguageTag("ru-RU"))
    private val dayTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.forLanguageTag("ru-RU"))
    /**
     * refreshDeliveryZones increments this for each request. A response is applied only if the
     * counter has not moved since that request started.
     */
    private var deliveryZonesRequestVersion: Int = 0

    /** One payment of an order: its id, the payment link (if any) and the method it was asked for. */
    private class OrderPaymentOperation(val id: String, val paymentUrl: String?, val requestedMethod: String?)

    /**
     * The payment of the last attempt that failed: placing the order again reuses it, so the
     * same payment is started again rather than a second one.
     */
    @Volatile
    private var orderPaymentRetry: OrderPaymentOperation? = null

    /**
     * Zones from the last successful fetch. They are emptied when pickup is chosen, when the user
     * or pickup point is missing, and when a fetch fails.
     */
    private var availableDeliveryZones: List<CourierDeliveryZoneDto> = emptyList()
    /**
     * Null until zones arrive. refreshDeliveryZones then prefers a universal zone, else the first
     * one, and renderDeliveryZoneSelection writes back whichever zone it displays.
     */
    private var selectedDeliveryZoneId: Int? = null
    /**
     * Products of the storefront. Rows appear only for ids found here, and every price is read
     * from here.
     */
    private var products: List<FoodPublicProductDto> = emptyList()
    /**
     * Maps product id to quantity and is the in-memory copy of FoodCartStore. setQty keeps values
     * in 1..99 and removes an id at 0. Values loaded in onCreate are taken as stored.
     */
    private val quantities = mutableMapOf<Int, Int>()

    /**
     * The steps run in dependency order: intent values and the service zone first, then views,
     * then listeners, then the stored cart and comment. Next comes a first bind with no
     * storefront, and finally the background load, which binds again with real data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_customer_cart)
        WindowInsetsHelper.applyToContentRoot(this, true)

        findViewById<View>(R.id.foodCustomerCartBack).setOnClickListener { finish() }

        // Missing extras read as 0 and negative ones are clamped to 0; later checks treat 0 as
        // absent.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        storefrontId = intent.getIntExtra(EXTRA_STOREFRONT_ID, 0).coerceAtLeast(0)
        storefrontTitle = intent.getStringExtra(EXTRA_STOREFRONT_TITLE).orEmpty()
        // Resolved before any bind, because bindSchedule computes the immediate-order time from
        // this zone.
        serviceCityZoneId = resolveServiceCityZone()

        bindViews()
        bindActions()

        titleText.text = getString(R.string.food_customer_cart_title)
        // Stored quantities are loaded before the products are known. After the load,
        // dropUnavailableItems prunes ids the storefront no longer sells.
        quantities.putAll(FoodCartStore.loadQuantities(this, userId, storefrontId))
        commentInput.setText(FoodCartStore.getComment(this, userId, storefrontId))
        // With a null storefront both fulfillment cards are hidden, the hint is empty and the
        // method falls back to pickup until the real storefront arrives.
        bindFulfillment(null)
        bindSchedule()
        bindRecipient()

        // Without a user, the order button is relabeled and its placeOrder listener from
        // bindActions is replaced by one that sends the user to the profile screen.
        if (userId <= 0) {
            placeOrderBtn.text = getString(R.string.food_customer_login_required)
            placeOrderBtn.setOnClickListener {
                Toast.makeText(this, getString(R.string.food_customer_need_auth), Toast.LENGTH_LONG).show()
                startActivity(Intent(this, ProfileActivity::class.java))
            }
        }

        // Runs last, after every view and listener exists, since its callbacks rebind most of the
        // screen.
        loadProductsAndRender()
    }

    /**
     * The comment is saved here because, unlike quantities, it is not written on each change; the
     * shown code does not persist typing as it happens.
     */
    override fun onPause() {
        super.onPause()
        FoodCartStore.setComment(this, userId, storefrontId, commentInput.text?.toString())
    }

    /**
     * Re-reads the zone and the recipient, since the profile screen opened from here can change
     * them, then refetches delivery zones for the current choices.
     */
    override fun onResume() {
        super.onResume()
        serviceCityZoneId = resolveServiceCityZone()
        bindRecipient()
        refreshDeliveryZones()
    }

    private fun bindViews() {
        titleText = findViewById(R.id.foodCustomerCartTitle)
        statusText = findViewById(R.id.foodCustomerCartStatus)
        itemsContainer = findViewById(R.id.foodCustomerCartItemsContainer)
        pickupCard = findViewById(R.id.foodCustomerCartPickupCard)
        deliveryCard = findViewById(R.id.foodCustomerCartDeliveryCard)
        pickupCheck = findViewById(R.id.foodCustomerCartPickupCheck)
        deliveryCheck = findViewById(R.id.foodCustomerCartDeliveryCheck)
        fulfillmentHintText = findViewById(R.id.foodCustomerCartFulfillmentHint)
        zoneRow = findViewById(R.id.foodCustomerCartZoneRow)
        zoneValueText = findViewById(R.id.foodCustomerCartZoneValue)
        pickZoneButton = findViewById(R.id.foodCustomerCartPickZoneBtn)
        deliveryPriceText = findViewById(R.id.foodCustomerCartDeliveryPrice)
        deliveryAddressRow = findViewById(R.id.foodCustomerCartDeliveryAddressRow)
        deliveryAddressValueText = findViewById(R.id.foodCustomerCartDeliveryAddressValue)
        deliveryAddressEditBtn = findViewById(R.id.foodCustomerCartDeliveryAddressEditBtn)
        paymentIconsRow = findViewById(R.id.foodCustomerCartPaymentIconsRow)
        paymentOnlineCard = findViewById(R.id.foodCustomerCartPaymentOnlineCard)
        paymentCashCourierCard = findViewById(R.id.foodCustomerCartPaymentCashCourierCard)
        paymentCardCourierCard = findViewById(R.id.foodCustomerCartPaymentCardCourierCard)
        paymentOnlineCheck = findViewById(R.id.foodCustomerCartPaymentOnlineCheck)
        paymentCashCourierCheck = findViewById(R.id.foodCustomerCartPaymentCashCourierCheck)
        paymentCardCourierCheck = findViewById(R.id.foodCustomerCartPaymentCardCourierCheck)
        paymentOnPickupChip = findViewById(R.id.foodCustomerCartPaymentOnPickupChip)
        paymentHintText = findViewById(R.id.foodCustomerCartPaymentHint)
        scheduleTitleText = findViewById(R.id.foodCustomerCartScheduleTitle)
        scheduleAsapCard = findViewById(R.id.foodCustomerCartScheduleAsapCard)
        schedulePlannedCard = findViewById(R.id.foodCustomerCartSchedulePlannedCard)
        scheduleAsapCheck = findViewById(R.id.foodCustomerCartScheduleAsapCheck)
        schedulePlannedCheck = findViewById(R.id.foodCustomerCartSchedulePlannedCheck)
        schedulePickerWrap = findViewById(R.id.foodCustomerCartSchedulePickerWrap)
        scheduleDateBtn = findViewById(R.id.foodCustomerCartScheduleDateBtn)
        scheduleTimeBtn = findViewById(R.id.foodCustomerCartScheduleTimeBtn)
        scheduleValueText = findViewById(R.id.foodCustomerCartScheduleValue)
        scheduleHintText = findViewById(R.id.foodCustomerCartScheduleHint)
        recipientCard = findViewById(R.id.foodCustomerCartRecipientCard)
        recipientNameText = findViewById(R.id.foodCustomerCartRecipientName)
        recipientPhoneText = findViewById(R.id.foodCustomerCartRecipientPhone)
        recipientAddressText = findViewById(R.id.foodCustomerCartRecipientAddress)
        recipientActionText = findViewById(R.id.foodCustomerCartRecipientAction)
        commentInput = findViewById(R.id.foodCustomerCartCommentInput)
        totalText = findViewById(R.id.foodCustomerCartTotal)
        placeOrderBtn = findViewById(R.id.foodCustomerCartPlaceOrderBtn)
        clearBtn = findViewById(R.id.foodCustomerCartClearBtn)
    }

    /**
     * Every listener calls a select, bind or dialog method instead of changing views itself, so
     * the bind methods stay the one place that decides what is shown.
     */
    private fun bindActions() {
        clearBtn.setOnClickListener { showClearCartDialog() }

        // Literal codes are passed. selectFulfillmentMethod ignores a method the loaded storefront
        // does not support, so taps before the load do nothing.
        pickupCard.setOnClickListener { selectFulfillmentMethod("pickup") }
        deliveryCard.setOnClickListener { selectFulfillmentMethod("delivery") }
        zoneRow.setOnClickListener { showDeliveryZonePicker() }
        pickZoneButton.setOnClickListener { showDeliveryZonePicker() }
        deliveryAddressRow.setOnClickListener { showEditDeliveryAddressDialog() }
        deliveryAddressEditBtn.setOnClickListener { showEditDeliveryAddressDialog() }

        paymentOnlineCard.setOnClickListener { selectPaymentMethod(PAYMENT_ONLINE) }
        paymentOnPickupChip.setOnClickListener { selectPaymentMethod(PAYMENT_PAY_ON_PICKUP) }
        paymentCashCourierCard.setOnClickListener { selectPaymentMethod(PAYMENT_CASH_COURIER) }
        paymentCardCourierCard.setOnClickListener { selectPaymentMethod(PAYMENT_CARD_COURIER) }

        // Choosing the immediate option discards any planned date and time, because bindSchedule
        // then resets them to now plus the maximum ETA.
        scheduleAsapCard.setOnClickListener {
            isScheduledOrder = false
            bindSchedule()
        }
        schedulePlannedCard.setOnClickListener {
            isScheduledOrder = true
            bindSchedule()
        }
        scheduleDateBtn.setOnClickListener { openDatePicker() }
        scheduleTimeBtn.setOnClickListener { openTimePicker() }
        recipientActionText.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        placeOrderBtn.setOnClickListener { placeOrder() }
    }

    /**
     * Loads the storefront and the products one after the other on a single worker thread, then
     * applies both results on the UI thread. If the storefront load fails, only the error is
     * shown. If only the product load fails, an empty cart is rendered under the error message.
     */
    private fun loadProductsAndRender() {
        // With no valid storefront, nothing is fetched, storefront stays null and the busy state
        // is never set.
        if (storefrontId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_customer_bad_storefront)
            return
        }

        setBusy(true)
        statusText.visibility = View.GONE

        thread {
            // Each call has its own runCatching, so a product failure does not hide a loaded
            // storefront, and the reverse.
            val storefrontResult = runCatching { FoodMobileApi.fetchStorefrontById(storefrontId) }
            val loadResult = runCatching { FoodMobileApi.fetchProducts(storefrontId) }
            runOnUiThread {
                setBusy(false)
                // Without the storefront the cart cannot be laid out, so only the error is shown.
                storefrontResult.exceptionOrNull()?.let { error ->
                    statusText.visibility = View.VISIBLE
                    statusText.text = error.message ?: getString(R.string.food_customer_network_error)
                    return@runOnUiThread
                }

                // Applied before the products so bindFulfillment and bindSchedule use the real
                // options and ETA values. bindPayment runs again after renderCart, via
                // updateTotal, with the real total.
                storefront = storefrontResult.getOrNull()
                bindFulfillment(storefront)
                bindSchedule()

                // Pruning runs before rendering so the stored cart loses ids the storefront no
                // longer lists.
                loadResult.onSuccess { loadedProducts ->
                    products = loadedProducts
                    dropUnavailableItems()
                    renderCart()
                }
                // Products are emptied, so renderCart shows the empty hint, since every row needs
                // a matching product. The stored quantities stay untouched.
                loadResult.exceptionOrNull()?.let {
                    products = emptyList()
                    renderCart()
                    statusText.visibility = View.VISIBLE
                    statusText.text = it.message ?: getString(R.string.food_customer_network_error)
                }
            }
        }
    }

    /**
     * Shows only the cards the storefront supports and settles the chosen method on a supported
     * one. Example: if delivery was chosen but only pickup is offered, the result is pickup. If
     * neither is offered, or the storefront is null, the result is also pickup, with both cards
     * hidden. Leaving delivery clears the zones and the zone choice. Then the schedule, payment
     * and recipient sections are rebound, and bindSchedule in turn refreshes delivery zones.
     */
    private fun bindFulfillment(storefront: FoodStorefrontDto?) {
        val supportsPickup = storefront?.supportsPickup == true
        val supportsDelivery = storefront?.supportsDelivery == true
        pickupCard.visibility = if (supportsPickup) View.VISIBLE else View.GONE
        deliveryCard.visibility = if (supportsDelivery) View.VISIBLE else View.GONE

        // Keep the current choice if the storefront supports it, otherwise fall back to what it offers.
        selectedFulfillmentMethod = when {
            selectedFulfillmentMethod == "delivery" && supportsDelivery -> "delivery"
            selectedFulfillmentMethod == "pickup" && supportsPickup -> "pickup"
            supportsPickup -> "pickup"
            supportsDelivery -> "delivery"
            else -> "pickup"
        }
        // active also requires support, so a hidden card never shows a check. enabled also
        // requires that the screen is not busy.
        styleSelectionCard(pickupCard, pickupCheck, supportsPickup && selectedFulfillmentMethod == "pickup", supportsPickup && !isUiBusy)
        styleSelectionCard(deliveryCard, deliveryCheck, supportsDelivery && selectedFulfillmentMethod == "delivery", supportsDelivery && !isUiBusy)

        fulfillmentHintText.text = when {
            storefront == null -> ""
            supportsPickup && supportsDelivery -> getString(R.string.food_customer_fulfillment_hint_both)
            supportsPickup -> getString(R.string.food_customer_fulfillment_hint_pickup_only)
            supportsDelivery -> getString(R.string.food_customer_fulfillment_hint_delivery_only)
            else -> getString(R.string.food_customer_bad_storefront)
        }

        // Zones only apply to delivery, so pickup drops them and the chosen zone, and placeOrder
        // then sends no zone id.
        if (selectedFulfillmentMethod != "delivery") {
            availableDeliveryZones = emptyList()
            selectedDeliveryZoneId = null
        }

        renderDeliveryZoneSelection()
        updateZonePickerInteractivity()
        bindSchedule()
        bindPayment()
        bindRecipient()
    }

    /**
     * Redraws the schedule section from isScheduledOrder and the chosen date and time. In
     * immediate mode the date and time are first reset to now plus the maximum ETA, so the planned
     * pickers open at the promised moment. The method ends by refreshing delivery zones, whose
     * quote request carries the planned time, so every schedule change also refetches zones when
     * delivery is chosen.
     */
    private fun bindSchedule() {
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
                if (date == null || time == null) {
                    getString(R.string.food_customer_schedule_value_empty)
                } else {
                    val dt = LocalDateTime.of(date, time)
                    getString(R.string.food_customer_schedule_value_selected, dueAtFormatter.format(dt))
                }
            }

        // The hint uses the minimum ETA, while the immediate label uses the maximum. A missing or
        // non-positive minimum gives the default hint.
        val eta = (storefront?.minEtaMinutes ?: 0).takeIf { it > 0 }
        scheduleHintText.text =
            if (eta != null) {
                getString(R.string.food_customer_schedule_hint_eta, eta)
            } else {
                getString(R.string.food_customer_schedule_hint_default)
            }

        refreshDeliveryZones()
    }

    /**
     * Sets the planned date and time to now plus the maximum ETA in the service zone, with seconds
     * dropped. Example: at 22:47:33 with a 30-minute ETA the result is 23:17; with 90 minutes it
     * is 00:17 on the next date.
     */
    private fun syncPlannedDateTimeFromAsap() {
        val maxEta = resolveMaxEtaMinutes()
        val dueAt = LocalDateTime.now(serviceCityZoneId).plusMinutes(maxEta.toLong()).withSecond(0).withNano(0)
        selectedScheduledDate = dueAt.toLocalDate()
        selectedScheduledTime = dueAt.toLocalTime()
    }

    /**
     * Clamps both ETA values to at least 0 and never returns less than the minimum. Example: min
     * 40 and max 25 give 40; no storefront gives 0.
     */
    private fun resolveMaxEtaMinutes(): Int {
        val min = storefront?.minEtaMinutes?.coerceAtLeast(0) ?: 0
        val max = storefront?.maxEtaMinutes?.coerceAtLeast(0) ?: 0
        return max.coerceAtLeast(min)
    }

    /**
     * Builds the promised time shown for an immediate order. Example: at 13:10 with a 45-minute
     * ETA it shows 13:55. At 23:50 with 30 minutes the promise falls on the next date, so day and
     * month are added to 00:20.
     */
    private fun formatAsapEtaLabel(): String {
        val now = LocalDateTime.now(serviceCityZoneId).withSecond(0).withNano(0)
        val promised = now.plusMinutes(resolveMaxEtaMinutes().toLong())
        return if (promised.toLocalDate() == now.toLocalDate()) {
            timeOnlyFormatter.format(promised)
        } else {
            dayTimeFormatter.format(promised)
        }
    }

    /**
     * Handles a tap on a fulfillment card. The input is trimmed and lowercased, and anything other
     * than "delivery" counts as pickup. The tap is ignored if the storefront is not loaded or does
     * not offer the method. Unlike bindFulfillment, this leaves card visibility and the hint
     * alone; zones are refetched through bindSchedule.
     */
    private fun selectFulfillmentMethod(method: String) {
        val normalized = method.trim().lowercase()
        val isDelivery = normalized == "delivery"
        if (isDelivery && storefront?.supportsDelivery != true) return
        if (!isDelivery && storefront?.supportsPickup != true) return

        selectedFulfillmentMethod = if (normalized == "delivery") "delivery" else "pickup"
        if (selectedFulfillmentMethod != "delivery") {
            availableDeliveryZones = emptyList()
            selectedDeliveryZoneId = null
        }
        styleSelectionCard(pickupCard, pickupCheck, selectedFulfillmentMethod == "pickup", enabled = storefront?.supportsPickup == true && !isUiBusy)
        styleSelectionCard(deliveryCard, deliveryCheck, selectedFulfillmentMethod == "delivery", enabled = storefront?.supportsDelivery == true && !isUiBusy)

        // Обновляем интерактивность селектора зон
        updateZonePickerInteractivity()

        bindSchedule()
        bindPayment()
        bindRecipient()
    }

    /**
     * Stores the tapped code. bindPayment may replace it at once if the method is not allowed for
     * the current fulfillment method and total.
     */
    private fun selectPaymentMethod(method: String) {
        selectedPaymentMethod = method.trim().lowercase()
        bindPayment()
    }

    /**
     * Decides which payment methods are allowed and styles them. Delivery allows online, cash to
     * courier and card to courier. Pickup allows online and pay on pickup while the total is at
     * most the offline limit, otherwise online only. Example: with limit 3000, pickup and a total
     * of 3200, only online is allowed, so a pay-on-pickup choice falls back to online. The limit
     * comes from the storefront, is 3000 without one, and is at least 1.
     */
    private fun bindPayment() {
        val total = computeTotalAmount()
        val offlineLimit = (storefront?.pickupPaymentOfflineLimit ?: 3000).coerceAtLeast(1)
        val isDelivery = selectedFulfillmentMethod == "delivery"

        // Every option stays visible except the pay-on-pickup chip during delivery. Availability
        // is shown through enabled state and styling, so the courier cards appear disabled during
        // pickup.
        paymentIconsRow.visibility = View.VISIBLE
        paymentOnlineCard.visibility = View.VISIBLE
        paymentOnPickupChip.visibility = if (isDelivery) View.GONE else View.VISIBLE
        paymentCashCourierCard.visibility = View.VISIBLE
        paymentCardCourierCard.visibility = View.VISIBLE

        val allowed =
            when {
                isDelivery -> listOf("online", "cash_courier", "card_courier")
                total <= offlineLimit -> listOf("online", "pay_on_pickup")
                else -> listOf("online")
            }
        val allowOnline = allowed.contains("online")
        val allowPayOnPickup = allowed.contains("pay_on_pickup")
        val allowCashCourier = allowed.contains("cash_courier")
        val allowCardCourier = allowed.contains("card_courier")

        // Each allowed list starts with "online", so an unsupported selection falls back to
        // online.
        if (!allowed.contains(selectedPaymentMethod)) {
            selectedPaymentMethod = allowed.firstOrNull() ?: "online"
        }

        paymentOnlineCard.isEnabled = allowOnline
        paymentOnPickupChip.isEnabled = allowPayOnPickup
        paymentCashCourierCard.isEnabled = allowCashCourier
        paymentCardCourierCard.isEnabled = allowCardCourier
        // The chip's checked state is set to match the selection before styleChip reads it.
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

    /**
     * Removes quantities whose product id is not in the loaded list, and persists only if
     * something was removed. A successful load with no products therefore empties the cart.
     */
    private fun dropUnavailableItems() {
        val allowedIds = products.map { it.id }.toSet()
        val stale = quantities.keys.filter { it !in allowedIds }
        if (stale.isEmpty()) return
        stale.forEach { quantities.remove(it) }
        persistQuantities()
    }

    /**
     * Rebuilds the line list from scratch. Rows come from positive quantities whose product was
     * loaded, ordered by product id; other ids get no row. With no rows, an empty-state hint is
     * shown. Both paths end in updateTotal, which also rebinds payment.
     */
    private fun renderCart() {
        itemsContainer.removeAllViews()
        val productsById = products.associateBy { it.id }
        val rows = quantities
            .filter { it.value > 0 }
            .entries
            .sortedBy { it.key }
            .mapNotNull { (productId, qty) ->
                productsById[productId]?.let { dto -> Pair(dto, qty) }
            }

        if (rows.isEmpty()) {
            itemsContainer.addView(
                makeHintText(getString(R.string.food_customer_cart_empty))
            )
            updateTotal()
            return
        }

        rows.forEach { (dto, qty) ->
            val row = layoutInflater.inflate(R.layout.item_food_customer_cart_line, itemsContainer, false)
            val image = row.findViewById<ImageView>(R.id.foodCustomerCartLineImage)
            val title = row.findViewById<TextView>(R.id.foodCustomerCartLineTitle)
            val meta = row.findViewById<TextView>(R.id.foodCustomerCartLineMeta)
            val total = row.findViewById<TextView>(R.id.foodCustomerCartLineTotal)
            val minus = row.findViewById<TextView>(R.id.foodCustomerCartLineMinus)
            val plus = row.findViewById<TextView>(R.id.foodCustomerCartLinePlus)
            val qtyText = row.findViewById<TextView>(R.id.foodCustomerCartLineQty)
            val remove = row.findViewById<TextView>(R.id.foodCustomerCartLineRemove)

            title.text = dto.name
            // A blank description, or one that reads "null" in any letter case, counts as missing,
            // and the unit price is shown instead.
            val description = dto.description
                ?.trim()
                ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            meta.text = description ?: getString(R.string.food_customer_cart_line_price, dto.price)
            // The line total is unit price times quantity; for example, 250 and 3 give 750.
            total.text = getString(R.string.food_customer_cart_line_total, dto.price * qty)
            qtyText.text = qty.toString()

            // The image path goes through NewsApi.resolveMediaUrl when present. The same drawable
            // serves as the placeholder and the error image.
            Glide.with(this)
                .load(dto.imageUrl?.let(NewsApi::resolveMediaUrl))
                .placeholder(R.drawable.ic_tile_food)
                .error(R.drawable.ic_tile_food)
                .centerCrop()
                .into(image)

            // qty is captured at render time. Each click re-renders the list, so the next click
            // sees the new value. setQty clamps, so minus at 1 removes the line and plus stops at
            // 99.
            minus.setOnClickListener { setQty(dto.id, qty - 1) }
            plus.setOnClickListener { setQty(dto.id, qty + 1) }
            remove.setOnClickListener { showRemoveItemDialog(dto.id) }

            itemsContainer.addView(row)
        }

        updateTotal()
    }

    /**
     * Fills the recipient card from the current profile. A missing name or phone shows a
     * placeholder string. Pickup shows the pickup hint; delivery shows the address row instead.
     * The card is slightly dimmed when the name or phone is missing, or when the address is
     * missing for delivery.
     */
    private fun bindRecipient() {
        val profile = authRepository.getCurrentProfile()
        val fullName = profile?.fullName?.trim().orEmpty()
        val phone = profile?.phone?.trim().orEmpty()
        val deliveryAddress = profile?.deliveryAddress?.trim().orEmpty()

        val nameMissing = fullName.isBlank()
        val phoneMissing = phone.isBlank()
        val isDelivery = selectedFulfillmentMethod == "delivery"
        val deliveryAddressMissing = deliveryAddress.isBlank()

        recipientNameText.text = if (nameMissing) {
            getString(R.string.food_customer_recipient_name_missing)
        } else {
            fullName
        }
        recipientPhoneText.text = if (phoneMissing) {
            getString(R.string.food_customer_recipient_phone_missing)
        } else {
            phone
        }
        recipientAddressText.visibility = if (isDelivery) View.GONE else View.VISIBLE
        recipientAddressText.text = getString(R.string.food_customer_recipient_pickup_hint)
        deliveryAddressRow.visibility = if (isDelivery) View.VISIBLE else View.GONE
        deliveryAddressValueText.text = if (deliveryAddressMissing) {
            getString(R.string.food_customer_recipient_delivery_address_missing)
        } else {
            deliveryAddress
        }

        recipientActionText.text = getString(R.string.food_customer_recipient_profile_action)

        recipientCard.alpha =
            if (nameMissing || phoneMissing || (isDelivery && deliveryAddressMissing)) 0.96f else 1f
    }

    /**
     * Reads the service city time zone from the profile. A blank value, or one that ZoneId.of
     * rejects, falls back to Europe/Moscow.
     */
    private fun resolveServiceCityZone(): ZoneId {
        val raw = authRepository.getCurrentProfile()?.serviceCityTimezone?.trim().orEmpty()
        return if (raw.isBlank()) {
            ZoneId.of("Europe/Moscow")
        } else {
            runCatching { ZoneId.of(raw) }.getOrElse { ZoneId.of("Europe/Moscow") }
        }
    }

    /**
     * Clamps the requested quantity to 0..99, where 0 removes the id: 100 stores 99 and -1 removes
     * the line. The store is updated first, then the list is redrawn.
     */
    private fun setQty(productId: Int, rawValue: Int) {
        val next = rawValue.coerceIn(0, 99)
        if (next <= 0) {
            quantities.remove(productId)
        } else {
            quantities[productId] = next
        }
        persistQuantities()
        renderCart()
    }

    /**
     * Syncs FoodCartStore with quantities. Ids the store holds but memory no longer has are
     * written with quantity 0. Then every in-memory entry is written again, so each call rewrites
     * the whole cart.
     */
    private fun persistQuantities() {
        val existing = FoodCartStore.loadQuantities(this, userId, storefrontId).keys
        val removed = existing - quantities.keys
        removed.forEach { productId ->
            FoodCartStore.setQuantity(this, userId, storefrontId, productId, 0)
        }
        quantities.forEach { (productId, qty) ->
            FoodCartStore.setQuantity(this, userId, storefrontId, productId, qty)
        }
    }

    /**
     * Shows the item count and the amount, then rebinds payment, because the allowed methods
     * depend on the total. An id with no loaded product adds its quantity to the count but nothing
     * to the amount.
     */
    private fun updateTotal() {
        val priceById = products.associate { it.id to it.price }
        val totalAmount = quantities.entries.sumOf { (productId, qty) -> (priceById[productId] ?: 0) * qty }
        val totalQty = quantities.values.sum()
        totalText.text = getString(R.string.food_customer_total_format, totalQty, totalAmount)
        bindPayment()
    }

    /**
     * Gives the same amount as updateTotal, for callers that need only the number; an unknown id's
     * price counts as 0.
     */
    private fun computeTotalAmount(): Int {
        val priceById = products.associate { it.id to it.price }
        return quantities.entries.sumOf { (productId, qty) -> (priceById[productId] ?: 0) * qty }
    }

    /** The pending retry's payment, or a new one for the chosen method; kept until the order is placed. */
    private fun resolveOrderPaymentOperation(): OrderPaymentOperation =
        (orderPaymentRetry ?: OrderPaymentOperation(UUID.randomUUID().toString(), null, selectedPaymentMethod))
            .also { orderPaymentRetry = it }

    /**
     * Called from the status text after a failed attempt. Storing the operation first makes
     * resolveOrderPaymentOperation inside placeOrder reuse it.
     */
    private fun startOrderPayment(retry: OrderPaymentOperation) {
        orderPaymentRetry = retry
        placeOrder()
    }

    /**
     * Validates on the UI thread in this order: signed-in user, non-empty cart, delivery address,
     * zone preview error, schedule. Any failure shows a message and returns before the busy state
     * is set. The request then runs on a worker thread. Success clears the cart and opens the
     * payment-waiting screen; failure shows the error with a retry hint.
     */
    private fun placeOrder() {
        // A missing user returns without a message; for that case onCreate has already given the
        // order button a login prompt.
        if (userId <= 0) return

        // Only positive quantities are sent. An empty result stops with the empty-cart message.
        val orderQuantities = quantities.filterValues { it > 0 }
        if (orderQuantities.isEmpty()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_customer_empty_cart)
            return
        }

        statusText.visibility = View.GONE
        val note = commentInput.text?.toString().orEmpty().trim().ifBlank { null }
        // The address is read from the profile and is sent for pickup too, where it may be empty.
        val deliveryAddress = authRepository.getCurrentProfile()?.deliveryAddress?.trim().orEmpty()
        if (selectedFulfillmentMethod == "delivery" && deliveryAddress.isBlank()) {
            showDeliveryAddressRequiredDialog()
            return
        }
        if (selectedFulfillmentMethod == "delivery") {
            // A selected zone whose quote carries an error blocks the order with that text. With
            // no zone selected, the check passes.
            val selectedZone = availableDeliveryZones.firstOrNull { it.id == selectedDeliveryZoneId }
            val previewError = selectedZone?.previewError?.takeIf { it.isNotBlank() }
            if (previewError != null) {
                statusText.visibility = View.VISIBLE
                statusText.text = previewError
                return
            }
        }
        // The immediate option yields Success with null, so no scheduled time is sent.
        val scheduleValidation = resolveScheduledForValidation()
        val scheduledForIso = when (scheduleValidation) {
            is ScheduleValidation.Error -> {
                statusText.visibility = View.VISIBLE
                statusText.text = scheduleValidation.message
                return
            }
            is ScheduleValidation.Success -> scheduleValidation.scheduledForIso
        }
        // Saved before the request so the comment survives a failed attempt.
        FoodCartStore.setComment(this, userId, storefrontId, note)

        setBusy(true)
        thread {
            try {
                // Runs first inside the try and stores the operation in orderPaymentRetry, so the
                // failure branch below finds a pending operation to retry with.
                val paymentOperation = resolveOrderPaymentOperation()
                val payload = orderQuantities.map { (productId, qty) ->
                    FoodCustomerOrderItemPayload(productCatalogItemId = productId, quantity = qty)
                }
                // Blocking call on the worker thread. selectedDeliveryZoneId is already null for
                // pickup.
                val order = NewsApi.createFoodCustomerPublicOrder(
                    userId = userId,
                    storefrontId = storefrontId,
                    comment = note,
                    deliveryAddress = deliveryAddress,
                    deliveryMethod = selectedFulfillmentMethod ?: MyBusinessFulfillmentOrderTypes.PICKUP,
                    courierDeliveryZoneId = selectedDeliveryZoneId,
                    scheduledFor = scheduledForIso,
                    items = payload
                )
                // Clears the stored cart, the in-memory quantities and the comment before leaving,
                // so the cart is empty when opened again.
                runOnUiThread {
                    FoodCartStore.clearCart(this, userId, storefrontId)
                    quantities.clear()
                    commentInput.setText("")
                    renderCart()
                    startActivity(
                        Intent(this, FoodCustomerPaymentWaitingActivity::class.java)
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_ORDER_ID, order.id)
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_STOREFRONT_ID, storefrontId)
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_SUCCESS_TITLE, order.number)
                            .putExtra(
                                FoodCustomerPaymentWaitingActivity.EXTRA_SUCCESS_DETAILS,
                                getString(
                                    R.string.food_customer_order_success_details,
                                    order.number,
                                    order.totalAmount
                                )
                            )
                            .putExtra(
                                FoodCustomerPaymentWaitingActivity.EXTRA_STORE_NAME,
                                order.storeDisplayName
                            )
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_OPERATION_ID, paymentOperation.id)
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_PAYMENT_URL, paymentOperation.paymentUrl)
                            .putExtra(
                                FoodCustomerPaymentWaitingActivity.EXTRA_METHOD,
                                paymentOperation.requestedMethod.orEmpty()
                            )
                    )
                    finish()
                }
            } catch (exc: Exception) {
                // The status text becomes clickable and retries with the same payment operation
                // through startOrderPayment.
                runOnUiThread {
                    setBusy(false)
                    statusText.visibility = View.VISIBLE
                    val retry = orderPaymentRetry
                    if (retry != null) {
                        statusText.text = "${exc.message}. ${getString(R.string.food_customer_order_payment_retry_hint)}"
                        statusText.setOnClickListener { startOrderPayment(retry) }
                    } else {
                        statusText.text = exc.message
                            ?: getString(R.string.food_customer_order_failed)
                    }
                }
            }
        }
    }

    /**
     * Checks the planned time and converts it for the request. Immediate orders pass with no time.
     * Otherwise the date and time must both be set, must not be earlier than now plus the minimum
     * ETA, and must fall inside working hours. The result is an ISO string with the service zone's
     * offset; for example, 19:30 in a zone at UTC+3 ends in T19:30:00+03:00.
     */
    private fun resolveScheduledForValidation(): ScheduleValidation {
        if (!isScheduledOrder) {
            return ScheduleValidation.Success(null)
        }
        val date = selectedScheduledDate ?: return ScheduleValidation.Error(getString(R.string.food_customer_schedule_required))
        val time = selectedScheduledTime ?: return ScheduleValidation.Error(getString(R.string.food_customer_schedule_required))

        val selectedDateTime = LocalDateTime.of(date, time)
        val minLead = storefront?.minEtaMinutes?.coerceAtLeast(0) ?: 0
        val minDateTime = LocalDateTime.now(serviceCityZoneId).plusMinutes(minLead.toLong())
        // This minimum is not rounded to a minute and is taken when placeOrder runs, so a choice
        // that was valid when picked can fail here once the clock moves past it.
        if (selectedDateTime.isBefore(minDateTime)) {
            return ScheduleValidation.Error(getString(R.string.food_customer_schedule_invalid_eta, minLead))
        }

        if (!isWithinWorkingHours(selectedDateTime)) {
            return ScheduleValidation.Error(getString(R.string.food_customer_schedule_invalid_hours))
        }

        val scheduledAt = selectedDateTime
            .atZone(serviceCityZoneId)
            .toOffsetDateTime()
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        return ScheduleValidation.Success(scheduledAt)
    }

    /**
     * Returns true when the storefront lists no hours. Otherwise the entry whose dayOfWeek matches
     * the ISO day number, 1 for Monday through 7 for Sunday, decides. A missing day, a closed day,
     * or an unparsable open or close time gives false. The open time is inclusive and the close
     * time exclusive: with 09:00 to 22:00, 21:55 passes and 22:00 fails.
     */
    private fun isWithinWorkingHours(dateTime: LocalDateTime): Boolean {
        val hours = storefront?.workingHours.orEmpty()
        if (hours.isEmpty()) return true

        val day = dateTime.dayOfWeek.value
        val hour = hours.firstOrNull { it.dayOfWeek == day } ?: return false
        if (hour.isClosed) return false

        val open = hour.openTime
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
            ?: return false
        val close = hour.closeTime
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
            ?: return false

        val time = dateTime.toLocalTime()
        return !time.isBefore(open) && time.isBefore(close)
    }

    /**
     * Opens a bottom sheet for choosing the planned date from 14 days, starting at the earliest
     * allowed date. The today and tomorrow chips select the first and second entries, and the
     * custom chip shows a wheel over the whole list. Apply stores the date, moves the planned
     * moment up to the minimum lead time if needed, and rebinds the schedule, which refetches
     * zones.
     */
    private fun openDatePicker() {
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.dialog_food_customer_pick_date, null)
        val hint = sheetView.findViewById<TextView>(R.id.foodCustomerPickDateHint)
        val modeGroup = sheetView.findViewById<ChipGroup>(R.id.foodCustomerPickDateModeGroup)
        val todayChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickDateTodayChip)
        val tomorrowChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickDateTomorrowChip)
        val customChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickDateCustomChip)
        val wheel = sheetView.findViewById<NumberPicker>(R.id.foodCustomerPickDateWheel)
        val cancel = sheetView.findViewById<Button>(R.id.foodCustomerPickDateCancelBtn)
        val apply = sheetView.findViewById<Button>(R.id.foodCustomerPickDateApplyBtn)

        val dates = buildScheduleDates()
        if (dates.isEmpty()) return

        val labels = dates.map { formatScheduleDateOption(it) }.toTypedArray()
        // today here is the first offered date. It is the next calendar day once now plus the
        // minimum ETA passes midnight.
        val today = dates.first()
        val tomorrow = today.plusDays(1)
        val initial = selectedScheduledDate ?: today
        val minEta = storefront?.minEtaMinutes?.takeIf { it > 0 }
        hint.text = if (minEta != null) {
            getString(R.string.food_customer_pick_date_hint_with_eta, minEta)
        } else {
            getString(R.string.food_customer_pick_date_hint)
        }

        wheel.minValue = 0
        wheel.maxValue = labels.lastIndex
        wheel.displayedValues = labels
        wheel.wrapSelectorWheel = false
        // A stored date outside the list, such as one now in the past, starts the wheel at the
        // first entry.
        val initialIndex = dates.indexOf(initial).coerceAtLeast(0)
        wheel.value = initialIndex

        fun applyDateMode(mode: String) {
            todayChip.isChecked = mode == "today"
            tomorrowChip.isChecked = mode == "tomorrow"
            customChip.isChecked = mode == "custom"
            styleChip(todayChip, todayChip.isChecked, true)
            styleChip(tomorrowChip, tomorrowChip.isChecked, true)
            styleChip(customChip, customChip.isChecked, true)
            wheel.visibility = if (mode == "custom") View.VISIBLE else View.GONE
        }

        // tomorrow is the second entry of the 14-day list, so its branch always yields tomorrow.
        val mode = when (initial) {
            today -> "today"
            tomorrow -> if (dates.contains(tomorrow)) "tomorrow" else "custom"
            else -> "custom"
        }
        // The group's own checked state is cleared, and applyDateMode then sets each chip
        // directly.
        modeGroup.clearCheck()
        applyDateMode(mode)

        todayChip.setOnClickListener { applyDateMode("today") }
        tomorrowChip.setOnClickListener { applyDateMode("tomorrow") }
        customChip.setOnClickListener { applyDateMode("custom") }

        cancel.setOnClickListener { dialog.dismiss() }
        apply.setOnClickListener {
            val chosenMode = when {
                todayChip.isChecked -> "today"
                tomorrowChip.isChecked -> "tomorrow"
                else -> "custom"
            }
            // Falls back to today when tomorrow is not among the offered dates
            selectedScheduledDate = when (chosenMode) {
                "today" -> today
                "tomorrow" -> if (dates.contains(tomorrow)) tomorrow else today
                else -> dates[wheel.value]
            }
            // Picking the earliest date can leave the stored time too early; this moves both
            // values up to the minimum moment.
            ensurePlannedNotEarlierThanMinLead()
            bindSchedule()
            dialog.dismiss()
        }

        // Clearing the tint lets the buttons' own background drawables show unchanged.
        cancel.backgroundTintList = null
        apply.backgroundTintList = null

        dialog.setContentView(sheetView)
        // The sheet container is made transparent so only the inflated layout's background shows.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.setBackgroundColor(Color.TRANSPARENT)
        }
        dialog.show()
    }

    /**
     * Opens a bottom sheet for choosing a time on the planned date, or on the earliest allowed
     * date if none is set. The choices are 5-minute slots from buildAvailableTimesForDate. There
     * are three modes: the ETA chip uses now plus the maximum ETA, the +30 chip adds 30 minutes to
     * the current choice, and custom shows hour and minute wheels. Both chip values are snapped to
     * the nearest slot. Apply sets both date and time, then clamps and rebinds as the date picker
     * does.
     */
    private fun openTimePicker() {
        val day = selectedScheduledDate ?: minScheduledDateTime().toLocalDate()
        val times = buildAvailableTimesForDate(day)
        if (times.isEmpty()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_customer_schedule_time_not_available)
            return
        }

        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.dialog_food_customer_pick_time, null)
        val hintText = sheetView.findViewById<TextView>(R.id.foodCustomerPickTimeHint)
        val modeGroup = sheetView.findViewById<ChipGroup>(R.id.foodCustomerPickTimeModeGroup)
        val etaChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickTimeEtaChip)
        val plus30Chip = sheetView.findViewById<Chip>(R.id.foodCustomerPickTimePlus30Chip)
        val customChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickTimeCustomChip)
        val wheelWrap = sheetView.findViewById<LinearLayout>(R.id.foodCustomerPickTimeWheelWrap)
        val hourWheel = sheetView.findViewById<NumberPicker>(R.id.foodCustomerPickHourWheel)
        val minuteWheel = sheetView.findViewById<NumberPicker>(R.id.foodCustomerPickMinuteWheel)
        val cancelBtn = sheetView.findViewById<Button>(R.id.foodCustomerPickTimeCancelBtn)
        val applyBtn = sheetView.findViewById<Button>(R.id.foodCustomerPickTimeApplyBtn)

        // Slots are in ascending order, so the first is the earliest allowed time on this day.
        val minAvailable = times.first()
        val currentValue = selectedScheduledTime ?: minAvailable
        // Only the clock time is kept, so on a later day the ETA chip offers the same time of day,
        // snapped to that day's slots.
        val etaTime = LocalDateTime.now(serviceCityZoneId)
            .plusMinutes(resolveMaxEtaMinutes().toLong())
            .toLocalTime()
            .let { snapToNearestAvailableTime(times, it) }
        // LocalTime wraps at midnight: 23:40 plus 30 minutes gives 00:10, which is then snapped to
        // the nearest slot by seconds of the day.
        val plus30Time = snapToNearestAvailableTime(times, currentValue.plusMinutes(30L))
        val hours = times.map { String.format("%02d", it.hour) }.distinct().toTypedArray()

        hintText.text = getString(
            R.string.food_customer_pick_time_hint_for_date,
            formatScheduleDateOption(day)
        )
        etaChip.text = getString(
            R.string.food_customer_pick_time_eta_label,
            etaTime.format(timeOnlyFormatter)
        )

        hourWheel.minValue = 0
        hourWheel.maxValue = hours.lastIndex
        hourWheel.displayedValues = hours
        hourWheel.wrapSelectorWheel = false
        val snappedCurrent = snapToNearestAvailableTime(times, currentValue)
        val currentHourKey = String.format("%02d", snappedCurrent.hour)
        hourWheel.value = hours.indexOf(currentHourKey).coerceAtLeast(0)

        // Fills the minute wheel with the minutes offered in one hour and selects targetMinute, or
        // the first minute if it is absent or not given. Example: on the earliest day with slots
        // from 14:35, hour 14 offers 35 through 55.
        fun bindMinutesForHour(hour: Int, targetMinute: Int? = null) {
            val minutes = times.filter { it.hour == hour }.map { it.minute }.distinct()
            // Displayed values are cleared before the range changes, so an old label array is
            // never paired with a different range.
            minuteWheel.displayedValues = null
            minuteWheel.minValue = 0
            minuteWheel.maxValue = minutes.lastIndex
            minuteWheel.displayedValues = minutes.map { String.format("%02d", it) }.toTypedArray()
            minuteWheel.wrapSelectorWheel = false
            val target = targetMinute ?: minutes.firstOrNull() ?: 0
            val idx = minutes.indexOf(target).let { if (it >= 0) it else 0 }
            minuteWheel.value = idx
        }

        bindMinutesForHour(snappedCurrent.hour, snappedCurrent.minute)
        // Changing the hour resets the minute wheel to that hour's first slot.
        hourWheel.setOnValueChangedListener { _, _, newVal ->
            bindMinutesForHour(hours[newVal].toInt())
        }

        // If the current time equals both chip values, the ETA chip wins.
        val initialMode = when (snappedCurrent) {
            etaTime -> "eta"
            plus30Time -> "plus30"
            else -> "custom"
        }
        fun applyMode(mode: String) {
            etaChip.isChecked = mode == "eta"
            plus30Chip.isChecked = mode == "plus30"
            customChip.isChecked = mode == "custom"
            styleChip(etaChip, etaChip.isChecked, true)
            styleChip(plus30Chip, plus30Chip.isChecked, true)
            styleChip(customChip, customChip.isChecked, true)
            wheelWrap.visibility = if (mode == "custom") View.VISIBLE else View.GONE
        }
        modeGroup.clearCheck()
        applyMode(initialMode)
        etaChip.setOnClickListener { applyMode("eta") }
        plus30Chip.setOnClickListener { applyMode("plus30") }
        customChip.setOnClickListener { applyMode("custom") }

        cancelBtn.setOnClickListener { dialog.dismiss() }
        applyBtn.setOnClickListener {
            selectedScheduledDate = day
            selectedScheduledTime = when {
                etaChip.isChecked -> etaTime
                plus30Chip.isChecked -> plus30Time
                else -> {
                    val h = hours[hourWheel.value].toInt()
                    // The minute is read back from the wheel's label text, because the wheel's
                    // value is an index, not a minute.
                    val m = minuteWheel.displayedValues[minuteWheel.value].toInt()
                    LocalTime.of(h, m)
                }
            }
            ensurePlannedNotEarlierThanMinLead()
            bindSchedule()
            dialog.dismiss()
        }

        cancelBtn.backgroundTintList = null
        applyBtn.backgroundTintList = null
        dialog.setContentView(sheetView)
        dialog.setOnShowListener {
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundColor(Color.TRANSPARENT)
        }
        dialog.show()
    }

    /**
     * Returns 0 with no storefront; negative values count as 0.
     */
    private fun resolveMinEtaMinutes(): Int {
        val store = storefront ?: return 0
        return store.minEtaMinutes.coerceAtLeast(0)
    }

    /**
     * Gives the earliest plannable moment: now plus the minimum ETA, rounded up to a whole minute.
     * Example: 14:03:20 with 30 minutes gives 14:33:20, which rounds up to 14:34. A value already
     * on the minute stays as it is.
     */
    private fun minScheduledDateTime(): LocalDateTime {
        val raw = LocalDateTime.now(serviceCityZoneId)
            .plusMinutes(resolveMinEtaMinutes().toLong())
        val floored = raw
            .withSecond(0)
            .withNano(0)
        return if (floored.isBefore(raw)) floored.plusMinutes(1) else floored
    }

    /**
     * If the chosen moment is before the minimum, both date and time are replaced by the minimum,
     * which need not fall on a 5-minute slot.
     */
    private fun ensurePlannedNotEarlierThanMinLead() {
        val day = selectedScheduledDate ?: return
        val time = selectedScheduledTime ?: return
        val chosen = LocalDateTime.of(day, time)
        val min = minScheduledDateTime()
        if (chosen.isBefore(min)) {
            selectedScheduledDate = min.toLocalDate()
            selectedScheduledTime = min.toLocalTime()
        }
    }

    /**
     * Returns the earliest allowed date and the following days, DATE_PICKER_DAYS_RANGE entries in
     * all.
     */
    private fun buildScheduleDates(): List<LocalDate> {
        val min = minScheduledDateTime().toLocalDate()
        return (0 until DATE_PICKER_DAYS_RANGE).map { min.plusDays(it.toLong()) }
    }

    /**
     * Adds today or tomorrow to the date text, relative to the service zone's current date. Other
     * dates get only dd.MM.yyyy.
     */
    private fun formatScheduleDateOption(date: LocalDate): String {
        val today = LocalDate.now(serviceCityZoneId)
        return when (date) {
            today -> getString(
                R.string.food_customer_pick_date_today_with_date,
                date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            )
            today.plusDays(1) -> getString(
                R.string.food_customer_pick_date_tomorrow_with_date,
                date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            )
            else -> date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }
    }

    /**
     * Lists every 5-minute slot from the first allowed time up to 23:55 on the given date. On the
     * earliest date, the start is the minimum moment. Any other date starts at midnight and yields
     * 288 slots.
     */
    private fun buildAvailableTimesForDate(date: LocalDate): List<LocalTime> {
        val min = minScheduledDateTime()
        val minTime = if (date == min.toLocalDate()) {
            min.toLocalTime().withSecond(0).withNano(0)
        } else {
            LocalTime.MIDNIGHT
        }
        // Slots start at the next 5-minute mark and run up to 23:55.
        val minMinutes = minTime.hour * 60 + minTime.minute
        // Rounds up to the next multiple of the step: 14:34 is 874 minutes, and (874 + 4) / 5 * 5
        // = 875, which is 14:35. A start of 14:35 stays at 875.
        val alignedStart = ((minMinutes + TIME_PICKER_MINUTE_STEP - 1) / TIME_PICKER_MINUTE_STEP) * TIME_PICKER_MINUTE_STEP
        val startMinutes = if (alignedStart < minMinutes) alignedStart + TIME_PICKER_MINUTE_STEP else alignedStart
        // A start past 23:55 leaves no slot that day; for example, a minimum of 23:57 rounds up to
        // 1440 minutes.
        if (startMinutes > 23 * 60 + 55) return emptyList()

        val result = mutableListOf<LocalTime>()
        var cursor = startMinutes
        val max = 23 * 60 + 55
        while (cursor <= max) {
            result += LocalTime.of(cursor / 60, cursor % 60)
            cursor += TIME_PICKER_MINUTE_STEP
        }
        return result
    }

    /**
     * Returns the option closest in seconds of the day, taking the earlier one in the list on a
     * tie. Callers must pass a non-empty list, since an empty one makes options.first() throw.
     */
    private fun snapToNearestAvailableTime(options: List<LocalTime>, target: LocalTime): LocalTime {
        val targetSec = target.toSecondOfDay()
        return options.minByOrNull { abs(it.toSecondOfDay() - targetSec) } ?: options.first()
    }

    /**
     * Shown when delivery is chosen without an address. The positive action opens the address
     * editor.
     */
    private fun showDeliveryAddressRequiredDialog() {
        FoodMessageDialog.show(
            activity = this,
            title = getString(R.string.food_customer_delivery_address_missing_title),
            message = getString(R.string.food_customer_delivery_address_missing_message),
            positiveLabel = getString(R.string.food_customer_delivery_address_missing_action),
            negativeLabel = getString(R.string.food_customer_dialog_cancel),
            onPositive = { showEditDeliveryAddressDialog() }
        )
    }

    /**
     * Edits the profile's delivery address in a dialog; without a profile it opens the profile
     * screen instead. Saving sends the trimmed text on a worker thread with both buttons disabled.
     * A failure shows the error and keeps the dialog open; success rebinds the recipient and
     * closes the dialog.
     */
    private fun showEditDeliveryAddressDialog() {
        val profile = authRepository.getCurrentProfile()
        if (profile == null) {
            startActivity(Intent(this, ProfileActivity::class.java))
            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_profile_delivery_address, null)
        val addressInput = view.findViewById<EditText>(R.id.dialogDeliveryAddressInput)
        val errorText = view.findViewById<TextView>(R.id.dialogDeliveryAddressError)
        val saveBtn = view.findViewById<Button>(R.id.dialogDeliveryAddressSaveBtn)
        val cancelBtn = view.findViewById<Button>(R.id.dialogDeliveryAddressCancelBtn)

        addressInput.setText(profile.deliveryAddress)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()

        saveBtn.setOnClickListener {
            val newAddress = addressInput.text?.toString().orEmpty().trim()
            errorText.visibility = View.GONE
            saveBtn.isEnabled = false
            cancelBtn.isEnabled = false
            thread {
                val result = authRepository.updateDeliveryAddress(newAddress)
                runOnUiThread {
                    saveBtn.isEnabled = true
                    cancelBtn.isEnabled = true
                    if (!result.success) {
                        errorText.visibility = View.VISIBLE
                        errorText.text = result.errorMessage ?: getString(R.string.profile_network_error)
                        return@runOnUiThread
                    }
                    bindRecipient()
                    dialog.dismiss()
                }
            }
        }
        cancelBtn.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // The window background is made transparent so only the inflated layout's background is
        // visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Confirms before removing one line. Confirming sets its quantity to 0 through setQty.
     */
    private fun showRemoveItemDialog(productId: Int) {
        FoodMessageDialog.show(
            activity = this,
            title = getString(R.string.food_customer_dialog_remove_title),
            message = getString(R.string.food_customer_dialog_remove_message),
            positiveLabel = getString(R.string.food_customer_remove),
            negativeLabel = getString(R.string.food_customer_dialog_cancel),
            onPositive = { setQty(productId, 0) },
        )
    }

    /**
     * With no items and a blank comment there is nothing to clear, so no dialog appears.
     */
    private fun showClearCartDialog() {
        if (quantities.isEmpty() && commentInput.text.isNullOrBlank()) return
        FoodMessageDialog.show(
            activity = this,
            title = getString(R.string.food_customer_dialog_clear_cart_title),
            message = getString(R.string.food_customer_dialog_clear_cart_message),
            positiveLabel = getString(R.string.food_customer_clear_cart),
            negativeLabel = getString(R.string.food_customer_dialog_cancel),
            onPositive = { clearCart() },
        )
    }

    /**
     * Clears the stored cart, the in-memory quantities and the comment field, then redraws, which
     * also rebinds payment.
     */
    private fun clearCart() {
        FoodCartStore.clearCart(this, userId, storefrontId)
        quantities.clear()
        commentInput.setText("")
        renderCart()
    }

    private fun showPlaceOrderError(error: Throwable) {
        val spec = mapPlaceOrderError(error)
        FoodMessageDialog.show(
            activity = this,
            title = spec.title,
            message = spec.message,
            positiveLabel = spec.positiveLabel,
            negativeLabel = spec.negativeLabel,
            onPositive = spec.onPositive,
            onNegative = spec.onNegative,
        )
    }

    /**
     * Maps an order error to a dialog. An HTTP 400 whose lowercased body mentions a closed
     * storefront or an invalid storefront id gives a dialog whose negative action finishes this
     * screen. Anything else gives a retry dialog whose positive action calls placeOrder and whose
     * text comes from FoodCustomerErrorUi.
     */
    private fun mapPlaceOrderError(error: Throwable): FoodDialogSpec {
        if (error is FoodMobileApiHttpException) {
            val body = error.responseBody.lowercase(Locale.ROOT)
            if (error.code == 400 && (body.contains("storefront is closed") || body.contains("storefront_id is invalid"))) {
                return FoodDialogSpec(
                    title = getString(R.string.food_customer_dialog_closed_title),
                    message = getString(R.string.food_customer_dialog_closed_message),
                    positiveLabel = getString(R.string.food_customer_dialog_ok),
                    negativeLabel = getString(R.string.food_customer_dialog_go_to_catalog),
                    onNegative = { finish() },
                )
            }
        }
        return FoodDialogSpec(
            title = getString(R.string.food_customer_dialog_place_order_error_title),
            message = FoodCustomerErrorUi.message(this, error),
            positiveLabel = getString(R.string.food_customer_dialog_retry),
            negativeLabel = getString(R.string.food_customer_dialog_close),
            onPositive = { placeOrder() },
        )
    }

    /**
     * Fetches delivery zones with quotes for the current choices. For pickup it only redraws,
     * which hides the zone row. Without a user or a pickup point it clears the zones and shows the
     * defaults. Otherwise it shows a loading text and fetches on a worker thread, passing the
     * planned time. On success it keeps a chosen zone that is still offered, else picks a
     * universal zone, else the first.
     */
    private fun refreshDeliveryZones() {
        if (selectedFulfillmentMethod != "delivery") {
            renderDeliveryZoneSelection()
            return
        }
        // A storefront without a pickup point id counts as 0 and gets no zones.
        val pickupPointId = storefront?.pickupPointId ?: 0
        if (userId <= 0 || pickupPointId <= 0) {
            availableDeliveryZones = emptyList()
            selectedDeliveryZoneId = null
            renderDeliveryZoneSelection()
            return
        }
        // Example: two quick calls get versions 5 and 6. If the response for version 5 arrives
        // last, it is dropped.
        val requestVersion = ++deliveryZonesRequestVersion
        zoneRow.visibility = View.VISIBLE
        zoneValueText.text = getString(R.string.food_customer_delivery_zone_loading)
        thread {
            val zonesResult = runCatching {
                CourierMobileApi.fetchPointZones(
                    userId = userId,
                    pickupPointId = pickupPointId,
                    scheduledForIso = buildScheduledForIsoForZoneQuote(),
                )
            }
            runOnUiThread {
                // A newer request has been started; drop this stale response.
                if (requestVersion != deliveryZonesRequestVersion) return@runOnUiThread
                zonesResult.onSuccess { response ->
                    availableDeliveryZones = response.items
                    // A chosen zone missing from the new list is forgotten before the default is
                    // picked.
                    if (selectedDeliveryZoneId != null &&
                        availableDeliveryZones.none { it.id == selectedDeliveryZoneId }
                    ) {
                        selectedDeliveryZoneId = null
                    }
                    if (selectedDeliveryZoneId == null && availableDeliveryZones.isNotEmpty()) {
                        selectedDeliveryZoneId = availableDeliveryZones.firstOrNull { it.isUniversal }?.id
                            ?: availableDeliveryZones.firstOrNull()?.id
                    }
                    renderDeliveryZoneSelection()
                }.onFailure {
                    // On failure, both the zone row and the price row show error texts. The zone
                    // row stays visible even though the list is now empty.
                    availableDeliveryZones = emptyList()
                    selectedDeliveryZoneId = null
                    zoneRow.visibility = View.VISIBLE
                    zoneValueText.text = getString(R.string.food_customer_delivery_zone_load_error)
                    deliveryPriceText.visibility = View.VISIBLE
                    deliveryPriceText.text = getString(R.string.food_customer_delivery_price_need_details)
                }
            }
        }
    }

    /**
     * Shows the zone and price rows only for delivery. With no zones it shows default texts.
     * Otherwise it shows the chosen zone, or the first zone when none matches, as title and price.
     * When that zone's quote has an error, a needs-details text replaces the price. A price with
     * no tokens given shows as 0.
     */
    private fun renderDeliveryZoneSelection() {
        val visible = selectedFulfillmentMethod == "delivery"
        zoneRow.visibility = if (visible) View.VISIBLE else View.GONE
        pickZoneButton.visibility = if (visible) View.VISIBLE else View.GONE
        deliveryPriceText.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return

        if (availableDeliveryZones.isEmpty()) {
            zoneValueText.text = getString(R.string.food_customer_delivery_zone_default)
            deliveryPriceText.text = getString(R.string.food_customer_delivery_price_default)
            return
        }

        val selected = availableDeliveryZones.firstOrNull { it.id == selectedDeliveryZoneId }
            ?: availableDeliveryZones.firstOrNull()
        // Written back so placeOrder sends the same zone id the user sees.
        selectedDeliveryZoneId = selected?.id
        if (selected == null) {
            zoneValueText.text = getString(R.string.food_customer_delivery_zone_not_selected)
            deliveryPriceText.text = getString(R.string.food_customer_delivery_price_not_selected)
            return
        }

        // A blank title falls back to the default zone title string.
        val title = selected.title?.trim().orEmpty().ifBlank { getString(R.string.courier_zone_title_default) }
        val priceText = if (!selected.previewError.isNullOrBlank()) {
            getString(R.string.food_customer_delivery_zone_need_details)
        } else {
            getString(R.string.food_customer_delivery_zone_price, selected.previewPriceTokens ?: 0)
        }
        zoneValueText.text = "$title - $priceText"
        deliveryPriceText.text = if (!selected.previewError.isNullOrBlank()) {
            getString(R.string.food_customer_delivery_price_need_details)
        } else {
            getString(R.string.food_customer_delivery_price_tokens, selected.previewPriceTokens ?: 0)
        }
    }

    /**
     * Lists the loaded zones in a bottom sheet with the active one checked, falling back to the
     * first zone. Tapping a row selects that zone, redraws and closes the sheet; selecting does
     * not refetch zones. For pickup it does nothing, and with no zones loaded it shows a toast.
     */
    private fun showDeliveryZonePicker() {
        if (selectedFulfillmentMethod != "delivery") return
        val zones = availableDeliveryZones
        if (zones.isEmpty()) {
            Toast.makeText(this, getString(R.string.food_customer_delivery_zone_default), Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.dialog_food_customer_pick_zone, null)
        val optionsContainer = content.findViewById<LinearLayout>(R.id.foodCustomerPickZoneOptionsContainer)
        val closeButton = content.findViewById<Button>(R.id.foodCustomerPickZoneCloseBtn)
        val activeZoneId = selectedDeliveryZoneId ?: zones.first().id

        zones.forEach { zone ->
            val row = layoutInflater.inflate(R.layout.item_food_customer_pick_zone_option, optionsContainer, false)
            val titleView = row.findViewById<TextView>(R.id.foodCustomerPickZoneOptionTitle)
            val radio = row.findViewById<RadioButton>(R.id.foodCustomerPickZoneOptionRadio)
            val title = zone.title?.trim().orEmpty().ifBlank { getString(R.string.courier_zone_title_default) }
            val priceText = if (!zone.previewError.isNullOrBlank()) {
                getString(R.string.food_customer_delivery_zone_need_details)
            } else {
                getString(R.string.food_customer_delivery_zone_price, zone.previewPriceTokens ?: 0)
            }
            titleView.text = "$title - $priceText"
            radio.isChecked = zone.id == activeZoneId
            row.setOnClickListener {
                selectedDeliveryZoneId = zone.id
                renderDeliveryZoneSelection()
                dialog.dismiss()
            }
            optionsContainer.addView(row)
        }

        closeButton.backgroundTintList = null
        closeButton.setOnClickListener { dialog.dismiss() }

        dialog.setContentView(content)
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (sheet != null) {
                // Opened expanded so all options show at once. skipCollapsed makes a downward drag
                // dismiss the sheet instead of collapsing it.
                BottomSheetBehavior.from(sheet).apply {
                    state = BottomSheetBehavior.STATE_EXPANDED
                    skipCollapsed = true
                }
            }
        }
        dialog.show()
    }

    // Прозрачный фон bottom-sheet в меню "Зона доставки".
    private fun applyZonePickerSheetBackground(
        sheetDialog: com.google.android.material.bottomsheet.BottomSheetDialog,
        dialogInterface: DialogInterface,
    ) {
        sheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    /**
     * Success carries null for immediate orders or the ISO time to send. Error carries the text
     * placeOrder puts in the status line.
     */
    private sealed class ScheduleValidation {
        data class Success(val scheduledForIso: String?) : ScheduleValidation()
        data class Error(val message: String) : ScheduleValidation()
    }

    // ISO-строка запланированного времени с оффсетом города для запроса по зоне;
    // null, если заказ не запланирован или дата/время не выбраны.
    private fun buildScheduledForIsoForZoneQuote(): String? {
        // Unlike resolveScheduledForValidation, this checks neither the minimum lead time nor
        // working hours; it only builds the time string sent with the zone request.
        if (!isScheduledOrder) return null
        val date = selectedScheduledDate ?: return null
        val time = selectedScheduledTime ?: return null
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
        // 14 dp is converted to pixels with the screen density; for example, 28 px at density 2.
        val p = (14 * resources.displayMetrics.density).toInt()
        setPadding(p, p, p, p)
    }

    /**
     * Marks the screen busy or idle and sets the enabled state of the order, clear, fulfillment,
     * zone, payment, schedule and address controls to match. While busy, the payment cards are
     * disabled but keep their selection styling. When idle, bindPayment recomputes which of them
     * are allowed.
     */
    private fun setBusy(isBusy: Boolean) {
        isUiBusy = isBusy
        placeOrderBtn.isEnabled = !isBusy
        clearBtn.isEnabled = !isBusy
        styleSelectionCard(pickupCard, pickupCheck, selectedFulfillmentMethod == "pickup", !isBusy && storefront?.supportsPickup == true)
        styleSelectionCard(deliveryCard, deliveryCheck, selectedFulfillmentMethod == "delivery", !isBusy && storefront?.supportsDelivery == true)
        updateZonePickerInteractivity()
        if (isBusy) {
            paymentOnlineCard.isEnabled = false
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

    /**
     * Picks the card background with disabled taking precedence over active, so a disabled card
     * gets the disabled background even when selected, though its check stays visible. Unlike
     * styleSelectionCard, it does not set isEnabled; the callers do.
     */
    private fun stylePaymentOptionCard(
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
        card.alpha = if (enabled) 1f else 0.55f
        check.visibility = if (active) View.VISIBLE else View.GONE
    }

    /**
     * Styles like stylePaymentOptionCard and also sets the card's enabled state, so a disabled
     * card ignores taps.
     */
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
        card.isEnabled = enabled
        card.alpha = if (enabled) 1f else 0.55f
        check.visibility = if (active) View.VISIBLE else View.GONE
    }

    // Строка зоны, иконка редактирования адреса и сам адрес активны только для
    // доставки и пока интерфейс не занят
    private fun updateZonePickerInteractivity() {
        val enabled = !isUiBusy && selectedFulfillmentMethod == "delivery"
        zoneRow.isEnabled = enabled
        pickZoneButton.isEnabled = enabled
        deliveryAddressRow.isEnabled = enabled
        deliveryAddressEditBtn.isEnabled = enabled
    }

    // Оформление чипа для активного, обычного и недоступного состояния.
    private fun styleChip(chip: com.google.android.material.chip.Chip, active: Boolean, enabled: Boolean) {
        // Sizes are given in dp and converted to pixels: a 36 dp minimum height and an 18 dp
        // corner radius, which is half that height. chipStrokeWidth is in pixels.
        val density = chip.resources.displayMetrics.density
        chip.chipStrokeWidth = 1f
        chip.minHeight = (36 * density).toInt()
        chip.shapeAppearanceModel = chip.shapeAppearanceModel
            .toBuilder()
            .setAllCornerSizes(18f * density)
            .build()
        // Each color has three fixed values, and the disabled value takes precedence over active.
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

    /**
     * Holds everything FoodMessageDialog.show needs. A null label or callback is passed on
     * unchanged.
     */
    private data class FoodDialogSpec(
        val title: String,
        val message: String,
        val positiveLabel: String,
        val negativeLabel: String? = null,
        val onPositive: (() -> Unit)? = null,
        val onNegative: (() -> Unit)? = null,
    )
}
