/*
 * Shows a food seller's order detail: reads the user, organization and order ids from the
 * launching intent, stops the new-order ringing service, and builds a view model from those values
 * for the Compose screen to render. The view model reloads on every resume. Screen callbacks
 * either open the phone dialer with the customer's number or start the order chat in seller mode,
 * using the ids kept in fields.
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
import com.selnenix.vl.food_seller.orderdetail.FoodSellerOrderDetailScreen
import com.selnenix.vl.food_seller.orderdetail.FoodSellerOrderDetailViewModel

class FoodSellerOrderDetailActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_ORDER_ID = "food_seller_order_id"
    }

    private var organizationId: Int = 0
    private var userId: Int = 0
    private lateinit var viewModel: FoodSellerOrderDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Missing extras default to 0 and negative ones are raised to 0, so 0 means no valid id;
        // openStorefrontChat relies on this.
        userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        organizationId = intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        val organizationName = intent.getStringExtra("food_organization_name").orEmpty()
        val orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0).coerceAtLeast(0)

        // Ringing is stopped as soon as the detail opens, before the view model is built.
        stopFoodOrderRinging()

        viewModel = ViewModelProvider(
            this,
            FoodSellerOrderDetailViewModel.Factory(application, userId, organizationId, organizationName, orderId),
        )[FoodSellerOrderDetailViewModel::class.java]

        setContent {
            FoodSellerOrderDetailScreen(
                vm = viewModel,
                onBack = ::finish,
                onCall = ::dialCustomerPhone,
                onChat = ::openStorefrontChat,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, including the first one after onCreate, so data is refreshed when
        // the seller returns from the dialer or chat.
        viewModel.load()
    }

    private fun dialCustomerPhone(phone: String) {
        // Keeps only digits and '+', so "+7 (900) 12-34" becomes "+79001234"; input of only '+'
        // signs still shows the missing-number toast.
        val digits = phone.filter { it.isDigit() || it == '+' }
        if (digits.none { it.isDigit() }) {
            Toast.makeText(this, getString(R.string.food_seller_order_call_missing), Toast.LENGTH_SHORT).show()
            return
        }
        // A failed start, such as no app handling ACTION_DIAL, shows an error toast instead of
        // crashing.
        runCatching {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(digits)}"))
            startActivity(intent)
        }.onFailure {
            Toast.makeText(this, getString(R.string.food_seller_order_call_error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openStorefrontChat(orderId: Int) {
        // Any non-positive id returns silently with no message to the user.
        if (orderId <= 0 || userId <= 0 || organizationId <= 0) return
        startActivity(
            Intent(this, FoodOrderChatActivity::class.java)
                .putExtra("food_order_chat_user_id", userId)
                .putExtra("food_order_chat_order_id", orderId)
                .putExtra("food_order_chat_organization_id", organizationId)
                .putExtra("food_order_chat_mode", "seller"),
        )
    }

    private fun stopFoodOrderRinging() {
        val intent = Intent(this, FoodNewOrderRingingService::class.java).apply {
            action = "food_order_ringing_stop"
        }
        // A failure to start the service is ignored.
        runCatching { startService(intent) }
    }
}
