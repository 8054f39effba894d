/*
 * Shows the seller finance screen for a user and organization whose ids come from intent extras,
 * with missing or negative values clamped to 0. The view model is built through its factory, and
 * load runs on every resume, so it runs again each time the activity returns to the foreground.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.food_seller.finance.FoodSellerFinanceViewModel
import com.selnenix.vl.food_seller.finance.components.FoodSellerFinanceScreen

class FoodSellerFinanceActivity : AppCompatActivity() {
    private lateinit var viewModel: FoodSellerFinanceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // These extra keys are plain literals, so the launching intent must use exactly these
        // strings.
        val userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        val organizationId = intent
            .getIntExtra("food_organization_id", 0)
            .coerceAtLeast(0)
        val factory = FoodSellerFinanceViewModel.Factory(
            application = application,
            userId = userId,
            organizationId = organizationId
        )
        viewModel = ViewModelProvider(this, factory)[FoodSellerFinanceViewModel::class.java]

        setContent {
            FoodSellerFinanceScreen(
                vm = viewModel,
                onBack = ::finish
            )
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.load()
    }
}
