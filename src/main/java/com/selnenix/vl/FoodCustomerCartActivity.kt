package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class FoodCustomerCartActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_USER_ID = "food_customer_user_id"
        const val EXTRA_STOREFRONT_ID = "food_customer_storefront_id"
        const val EXTRA_STOREFRONT_TITLE = "food_customer_storefront_title"
        private const val DATE_PICKER_DAYS_RANGE = 14
        private const val TIME_PICKER_MINUTE_STEP = 5
        private const val PAYMENT_ONLINE = "online"
        private const val PAYMENT_PAY_ON_PICKUP = "pay_on_pickup"
        private const val PAYMENT_CASH_COURIER = "cash_courier"
        private const val PAYMENT_CARD_COURIER = "card_courier"
        private const val METHOD_PICKUP = "pickup"
        private const val METHOD_DELIVERY = "delivery"
    }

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
     * Created lazily because `applicationContext` is not usable while the activity is being
     * constructed; the first use comes after `onCreate` starts.
     */
    private val authRepository: AuthRepository by lazy { AuthRepositoryImpl(applicationContext) }

    private var userId: Int = 0
    private var storefrontId: Int = 0
    private var storefrontTitle: String = ""
    private var storefront: FoodStorefrontDto? = null
    private var isUiBusy: Boolean = false
    /**
     * Fallback zone until `resolveServiceCityZone()` runs in `onCreate`. It is resolved again on
     * every resume.
     */
    private var serviceCityZoneId: ZoneId = ZoneId.of("Europe/Moscow")
    private var selectedFulfillmentMethod: String = METHOD_PICKUP
    private var selectedPaymentMethod: String = PAYMENT_ONLINE
    private var isScheduledOrder: Boolean = false
    private var selectedScheduledDate: LocalDate? = null
    private var selectedScheduledTime: LocalTime? = null
    /**
     * All three patterns are fixed numeric day, month and time formats. A due time of 5 March 2025
     * at 14:30 shows as "05.03.2025 14:30", "14:30" and "05.03 14:30".
     */
    private val dueAtFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru-RU"))
    private val timeOnlyFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.forLanguageTag("ru-RU"))
    private val dayTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.forLanguageTag("ru-RU"))
    private var deliveryZonesRequestVersion: Int = 0

    private var availableDeliveryZones: List<CourierDeliveryZoneDto> = emptyList()
    private var selectedDeliveryZoneId: Int? = null
    private var products: List<FoodPublicProductDto> = emptyList()
    private val quantities = mutableMapOf<Int, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_customer_cart)
        WindowInsetsHelper.applyToContentRoot(this, true)

        findViewById<View>(R.id.foodCustomerCartBack).setOnClickListener { finish() }

        // A negative extra is clamped to 0, the same value as a missing extra, so the later
        // `userId <= 0` check treats both as a signed-out user.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        storefrontId = intent.getIntExtra(EXTRA_STOREFRONT_ID, 0).coerceAtLeast(0)
        storefrontTitle = intent.getStringExtra(EXTRA_STOREFRONT_TITLE).orEmpty()
        serviceCityZoneId = resolveServiceCityZone()

        // Views must be bound before actions or any `bind*` call touches them. Otherwise a
        // `lateinit` field throws on first read.
        bindViews()
        bindActions()

        titleText.text = getString(R.string.food_customer_cart_title)
        // The cart and its comment are stored per user and storefront pair, so a signed-out user
        // (id 0) has a cart of its own.
        quantities.putAll(FoodCartStore.loadQuantities(this, userId, storefrontId))
        commentInput.setText(FoodCartStore.getComment(this, userId, storefrontId))
        bindFulfillment(null)
        bindSchedule()
        bindRecipient()

        // This runs after `bindActions()`, and `setOnClickListener` replaces any earlier listener.
        // For a signed-out user the button therefore opens the profile screen instead. Moving this
        // block above `bindActions()` would let that listener win.
        if (userId <= 0) {
            placeOrderBtn.text = getString(R.string.food_customer_login_required)
            placeOrderBtn.setOnClickListener {
                Toast.makeText(this, getString(R.string.food_customer_need_auth), Toast.LENGTH_LONG).show()
                startActivity(Intent(this, ProfileActivity::class.java))
            }
        }

        // Loading starts last, once views, the restored cart and the fulfillment, schedule and
        // recipient sections are in place for the render.
        loadProductsAndRender()
    }

    override fun onPause() {
        super.onPause()
        // The comment is saved on every pause, so typed text survives leaving the screen and is
        // restored in `onCreate`.
        FoodCartStore.setComment(this, userId, storefrontId, commentInput.text?.toString())
    }

    override fun onResume() {
        super.onResume()
        // The zone and recipient are re-read on resume, so values picked up in `onCreate` do not
        // stay stale when the user comes back from another screen.
        serviceCityZoneId = resolveServiceCityZone()
        bindRecipient()
        refreshDeliveryZones()
    }

    /**
     * Each `findViewById` result is assigned to a non-null `lateinit` field. If an id is missing
     * from the layout, the assignment throws here rather than on a later click.
     */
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

}
