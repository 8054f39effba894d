/*
 * Hosts the seller storefront hub: it reads a user id, organization id and organization name from
 * the launching intent, builds a view model from them, and renders a Compose screen whose
 * callbacks open the seller's other screens. Each navigation callback starts another activity with
 * an intent passed through FoodSellerStorefrontShared.withBaseExtras along with the same three
 * values. The courier action opens FoodSellerFreeCourierDialog instead of starting an activity.
 * onCreate must run before onResume, because onResume calls load on the view model that onCreate
 * assigns.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.food_seller.storefront.FoodSellerStorefrontViewModel
import com.selnenix.vl.food_seller.storefront.components.FoodSellerStorefrontScreen

class FoodSellerStorefrontActivity : AppCompatActivity() {

    /**
     * These are the intent keys read in onCreate. The two id keys are read with getIntExtra, so a
     * caller that stores them as another type gets the default 0.
     */
    companion object {
        const val EXTRA_USER_ID = "food_user_id"
        const val EXTRA_ORGANIZATION_ID = "food_organization_id"
        const val EXTRA_ORGANIZATION_NAME = "food_organization_name"
    }

    /**
     * These hold the cleaned intent values. The navigation lambdas read these fields when a button
     * is tapped, so every child screen gets the same user, organization id and name.
     */
    private var userId = 0
    private var organizationId = 0
    private var organizationName = ""
    /**
     * This is lateinit because onCreate assigns it, and onCreate always runs before onResume,
     * where load is called.
     */
    private lateinit var viewModel: FoodSellerStorefrontViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing extra reads as 0 and a negative one is clamped up, so -5 becomes 0. The ids
        // passed to the factory and to child intents are therefore never negative.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        organizationId = intent.getIntExtra(EXTRA_ORGANIZATION_ID, 0).coerceAtLeast(0)
        // A missing name becomes an empty string rather than null. This raw value, not the header
        // title, is what the factory and the child screens receive.
        organizationName = intent.getStringExtra(EXTRA_ORGANIZATION_NAME).orEmpty()

        // The factory hands the application and the three cleaned values to the view model.
        val factory = FoodSellerStorefrontViewModel.Factory(
            application = application,
            userId = userId,
            organizationId = organizationId,
            organizationName = organizationName,
        )
        // ViewModelProvider returns the existing view model after a configuration change. The
        // factory only runs when this activity's store holds no instance yet.
        viewModel = ViewModelProvider(this, factory)[FoodSellerStorefrontViewModel::class.java]

        // A blank or empty name, such as "  ", falls back to the formatted resource string with
        // organizationId filled in, for example 42. This title is used only for display.
        val headerTitle = organizationName.ifBlank { getString(R.string.food_seller_org_fallback, organizationId) }

        setContent {
            // Every callback except onBack and onCourier starts an activity. They use this
            // activity as the context and read the fields above at tap time.
            FoodSellerStorefrontScreen(
                vm = viewModel,
                orgName = headerTitle,
                onBack = { finish() },
                onProducts = {
                    startActivity(
                        FoodSellerStorefrontShared.withBaseExtras(
                            Intent(
                                this@FoodSellerStorefrontActivity,
                                FoodSellerProductsActivity::class.java,
                            ),
                            userId,
                            organizationId,
                            organizationName,
                        ),
                    )
                },
                onOrders = {
                    startActivity(
                        FoodSellerStorefrontShared.withBaseExtras(
                            Intent(
                                this@FoodSellerStorefrontActivity,
                                FoodSellerOrdersActivity::class.java,
                            ),
                            userId,
                            organizationId,
                            organizationName,
                        ),
                    )
                },
                onNews = {
                    startActivity(
                        FoodSellerStorefrontShared.withBaseExtras(
                            Intent(
                                this@FoodSellerStorefrontActivity,
                                FoodSellerNewsActivity::class.java,
                            ),
                            userId,
                            organizationId,
                            organizationName,
                        ),
                    )
                },
                onQrAds = {
                    startActivity(
                        FoodSellerStorefrontShared.withBaseExtras(
                            Intent(
                                this@FoodSellerStorefrontActivity,
                                FoodSellerQrAdsActivity::class.java,
                            ),
                            userId,
                            organizationId,
                            organizationName,
                        ),
                    )
                },
                onCourier = {
                    FoodSellerFreeCourierDialog.show(
                        activity = this@FoodSellerStorefrontActivity,
                        userId = userId,
                        organizationId = organizationId,
                        organizationName = organizationName,
                    )
                },
                onDeliveries = {
                    startActivity(
                        FoodSellerStorefrontShared.withBaseExtras(
                            Intent(
                                this@FoodSellerStorefrontActivity,
                                FoodSellerDeliveriesActivity::class.java,
                            ),
                            userId,
                            organizationId,
                            organizationName,
                        ),
                    )
                },
                onFinance = {
                    startActivity(
                        FoodSellerStorefrontShared.withBaseExtras(
                            Intent(
                                this@FoodSellerStorefrontActivity,
                                FoodSellerFinanceActivity::class.java,
                            ),
                            userId,
                            organizationId,
                            organizationName,
                        ),
                    )
                },
                onNotifications = {
                    startActivity(
                        FoodSellerStorefrontShared.withBaseExtras(
                            Intent(
                                this@FoodSellerStorefrontActivity,
                                FoodSellerNotificationsActivity::class.java,
                            ),
                            userId,
                            organizationId,
                            organizationName,
                        ),
                    )
                },
                onSettings = {
                    startActivity(
                        FoodSellerStorefrontShared.withBaseExtras(
                            Intent(
                                this@FoodSellerStorefrontActivity,
                                FoodSellerSettingsActivity::class.java,
                            ),
                            userId,
                            organizationId,
                            organizationName,
                        ),
                    )
                },
            )
        }
    }

    /**
     * This runs on the first display and again each time the activity comes back to the
     * foreground, including after a screen opened from here closes.
     */
    override fun onResume() {
        super.onResume()
        // Because of this, load is called again on every return, not just once after creation.
        viewModel.load()
    }
}
