/*
 * Shows one QR ad campaign for a seller. It reads the user, organization and campaign ids plus the
 * campaign title from the intent, closes at once if any id is not positive, and otherwise builds
 * the detail view model and screen.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.food_seller.qrads.SellerQrAdDetailScreen
import com.selnenix.vl.food_seller.qrads.SellerQrAdDetailViewModel

class FoodSellerQrAdDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        val organizationId =
            intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        val campaignId = intent.getIntExtra(EXTRA_CAMPAIGN_ID, 0).coerceAtLeast(0)
        val campaignTitle = intent.getStringExtra(EXTRA_CAMPAIGN_TITLE).orEmpty()
        // coerceAtLeast maps missing or negative extras to 0, so this check also rejects them. The
        // return stops the view model and content from being created.
        if (userId <= 0 || organizationId <= 0 || campaignId <= 0) {
            finish()
            return
        }
        val viewModel = ViewModelProvider(
            this,
            SellerQrAdDetailViewModel.Factory(application, userId, organizationId, campaignId, campaignTitle),
        )[SellerQrAdDetailViewModel::class.java]
        setContent {
            SellerQrAdDetailScreen(viewModel, { finish() })
        }
    }

    /**
     * The list screen uses these keys when it opens a campaign.
     */
    companion object {
        const val EXTRA_CAMPAIGN_ID = "campaign_id"
        const val EXTRA_CAMPAIGN_TITLE = "campaign_title"
    }
}
