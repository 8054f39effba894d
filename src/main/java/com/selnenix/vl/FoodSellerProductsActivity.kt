/*
 * Shows one organization's product list for a seller and opens the product form for adding or
 * editing. The user and organization ids from the launch intent build the view model's factory,
 * and the screen gets callbacks to close or to open the form. The list reloads in onResume and
 * again when the form returns RESULT_OK.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel
import com.selnenix.vl.food_seller.products.components.FoodSellerProductsScreen

class FoodSellerProductsActivity : AppCompatActivity() {

    private lateinit var viewModel: FoodSellerProductsViewModel
    private var userId: Int = 0
    private var organizationId: Int = 0
    private var organizationName: String = ""

    /**
     * Registered as a property initializer so it exists before the activity starts. The callback
     * reads viewModel, which onCreate has set by the time any form can return.
     */
    private val productFormLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                viewModel.load()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing extra and any negative value both become 0. Unlike the other seller screens,
        // this one does not finish on a zero id.
        userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        organizationId = intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        organizationName = intent.getStringExtra("food_organization_name").orEmpty()

        viewModel = ViewModelProvider(
            this,
            FoodSellerProductsViewModel.Factory(application, userId, organizationId)
        )[FoodSellerProductsViewModel::class.java]

        // Used only for the screen title. A blank name shows the fallback string formatted with
        // the organization id, for example the id 7.
        val resolvedOrgName = organizationName.ifBlank { getString(R.string.food_seller_org_fallback, organizationId) }

        setContent {
            FoodSellerProductsScreen(
                viewModel,
                resolvedOrgName,
                { finish() },
                { categoryId, categoryName, product ->
                    productFormLauncher.launch(
                        FoodSellerProductFormActivity.createIntent(
                            this@FoodSellerProductsActivity,
                            userId,
                            organizationId,
                            organizationName,
                            FoodSellerCategoryDto(
                                categoryId ?: 0,
                                0,
                                categoryName,
                                0,
                                true
                            ),
                            product
                        )
                    )
                }
            )
        }
    }

    /**
     * Runs after onCreate and every time the activity comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        viewModel.load()
    }
}
