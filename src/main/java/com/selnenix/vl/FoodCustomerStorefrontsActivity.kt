/*
 * Shows a customer the list of food storefronts and opens a storefront's catalog or the customer's
 * orders. Storefronts are fetched on a background thread, and the result is passed back to the UI
 * thread, where rows are built from a layout template. The user id arrives in the launching intent
 * and is forwarded to both follow-on screens, but only the orders button checks it.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import kotlin.concurrent.thread

class FoodCustomerStorefrontsActivity : AppCompatActivity() {
    private lateinit var statusText: TextView
    private lateinit var itemsContainer: LinearLayout
    /**
     * Zero means no usable user id was supplied, because a missing extra defaults to 0 and
     * negatives are clamped to 0.
     */
    private var userId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_customer_storefronts)
        WindowInsetsHelper.applyToContentRoot(this)
        findViewById<View>(R.id.foodCustomerStorefrontsBack).setOnClickListener { finish() }

        // A launch without the extra, or with something like -5, both end up as 0.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        statusText = findViewById(R.id.foodCustomerStorefrontsStatus)
        itemsContainer = findViewById(R.id.foodCustomerStorefrontsContainer)

        findViewById<Button>(R.id.foodCustomerStorefrontsMyOrdersBtn).setOnClickListener {
            // The orders screen is only opened for a positive id; otherwise the status line asks
            // the user to sign in instead.
            if (userId <= 0) {
                statusText.visibility = View.VISIBLE
                statusText.text = getString(R.string.food_customer_need_auth)
                return@setOnClickListener
            }
            startActivity(
                Intent(this, FoodCustomerOrdersActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
            )
        }

        loadStorefronts()
    }

    private fun loadStorefronts() {
        // Any earlier message is hidden before a new fetch, so a stale error or empty notice does
        // not linger.
        statusText.visibility = View.GONE
        thread {
            // Any exception from the fetch goes to onFailure, and both outcomes touch views only
            // inside runOnUiThread.
            runCatching {
                FoodMobileApi.fetchStorefronts()
            }.onSuccess { storefronts ->
                runOnUiThread { if (!isDestroyed) renderStorefronts(storefronts) }
            }.onFailure { error ->
                runOnUiThread {
                    statusText.visibility = View.VISIBLE
                    statusText.text = FoodCustomerErrorUi.message(this, error)
                }
            }
        }
    }

    private fun renderStorefronts(storefronts: List<FoodStorefrontDto>) {
        // Clearing first means a repeated render replaces the rows instead of appending
        // duplicates.
        itemsContainer.removeAllViews()
        if (storefronts.isEmpty()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_customer_storefronts_empty)
            return
        }

        storefronts.forEach { storefront ->
            val row = layoutInflater.inflate(R.layout.item_food_customer_storefront, itemsContainer, false)
            val title = row.findViewById<TextView>(R.id.foodCustomerStorefrontTitle)
            val desc = row.findViewById<TextView>(R.id.foodCustomerStorefrontDesc)
            val meta = row.findViewById<TextView>(R.id.foodCustomerStorefrontMeta)
            val statusBadge = row.findViewById<TextView>(R.id.foodCustomerStorefrontStatusBadge)
            val logo = row.findViewById<ImageView>(R.id.foodCustomerStorefrontLogo)

            title.text = storefront.title
            // A null or whitespace-only description is replaced by the shared "no description"
            // text.
            desc.text = storefront.description.orEmpty().ifBlank { getString(R.string.food_customer_no_description) }
            statusBadge.text = if (storefront.isOpen) {
                getString(R.string.food_customer_open)
            } else {
                getString(R.string.food_customer_closed)
            }
            statusBadge.setBackgroundResource(
                if (storefront.isOpen) R.drawable.bg_food_status_open else R.drawable.bg_food_status_closed
            )
            // Min and max ETA are passed as the two format arguments of the meta string.
            meta.text = getString(
                R.string.food_customer_storefront_eta_meta,
                storefront.minEtaMinutes,
                storefront.maxEtaMinutes
            )

            // The same tile icon is shown while loading, when the resolved URL is null, and when
            // loading fails.
            Glide.with(this)
                .load(NewsApi.resolveMediaUrl(storefront.logoUrl))
                .placeholder(R.drawable.ic_tile_food)
                .fallback(R.drawable.ic_tile_food)
                .error(R.drawable.ic_tile_food)
                .centerCrop()
                .into(logo)

            // The user id is forwarded even when it is 0, together with the storefront id and
            // title under plain string keys.
            row.setOnClickListener {
                startActivity(
                    Intent(this, FoodCustomerCatalogActivity::class.java)
                        .putExtra(EXTRA_USER_ID, userId)
                        .putExtra("food_customer_storefront_id", storefront.id)
                        .putExtra("food_customer_storefront_title", storefront.title)
                )
            }
            itemsContainer.addView(row)
        }
    }

    companion object {
        /**
         * Used both for reading the incoming id and for the orders and catalog intents.
         */
        const val EXTRA_USER_ID = "food_customer_user_id"
    }
}
