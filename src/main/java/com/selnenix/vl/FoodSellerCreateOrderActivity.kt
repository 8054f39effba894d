/*
 * Shows the seller's create-order Compose screen for a user and organization taken from the
 * launching intent. Those values feed the view model's factory, and data loading starts in
 * onCreate before the content is set. Back just finishes; opening an order passes the same three
 * values plus the order id to the order detail activity.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.selnenix.vl.food_seller.call.components.FreeCourierCallTheme
import com.selnenix.vl.food_seller.createorder.CreateOrderViewModel
import com.selnenix.vl.food_seller.createorder.components.CreateOrderScreen

class FoodSellerCreateOrderActivity : AppCompatActivity() {
    /**
     * Missing or negative extras become 0, so the view model never receives a negative id. The
     * getter is renamed on the JVM, where Context's hidden getUserId() would clash with it.
     */
    @get:JvmName("getFoodUserId")
    private val userId by lazy { intent.getIntExtra("food_user_id", 0).coerceAtLeast(0) }
    /**
     * A missing or negative extra becomes 0, as with the user id.
     */
    private val organizationId by lazy { intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0) }
    /**
     * A missing name becomes an empty string, never null.
     */
    private val organizationName by lazy { intent.getStringExtra("food_organization_name").orEmpty() }

    /**
     * The factory reads the lazy extras only when vm is first touched in onCreate, when the intent
     * is already available.
     */
    private val vm: CreateOrderViewModel by viewModels {
        CreateOrderViewModel.Factory(application, userId, organizationId, organizationName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        vm.loadInitialData()
        setContent {
            FreeCourierCallTheme {
                CreateOrderScreen(
                    vm = vm,
                    onBack = { finish() },
                    onOrderClick = { orderId -> openOrderDetail(orderId) },
                )
            }
        }
    }

    private fun openOrderDetail(orderId: Int) {
        startActivity(
            Intent(this, FoodSellerOrderDetailActivity::class.java)
                .putExtra("food_user_id", userId)
                .putExtra("food_organization_id", organizationId)
                .putExtra("food_organization_name", organizationName)
                .putExtra("food_seller_order_id", orderId)
        )
        // Finishing removes this screen, so Back from the order detail does not return here.
        finish()
    }
}
