/*
 * Shows the seller's order list for one organization, taken from the launch extras. onCreate reads
 * the ids, builds the view model through its factory, and gives the Compose screen callbacks that
 * finish, open the create or detail activities with the same extras, or dial a phone. load() is
 * called on every resume and then every 30 seconds while the screen stays resumed.
 */
package com.selnenix.vl

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selnenix.vl.food_seller.orders.FoodSellerOrdersScreen
import com.selnenix.vl.food_seller.orders.FoodSellerOrdersViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FoodSellerOrdersActivity : AppCompatActivity() {

    private companion object {
        const val ORDERS_POLL_INTERVAL_MS = 30_000L
    }

    private var userId = 0
    private var organizationId = 0
    private var organizationName = ""
    private lateinit var viewModel: FoodSellerOrdersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing or negative extra becomes 0, for example -5 becomes 0.
        userId = (intent.getIntExtra("food_user_id", 0)).coerceAtLeast(0)
        organizationId = (intent.getIntExtra("food_organization_id", 0)).coerceAtLeast(0)
        organizationName = intent.getStringExtra("food_organization_name") ?: ""

        viewModel = androidx.lifecycle.ViewModelProvider(
            this,
            FoodSellerOrdersViewModel.Factory(application, userId, organizationId, organizationName)
        )[FoodSellerOrdersViewModel::class.java]

        setContent {
            FoodSellerOrdersScreen(
                vm = viewModel,
                onBack = { finish() },
                onCreateOrder = { openCreateOrder() },
                onOpenOrder = { orderId -> openOrder(orderId) },
                onCall = { phone ->
                    dialCustomerPhone(phone)
                }
            )
        }

        // Reload the orders periodically while the screen is resumed
        lifecycleScope.launch {
            // The block is cancelled when the screen leaves RESUMED and starts again from the
            // first delay on the next resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Waiting first avoids repeating the load() that onResume has just made.
                delay(ORDERS_POLL_INTERVAL_MS)
                while (true) {
                    viewModel.load()
                    delay(ORDERS_POLL_INTERVAL_MS)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.load()
    }

    private fun openCreateOrder() {
        startActivity(
            Intent(this, FoodSellerCreateOrderActivity::class.java)
                .putExtra("food_user_id", userId)
                .putExtra("food_organization_id", organizationId)
                .putExtra("food_organization_name", organizationName)
        )
    }

    /**
     * The detail screen gets the same organization context plus the order id.
     */
    private fun openOrder(orderId: Int) {
        startActivity(
            Intent(this, FoodSellerOrderDetailActivity::class.java)
                .putExtra("food_user_id", userId)
                .putExtra("food_organization_id", organizationId)
                .putExtra("food_organization_name", organizationName)
                .putExtra("food_seller_order_id", orderId)
        )
    }

    private fun dialCustomerPhone(phone: String) {
        // Keeps only digits and '+', so "+7 (900) 123-45" becomes "+790012345".
        val clean = buildString {
            phone.forEach { ch ->
                if (ch.isDigit() || ch == '+') append(ch)
            }
        }
        // Input with no digits or '+', such as "n/a", shows a toast instead of opening the dialer.
        if (clean.isBlank()) {
            Toast.makeText(this, getString(R.string.food_seller_order_call_missing), Toast.LENGTH_SHORT).show()
            return
        }
        // If starting the activity throws, for example when no app handles the intent, the user
        // gets an error toast instead of a crash.
        runCatching {
            // ACTION_DIAL only fills in the dialer, and Uri.encode escapes '+' in the tel: URI.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(clean)}")))
        }.onFailure {
            Toast.makeText(this, getString(R.string.food_seller_order_call_error), Toast.LENGTH_SHORT).show()
        }
    }
}
