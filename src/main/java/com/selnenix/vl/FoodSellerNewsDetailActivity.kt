/*
 * Shows a single seller news item. It takes the user, organization and news ids from the intent
 * and finishes at once unless all three are positive. Otherwise it shows SellerNewsDetailScreen,
 * backed by a view model built from those ids.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.food_seller.news.SellerNewsDetailScreen
import com.selnenix.vl.food_seller.news.SellerNewsDetailViewModel

class FoodSellerNewsDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        val organizationId = intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        // This id is not clamped like the others, but the check below rejects zero and negative
        // values alike.
        val newsId = intent.getIntExtra(EXTRA_NEWS_ID, 0)
        if (userId <= 0 || organizationId <= 0 || newsId <= 0) {
            finish()
            return
        }
        val factory = SellerNewsDetailViewModel.Factory(application, userId, organizationId, newsId)
        val model = ViewModelProvider(this, factory)[SellerNewsDetailViewModel::class.java]
        setContent {
            SellerNewsDetailScreen(viewModel = model, onBack = { finish() })
        }
    }

    companion object {
        /**
         * Extra key that the list screen uses to pass the selected item's id.
         */
        const val EXTRA_NEWS_ID: String = "food_seller_news_id"
    }
}
