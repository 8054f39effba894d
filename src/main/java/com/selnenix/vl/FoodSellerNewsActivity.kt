/*
 * Hosts the seller news list. It reads the user and organization ids from the launching intent,
 * builds a SellerNewsViewModel through its factory and shows SellerNewsScreen. Tapping an item
 * starts FoodSellerNewsDetailActivity with the same base extras plus that item's id. Each resume
 * asks the view model to reload.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.food_seller.news.SellerNewsScreen
import com.selnenix.vl.food_seller.news.SellerNewsViewModel

class FoodSellerNewsActivity : AppCompatActivity() {

    /**
     * Null until onCreate passes the id check, so onResume skips the reload before then.
     */
    private var vm: SellerNewsViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        val organizationId = intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        val organizationName = intent.getStringExtra("food_organization_name").orEmpty()
        // A missing extra reads as 0 and negatives are clamped to 0, so both cases end the
        // activity here before any view model is made.
        if (userId <= 0 || organizationId <= 0) {
            finish()
            return
        }
        val factory = SellerNewsViewModel.Factory(application, userId, organizationId)
        val model = ViewModelProvider(this, factory)[SellerNewsViewModel::class.java]
        vm = model
        setContent {
            SellerNewsScreen(
                viewModel = model,
                onBack = { finish() },
                onOpenDetail = { newId ->
                    startActivity(
                        Intent(this, FoodSellerNewsDetailActivity::class.java)
                            .let { FoodSellerStorefrontShared.withBaseExtras(it, userId, organizationId, organizationName) }
                            .putExtra(FoodSellerNewsDetailActivity.EXTRA_NEWS_ID, newId),
                    )
                },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        vm?.reload()
    }
}
