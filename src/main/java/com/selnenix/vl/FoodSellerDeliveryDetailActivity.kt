/*
 * Shows one food-seller delivery: onCreate rebuilds a DeliveryDetailArgs from the launch intent's
 * extras, gives it to a FoodSellerDeliveryDetailViewModel made through its Factory, and renders
 * FoodSellerDeliveryDetailScreen with callbacks that lead back into this activity. The private
 * helpers turn screen actions into dialer, chat, order-detail and track intents, all built from
 * the same args. openTrack also reads the view model's timezone. onResume asks the view model to
 * reload the track, so the view model must be assigned in onCreate before the first resume.
 */
package com.selnenix.vl

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.food_seller.deliveries.DeliveryDetailArgs
import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveryDetailViewModel
import com.selnenix.vl.food_seller.deliveries.components.FoodSellerDeliveryDetailScreen

class FoodSellerDeliveryDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setContent. onResume and openTrack read it, and both run only
     * after onCreate.
     */
    private lateinit var viewModel: FoodSellerDeliveryDetailViewModel
    /**
     * Holds the launch values for the activity's lifetime; the open* helpers copy fields from it
     * into the intents they start.
     */
    private lateinit var args: DeliveryDetailArgs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Missing int extras default to 0, and coerceAtLeast(0) turns negative ones into 0, so a
        // delivery id of -5 becomes 0. Required strings become "" through orEmpty, while optional
        // strings stay null. openOrder and openTrack later treat 0 as "not available".
        args = DeliveryDetailArgs(
            userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0),
            organizationId = intent.getIntExtra(EXTRA_ORGANIZATION_ID, 0).coerceAtLeast(0),
            organizationName = intent.getStringExtra(EXTRA_ORGANIZATION_NAME).orEmpty(),
            deliveryId = intent.getIntExtra(EXTRA_DELIVERY_ID, 0).coerceAtLeast(0),
            deliveryPublicCode = intent.getStringExtra(EXTRA_DELIVERY_PUBLIC_CODE).orEmpty(),
            status = intent.getStringExtra(EXTRA_STATUS).orEmpty(),
            sourceType = intent.getStringExtra(EXTRA_SOURCE_TYPE).orEmpty(),
            foodOrderId = intent.getIntExtra(EXTRA_FOOD_ORDER_ID, 0).coerceAtLeast(0),
            pickupPointTitle = intent.getStringExtra(EXTRA_PICKUP_POINT_TITLE),
            pickupPointAddress = intent.getStringExtra(EXTRA_PICKUP_POINT_ADDRESS),
            serviceCityTimezone = intent.getStringExtra(EXTRA_SERVICE_CITY_TIMEZONE),
            deliveryAddress = intent.getStringExtra(EXTRA_DELIVERY_ADDRESS),
            scheduledFor = intent.getStringExtra(EXTRA_SCHEDULED_FOR),
            deliveryDeadlineAt = intent.getStringExtra(EXTRA_DELIVERY_DEADLINE_AT),
            payerName = intent.getStringExtra(EXTRA_PAYER_NAME),
            recipientName = intent.getStringExtra(EXTRA_RECIPIENT_NAME),
            recipientPhone = intent.getStringExtra(EXTRA_RECIPIENT_PHONE),
            courierName = intent.getStringExtra(EXTRA_ACCEPTED_COURIER_NAME),
            courierPhone = intent.getStringExtra(EXTRA_ACCEPTED_COURIER_PHONE),
            courierType = intent.getStringExtra(EXTRA_ACCEPTED_COURIER_TYPE),
            courierBicycleModel = intent.getStringExtra(EXTRA_ACCEPTED_COURIER_BICYCLE_MODEL),
            courierCarBrand = intent.getStringExtra(EXTRA_ACCEPTED_COURIER_CAR_BRAND),
            courierCarModel = intent.getStringExtra(EXTRA_ACCEPTED_COURIER_CAR_MODEL),
            courierCarPlate = intent.getStringExtra(EXTRA_ACCEPTED_COURIER_CAR_PLATE),
            customerComment = intent.getStringExtra(EXTRA_CUSTOMER_COMMENT),
            chargedTokens = intent.getIntExtra(EXTRA_CHARGED_TOKENS, 0).coerceAtLeast(0),
            estimatedTokens = if (intent.hasExtra(EXTRA_ESTIMATED_TOKENS)) {
                // estimatedTokens is the only int that can stay null. hasExtra separates an unsent
                // value (null) from a sent one, which is clamped like the others: a sent -3
                // becomes 0, while an absent key stays null.
                intent.getIntExtra(EXTRA_ESTIMATED_TOKENS, 0).coerceAtLeast(0)
            } else {
                null
            },
            createdAt = intent.getStringExtra(EXTRA_CREATED_AT),
            updatedAt = intent.getStringExtra(EXTRA_UPDATED_AT),
            customerPaymentMethod = intent.getStringExtra(EXTRA_CUSTOMER_PAYMENT_METHOD),
            customerPaymentActualMethod = intent.getStringExtra(EXTRA_CUSTOMER_PAYMENT_ACTUAL_METHOD),
            customerPaymentStatus = intent.getStringExtra(EXTRA_CUSTOMER_PAYMENT_STATUS),
            customerPaymentAmountKopecks = intent.getIntExtra(EXTRA_CUSTOMER_PAYMENT_AMOUNT_KOPECKS, 0).coerceAtLeast(0),
            customerPaymentComment = intent.getStringExtra(EXTRA_CUSTOMER_PAYMENT_COMMENT),
            shareLinkSent = intent.getBooleanExtra(EXTRA_SHARE_LINK_SENT, false),
            shareLinkOpenedAt = intent.getStringExtra(EXTRA_SHARE_LINK_OPENED_AT),
            containsEnergyDrinks18Plus = intent.getBooleanExtra(EXTRA_CONTAINS_ENERGY_DRINKS_18_PLUS, false),
        )
        // ViewModelProvider keeps the instance across configuration changes, so the Factory, and
        // the args it carries, is used only when no view model exists yet for this activity.
        viewModel = ViewModelProvider(
            this,
            FoodSellerDeliveryDetailViewModel.Factory(application, args),
        )[FoodSellerDeliveryDetailViewModel::class.java]
        // Both dial callbacks share openDialer, and onBack simply finishes the activity.
        setContent {
            FoodSellerDeliveryDetailScreen(
                viewModel = viewModel,
                onBack = ::finish,
                onStorefrontChat = ::openStorefrontChat,
                onDialCourier = ::openDialer,
                onDialRecipient = ::openDialer,
                onOpenOrder = ::openOrder,
                onOpenTrack = ::openTrack,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate and each return from
        // the track screen or the dialer.
        viewModel.loadTrack()
    }

    /**
     * Does nothing for a blank or whitespace-only number. Otherwise the trimmed number is
     * URI-encoded into a tel: URI, so " +7 900 " becomes "tel:%2B7%20900".
     */
    private fun openDialer(phone: String) {
        val p = phone.trim()
        if (p.isBlank()) return
        // runCatching absorbs a failing startActivity, for example when no app handles
        // ACTION_DIAL. The failure then shows a short toast instead of crashing.
        val ok = runCatching {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(p)}")))
        }.isSuccess
        if (!ok) {
            Toast.makeText(this, getString(R.string.food_seller_order_call_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the chat in the "storefront" kind, passing the delivery id as the request id. Unlike
     * openOrder and openTrack, there is no guard here, so ids of 0 are passed on as they are.
     */
    private fun openStorefrontChat() {
        startActivity(
            Intent(this, CourierRequestChatActivity::class.java)
                .putExtra("courier_chat_user_id", args.userId)
                .putExtra("courier_chat_request_id", args.deliveryId)
                .putExtra("courier_chat_kind", "storefront"),
        )
    }

    /**
     * A delivery with no linked order has foodOrderId 0 after clamping; the call then returns
     * silently and nothing is shown to the user.
     */
    private fun openOrder() {
        if (args.foodOrderId <= 0) return
        startActivity(
            Intent(this, FoodSellerOrderDetailActivity::class.java)
                .putExtra("food_user_id", args.userId)
                .putExtra("food_organization_id", args.organizationId)
                .putExtra("food_organization_name", args.organizationName)
                .putExtra("food_seller_order_id", args.foodOrderId),
        )
    }

    /**
     * All three ids must be positive, so an extra that was missing or clamped to 0 blocks
     * navigation. The timezone comes from viewModel.timezone rather than from
     * args.serviceCityTimezone.
     */
    private fun openTrack() {
        if (args.deliveryId <= 0 || args.organizationId <= 0 || args.userId <= 0) return
        startActivity(
            Intent(this, FoodSellerDeliveryTrackActivity::class.java)
                .putExtra("food_seller_delivery_track_user_id", args.userId)
                .putExtra("food_seller_delivery_track_organization_id", args.organizationId)
                .putExtra("food_seller_delivery_track_organization_name", args.organizationName)
                .putExtra("food_seller_delivery_track_delivery_id", args.deliveryId)
                .putExtra("food_seller_delivery_track_delivery_public_code", args.deliveryPublicCode)
                .putExtra("food_seller_delivery_track_service_city_timezone", viewModel.timezone),
        )
    }

    /**
     * These keys are the contract for callers that launch this screen. An extra sent under any
     * other key is ignored, and each key left unset falls back to the defaults applied in
     * onCreate.
     */
    companion object {
        const val EXTRA_USER_ID = "food_seller_delivery_detail_user_id"
        const val EXTRA_ORGANIZATION_ID = "food_seller_delivery_detail_organization_id"
        const val EXTRA_ORGANIZATION_NAME = "food_seller_delivery_detail_organization_name"
        const val EXTRA_DELIVERY_ID = "food_seller_delivery_detail_delivery_id"
        const val EXTRA_DELIVERY_PUBLIC_CODE = "food_seller_delivery_detail_delivery_public_code"
        const val EXTRA_STATUS = "food_seller_delivery_detail_status"
        const val EXTRA_SOURCE_TYPE = "food_seller_delivery_detail_source_type"
        const val EXTRA_FOOD_ORDER_ID = "food_seller_delivery_detail_food_order_id"
        const val EXTRA_PICKUP_POINT_TITLE = "food_seller_delivery_detail_pickup_point_title"
        const val EXTRA_PICKUP_POINT_ADDRESS = "food_seller_delivery_detail_pickup_point_address"
        const val EXTRA_SERVICE_CITY_TIMEZONE = "food_seller_delivery_detail_service_city_timezone"
        const val EXTRA_DELIVERY_ADDRESS = "food_seller_delivery_detail_delivery_address"
        const val EXTRA_SCHEDULED_FOR = "food_seller_delivery_detail_scheduled_for"
        const val EXTRA_DELIVERY_DEADLINE_AT = "food_seller_delivery_detail_delivery_deadline_at"
        const val EXTRA_PAYER_NAME = "food_seller_delivery_detail_payer_name"
        const val EXTRA_RECIPIENT_NAME = "food_seller_delivery_detail_recipient_name"
        const val EXTRA_RECIPIENT_PHONE = "food_seller_delivery_detail_recipient_phone"
        const val EXTRA_ACCEPTED_COURIER_NAME = "food_seller_delivery_detail_accepted_courier_name"
        const val EXTRA_ACCEPTED_COURIER_PHONE = "food_seller_delivery_detail_accepted_courier_phone"
        const val EXTRA_ACCEPTED_COURIER_TYPE = "food_seller_delivery_detail_accepted_courier_type"
        const val EXTRA_ACCEPTED_COURIER_BICYCLE_MODEL = "food_seller_delivery_detail_accepted_courier_bicycle_model"
        const val EXTRA_ACCEPTED_COURIER_CAR_BRAND = "food_seller_delivery_detail_accepted_courier_car_brand"
        const val EXTRA_ACCEPTED_COURIER_CAR_MODEL = "food_seller_delivery_detail_accepted_courier_car_model"
        const val EXTRA_ACCEPTED_COURIER_CAR_PLATE = "food_seller_delivery_detail_accepted_courier_car_plate"
        const val EXTRA_CUSTOMER_COMMENT = "food_seller_delivery_detail_customer_comment"
        const val EXTRA_CHARGED_TOKENS = "food_seller_delivery_detail_charged_tokens"
        /**
         * For this key, presence matters as well as value: leaving it out gives null, while
         * sending 0 gives 0.
         */
        const val EXTRA_ESTIMATED_TOKENS = "food_seller_delivery_detail_estimated_tokens"
        const val EXTRA_CREATED_AT = "food_seller_delivery_detail_created_at"
        const val EXTRA_UPDATED_AT = "food_seller_delivery_detail_updated_at"
        const val EXTRA_CUSTOMER_PAYMENT_METHOD = "food_seller_delivery_detail_customer_payment_method"
        const val EXTRA_CUSTOMER_PAYMENT_ACTUAL_METHOD = "food_seller_delivery_detail_customer_payment_actual_method"
        const val EXTRA_CUSTOMER_PAYMENT_STATUS = "food_seller_delivery_detail_customer_payment_status"
        /**
         * Read as an Int amount in kopecks, and a missing or negative value becomes 0.
         */
        const val EXTRA_CUSTOMER_PAYMENT_AMOUNT_KOPECKS = "food_seller_delivery_detail_customer_payment_amount_kopecks"
        const val EXTRA_CUSTOMER_PAYMENT_COMMENT = "food_seller_delivery_detail_customer_payment_comment"
        /**
         * A missing value for this flag, or for the energy-drinks flag below, reads as false.
         */
        const val EXTRA_SHARE_LINK_SENT = "food_seller_delivery_detail_share_link_sent"
        const val EXTRA_SHARE_LINK_OPENED_AT = "food_seller_delivery_detail_share_link_opened_at"
        const val EXTRA_CONTAINS_ENERGY_DRINKS_18_PLUS = "food_seller_delivery_detail_contains_energy_drinks_18_plus"
    }
}
