package com.selnenix.vl

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

/**
 * Shown after FoodCustomerCartActivity places an order: the order number and total, the storefront
 * and how the order is paid. With a payment link the "Оплатить" button opens it in the browser;
 * otherwise the order is paid as chosen (on pickup or to the courier).
 */
class FoodCustomerPaymentWaitingActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_ORDER_ID = "food_payment_order_id"
        const val EXTRA_STOREFRONT_ID = "food_payment_storefront_id"
        const val EXTRA_SUCCESS_TITLE = "food_payment_success_title"
        const val EXTRA_SUCCESS_DETAILS = "food_payment_success_details"
        const val EXTRA_STORE_NAME = "food_payment_store_name"
        const val EXTRA_OPERATION_ID = "food_payment_operation_id"
        const val EXTRA_PAYMENT_URL = "food_payment_url"
        const val EXTRA_METHOD = "food_payment_method"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_customer_payment_waiting)
        WindowInsetsHelper.applyToContentRoot(this)

        val title = intent.getStringExtra(EXTRA_SUCCESS_TITLE).orEmpty()
            .ifBlank { getString(R.string.food_customer_order_title, intent.getIntExtra(EXTRA_ORDER_ID, 0)) }
        findViewById<TextView>(R.id.foodPaymentWaitingTitle).text = title
        findViewById<TextView>(R.id.foodPaymentWaitingDetails).text = intent.getStringExtra(EXTRA_SUCCESS_DETAILS).orEmpty()
        findViewById<TextView>(R.id.foodPaymentWaitingStore).text = intent.getStringExtra(EXTRA_STORE_NAME).orEmpty()
        val method = when (intent.getStringExtra(EXTRA_METHOD)) {
            "online" -> "онлайн"
            "cash_courier" -> "наличными курьеру"
            "card_courier" -> "картой курьеру"
            "pay_on_pickup" -> "при получении"
            else -> "как договоритесь с заведением"
        }
        findViewById<TextView>(R.id.foodPaymentWaitingMethod).text = "Оплата: $method"

        val paymentUrl = intent.getStringExtra(EXTRA_PAYMENT_URL)
        val payBtn = findViewById<Button>(R.id.foodPaymentWaitingPayBtn)
        payBtn.visibility = if (paymentUrl.isNullOrBlank()) View.GONE else View.VISIBLE
        payBtn.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl))) }
        findViewById<Button>(R.id.foodPaymentWaitingDoneBtn).setOnClickListener { finish() }
    }
}
