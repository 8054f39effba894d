/*
 * Opens a tracking screen for one seller delivery using values from the launching intent. onCreate
 * reads and clamps the extras, then builds the tracking view model through its factory with the
 * user, organization, delivery and timezone. It passes that view model and a display title to the
 * Compose screen. The view model's start and stop calls follow onStart and onStop, so they track
 * the activity's visibility.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveryTrackViewModel
import com.selnenix.vl.food_seller.deliveries.components.FoodSellerDeliveryTrackScreen

class FoodSellerDeliveryTrackActivity : AppCompatActivity() {
    private lateinit var viewModel: FoodSellerDeliveryTrackViewModel
    private var organizationId = 0
    private var organizationName = ""
    private var deliveryId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing extra gives 0 and a negative one is raised to 0, so the factory never receives
        // a negative id.
        val userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        organizationId = intent.getIntExtra(EXTRA_ORGANIZATION_ID, 0).coerceAtLeast(0)
        organizationName = intent.getStringExtra(EXTRA_ORGANIZATION_NAME).orEmpty()
        deliveryId = intent.getIntExtra(EXTRA_DELIVERY_ID, 0).coerceAtLeast(0)
        // An absent or whitespace-only timezone extra falls back to Europe/Moscow.
        val timeZone = intent.getStringExtra(EXTRA_SERVICE_CITY_TIMEZONE)
            .orEmpty()
            .ifBlank { "Europe/Moscow" }

        val factory = FoodSellerDeliveryTrackViewModel.Factory(
            application = application,
            userId = userId,
            organizationId = organizationId,
            deliveryId = deliveryId,
            timezone = timeZone
        )
        // Because the provider is scoped to this activity, it returns the same view model after a
        // configuration change instead of calling the factory again.
        viewModel = ViewModelProvider(this, factory)[FoodSellerDeliveryTrackViewModel::class.java]

        // A blank name is replaced by a formatted resource built from the id, so organization 12
        // with an empty name still gets a title.
        val orgTitle = if (organizationName.isBlank()) {
            getString(R.string.food_seller_org_fallback, organizationId)
        } else {
            organizationName
        }

        setContent {
            FoodSellerDeliveryTrackScreen(
                vm = viewModel,
                deliveryId = deliveryId,
                deliveryPublicCode = intent.getStringExtra(EXTRA_DELIVERY_PUBLIC_CODE).orEmpty(),
                organizationName = orgTitle,
                onBack = ::finish
            )
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel.start()
    }

    override fun onStop() {
        viewModel.stop()
        super.onStop()
    }

    companion object {
        const val EXTRA_USER_ID = "food_seller_delivery_track_user_id"
        const val EXTRA_ORGANIZATION_ID = "food_seller_delivery_track_organization_id"
        const val EXTRA_ORGANIZATION_NAME = "food_seller_delivery_track_organization_name"
        const val EXTRA_DELIVERY_ID = "food_seller_delivery_track_delivery_id"
        const val EXTRA_DELIVERY_PUBLIC_CODE = "food_seller_delivery_track_delivery_public_code"
        const val EXTRA_SERVICE_CITY_TIMEZONE = "food_seller_delivery_track_service_city_timezone"
    }
}
