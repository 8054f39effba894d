/*
 * Lists a seller organization's QR ad campaigns and opens a campaign's detail screen on selection.
 * It needs positive user and organization ids from the intent. It keeps the view model in a field
 * so that onResume can reload it, for example after the user returns from a detail screen.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.food_seller.qrads.SellerQrAdsScreen
import com.selnenix.vl.food_seller.qrads.SellerQrAdsViewModel

class FoodSellerQrAdsActivity : AppCompatActivity() {

    /**
     * Stays null when onCreate returns early on bad ids.
     */
    private var vm: SellerQrAdsViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        val organizationId =
            intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        val organizationName = intent.getStringExtra("food_organization_name").orEmpty()
        // Both ids must be positive. A missing or negative extra becomes 0 and ends the activity
        // here.
        if (userId <= 0 || organizationId <= 0) {
            finish()
            return
        }
        val viewModel = ViewModelProvider(
            this,
            SellerQrAdsViewModel.Factory(application, userId, organizationId),
        )[SellerQrAdsViewModel::class.java]
        vm = viewModel
        setContent {
            SellerQrAdsScreen(
                viewModel,
                { finish() },
                { campaign ->
                    startActivity(
                        FoodSellerStorefrontShared.withBaseExtras(
                            Intent(this@FoodSellerQrAdsActivity, FoodSellerQrAdDetailActivity::class.java),
                            userId,
                            organizationId,
                            organizationName,
                        ).putExtra(FoodSellerQrAdDetailActivity.EXTRA_CAMPAIGN_ID, campaign.id)
                            .putExtra(FoodSellerQrAdDetailActivity.EXTRA_CAMPAIGN_TITLE, campaign.title),
                    )
                },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // The safe call skips the reload while vm is null.
        vm?.reload()
    }
}
