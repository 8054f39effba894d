/*
 * Shows one storefront's products to a customer and lets them set a quantity for each product,
 * saving every change to FoodCartStore under the current user and storefront. onCreate reads the
 * ids from the launching Intent and loads the saved cart. It then fetches the storefront and its
 * products on a background thread and renders category chips, product rows and the total on the UI
 * thread. The products list, selectedCategoryId and quantities are shared by every render method.
 * onResume reloads the cart and the active-orders badge, so changes made on other screens appear
 * when the user returns.
 */
package com.selnenix.vl

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlin.concurrent.thread

class FoodCustomerCatalogActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var storefrontStatusDot: View
    private lateinit var storefrontMetaText: TextView
    private lateinit var categoryWrap: LinearLayout
    private lateinit var categoryChips: ChipGroup
    private lateinit var productsContainer: LinearLayout
    private lateinit var totalText: TextView
    private lateinit var ordersBtn: FrameLayout
    private lateinit var ordersBadgeText: TextView
    private lateinit var cartBtn: FrameLayout
    private lateinit var cartBadgeText: TextView

    /**
     * Zero stands for "no id" here: a zero userId hides the orders badge, and a zero storefrontId
     * stops the catalog from loading.
     */
    private var userId = 0
    private var storefrontId = 0
    private var storefrontTitle: String = ""
    /**
     * Null means the "all" chip is checked and the product list is not filtered.
     */
    private var selectedCategoryId: Int? = null
    /**
     * Stays empty until loadCatalog succeeds; onResume checks whether it is empty to decide if the
     * rows can be redrawn.
     */
    private var products: List<FoodPublicProductDto> = emptyList()
    /**
     * Maps product id to quantity; the minus button removes an entry when it reaches zero, and the
     * plus button caps each quantity at 99.
     */
    private val quantities = mutableMapOf<Int, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_customer_catalog)
        WindowInsetsHelper.applyToContentRoot(this)

        findViewById<View>(R.id.foodCustomerCatalogBack).setOnClickListener { finish() }
        // A missing extra and a negative extra both become 0, which the later checks treat as
        // invalid.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        storefrontId = intent.getIntExtra(EXTRA_STOREFRONT_ID, 0).coerceAtLeast(0)
        storefrontTitle = intent.getStringExtra(EXTRA_STOREFRONT_TITLE).orEmpty()

        findViewById<TextView>(R.id.foodCustomerCatalogTitle).text = storefrontTitle.ifBlank { getString(R.string.food_customer_catalog_title) }
        statusText = findViewById(R.id.foodCustomerCatalogStatus)
        storefrontMetaText = findViewById(R.id.foodCustomerCatalogMeta)
        storefrontStatusDot = findViewById(R.id.foodCustomerCatalogStatusDot)
        categoryWrap = findViewById(R.id.foodCustomerCategoryWrap)
        categoryChips = findViewById(R.id.foodCustomerCategoryChips)
        productsContainer = findViewById(R.id.foodCustomerProductsContainer)
        totalText = findViewById(R.id.foodCustomerTotal)
        ordersBtn = findViewById(R.id.foodCustomerCatalogOrdersBtn)
        ordersBadgeText = findViewById(R.id.foodCustomerCatalogOrdersBadge)
        cartBtn = findViewById(R.id.foodCustomerCatalogCartBtn)
        cartBadgeText = findViewById(R.id.foodCustomerCatalogCartBadge)
        ordersBtn.setOnClickListener { openOrders() }
        cartBtn.setOnClickListener { openCart() }

        // The cart loads before the catalog, so the item count shows at once; the amount stays 0
        // until products arrive, because unknown prices count as 0 in updateTotal.
        loadLocalCart()
        loadCatalog()
    }

    /**
     * This also runs right after onCreate, so the first start loads the cart twice; the rows are
     * redrawn only when products have already loaded.
     */
    override fun onResume() {
        super.onResume()
        loadLocalCart()
        loadActiveOrdersBadge()
        if (products.isNotEmpty()) {
            renderProducts()
            updateTotal()
        }
    }

    /**
     * Replaces the map instead of merging into it, so items removed on the cart screen disappear
     * here too.
     */
    private fun loadLocalCart() {
        quantities.clear()
        quantities.putAll(FoodCartStore.loadQuantities(this, userId, storefrontId))
        updateTotal()
    }

    private fun loadActiveOrdersBadge() {
        // Without a user there is nothing to query, so the badge is hidden and no request is made.
        if (userId <= 0) {
            ordersBadgeText.visibility = View.GONE
            return
        }
        // The request runs on a plain thread; the result is posted back with runOnUiThread,
        // because views can only be changed on the main thread.
        thread {
            val result = runCatching { FoodMobileApi.fetchOrders(userId, "all") }
            runOnUiThread {
                // Only orders that are still in progress count toward the badge
                val activeCount = result.getOrNull()
                    .orEmpty()
                    .count { it.status.trim().lowercase() in ACTIVE_ORDER_STATUSES }
                // A failed fetch gives an empty list, so the badge is hidden instead of showing an
                // error; statuses "new", " READY ", "done" count as 2.
                if (activeCount <= 0) {
                    ordersBadgeText.visibility = View.GONE
                } else {
                    ordersBadgeText.visibility = View.VISIBLE
                    // The badge never shows more than 99.
                    ordersBadgeText.text = getString(R.string.food_customer_cart_badge_count, activeCount.coerceAtMost(99))
                }
            }
        }
    }

    private fun loadCatalog() {
        // With no valid storefront, the screen shows an error and makes no request.
        if (storefrontId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_customer_bad_storefront)
            return
        }
        statusText.visibility = View.GONE
        thread {
            // The two fetches run one after the other on the same thread; if the storefront fetch
            // fails, its error is shown and the product error is ignored.
            val storefrontResult = runCatching { FoodMobileApi.fetchStorefrontById(storefrontId) }
            val itemsResult = runCatching { FoodMobileApi.fetchProducts(storefrontId) }
            runOnUiThread {
                // The requests can finish after the user has left, so views are not touched once
                // the activity is destroyed.
                if (isDestroyed) return@runOnUiThread
                if (storefrontResult.isFailure) {
                    statusText.visibility = View.VISIBLE
                    // The generic network-error exception is built only when the failed Result has
                    // no exception.
                    statusText.text = FoodCustomerErrorUi.message(this, storefrontResult.exceptionOrNull() ?: IllegalStateException(getString(R.string.food_customer_network_error)))
                    return@runOnUiThread
                }
                if (itemsResult.isFailure) {
                    statusText.visibility = View.VISIBLE
                    statusText.text = FoodCustomerErrorUi.message(this, itemsResult.exceptionOrNull() ?: IllegalStateException(getString(R.string.food_customer_network_error)))
                    return@runOnUiThread
                }
                // getOrThrow cannot throw here, because both failures have already returned.
                val storefront = storefrontResult.getOrThrow()
                products = itemsResult.getOrThrow()
                storefrontStatusDot.setBackgroundResource(
                    if (storefront.isOpen) R.drawable.bg_food_status_dot_open else R.drawable.bg_food_status_dot_closed,
                )
                // Combines the open or closed label with the minimum and maximum delivery time in
                // minutes.
                storefrontMetaText.text = getString(
                    R.string.food_customer_storefront_meta,
                    if (storefront.isOpen) getString(R.string.food_customer_open) else getString(R.string.food_customer_closed),
                    storefront.minEtaMinutes,
                    storefront.maxEtaMinutes,
                )
                // Chips go first because renderCategoryChips may clear a selected category that no
                // longer exists, and renderProducts filters by that selection; the total is
                // recomputed now that prices are known.
                renderCategoryChips()
                renderProducts()
                updateTotal()
            }
        }
    }

    /**
     * Rebuilds the whole chip group on every call; chip clicks call it again to move the checked
     * state instead of relying on ChipGroup selection.
     */
    private fun renderCategoryChips() {
        if (products.isEmpty()) {
            selectedCategoryId = null
            categoryWrap.visibility = View.GONE
            categoryChips.removeAllViews()
            return
        }

        // Products are grouped by categoryId, and each category takes its title from its first
        // product. Titles are sorted ignoring case, so categories 3 "Soups" and 1 "drinks" appear
        // as drinks, Soups.
        val categories = products
            .groupBy { it.categoryId }
            .map { (id, list) ->
                val title = list.firstOrNull()?.categoryName.orEmpty().ifBlank {
                    getString(R.string.food_customer_category_fallback, id)
                }
                id to title
            }
            .sortedBy { it.second.lowercase() }

        // Drop a selection whose category no longer exists
        if (selectedCategoryId != null && categories.none { it.first == selectedCategoryId }) {
            selectedCategoryId = null
        }

        categoryWrap.visibility = View.VISIBLE
        categoryChips.removeAllViews()

        // The "all" chip always comes first and is checked only when no category is selected.
        val allChip = Chip(this).apply {
            text = getString(R.string.food_customer_category_all)
            isCheckable = true
            isChecked = selectedCategoryId == null
            styleCategoryChip(this, isChecked)
            setOnClickListener {
                selectedCategoryId = null
                renderCategoryChips()
                renderProducts()
            }
        }
        categoryChips.addView(allChip)

        // Each category chip stores its own id in its click handler, so a click selects exactly
        // that category.
        categories.forEach { (categoryId, title) ->
            val chip = Chip(this).apply {
                text = title
                isCheckable = true
                isChecked = selectedCategoryId == categoryId
                styleCategoryChip(this, isChecked)
                setOnClickListener {
                    selectedCategoryId = categoryId
                    renderCategoryChips()
                    renderProducts()
                }
            }
            categoryChips.addView(chip)
        }
    }

    /**
     * Clears and re-inflates every row; each row's buttons keep a reference to that row's quantity
     * view and product.
     */
    private fun renderProducts() {
        productsContainer.removeAllViews()
        val filteredProducts = selectedCategoryId?.let { categoryId ->
            products.filter { it.categoryId == categoryId }
        } ?: products
        // An empty list shows a message, with different wording for an empty catalog and an empty
        // category.
        if (filteredProducts.isEmpty()) {
            val empty = TextView(this).apply {
                text = if (selectedCategoryId == null) {
                    getString(R.string.food_customer_products_empty)
                } else {
                    getString(R.string.food_customer_products_empty_for_category)
                }
                setTextColor(0xFF64748B.toInt())
                textSize = 14f
                // The padding is in raw pixels, not dp.
                setPadding(0, 8, 0, 8)
            }
            productsContainer.addView(empty)
            return
        }

        filteredProducts.forEach { product ->
            val row = layoutInflater.inflate(R.layout.item_food_customer_product, productsContainer, false)
            val image = row.findViewById<ImageView>(R.id.foodCustomerProductImage)
            val title = row.findViewById<TextView>(R.id.foodCustomerProductTitle)
            val desc = row.findViewById<TextView>(R.id.foodCustomerProductDesc)
            val price = row.findViewById<TextView>(R.id.foodCustomerProductPrice)
            val minusBtn = row.findViewById<TextView>(R.id.foodCustomerProductMinus)
            val plusBtn = row.findViewById<TextView>(R.id.foodCustomerProductPlus)
            val qtyText = row.findViewById<TextView>(R.id.foodCustomerProductQty)

            title.text = product.name
            desc.text = product.description.orEmpty().ifBlank { getString(R.string.food_customer_no_description) }
            price.text = getString(R.string.food_customer_price_format, product.price)
            // Products not in the cart show 0.
            qtyText.text = (quantities[product.id] ?: 0).toString()

            // If the resolved URL is null or blank, a padded built-in icon is shown; a real image
            // fills the view with no padding, and Glide uses the same icon while loading or on
            // error.
            val imageUrl = NewsApi.resolveMediaUrl(product.imageUrl)
            if (!imageUrl.isNullOrBlank()) {
                image.setPadding(0, 0, 0, 0)
                Glide.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_tile_food)
                    .fallback(R.drawable.ic_tile_food)
                    .error(R.drawable.ic_tile_food)
                    .centerCrop()
                    .into(image)
            } else {
                image.setPadding(10, 10, 10, 10)
                image.setImageResource(R.drawable.ic_tile_food)
            }

            // Quantity never drops below zero; at zero the entry is removed from the map, but
            // FoodCartStore still receives 0, so a count of 1 becomes 0 and the item is dropped.
            minusBtn.setOnClickListener {
                val current = quantities[product.id] ?: 0
                val next = (current - 1).coerceAtLeast(0)
                if (next == 0) quantities.remove(product.id) else quantities[product.id] = next
                FoodCartStore.setQuantity(this, userId, storefrontId, product.id, next)
                qtyText.text = next.toString()
                updateTotal()
            }

            plusBtn.setOnClickListener {
                val current = quantities[product.id] ?: 0
                // Quantity is capped at 99; tapping at 99 still saves 99 again.
                val next = (current + 1).coerceAtMost(99)
                quantities[product.id] = next
                FoodCartStore.setQuantity(this, userId, storefrontId, product.id, next)
                qtyText.text = next.toString()
                updateTotal()
            }
            productsContainer.addView(row)
        }
    }

    private fun updateTotal() {
        // Amount is the sum of price times quantity. With quantities {5:2, 7:1} and only product 5
        // priced at 150, the amount is 300 and the items are 3, because an unknown product still
        // counts toward items.
        val priceMap = products.associate { it.id to it.price }
        val totalAmount = quantities.entries.sumOf { (productId, qty) ->
            val price = priceMap[productId] ?: 0
            price * qty
        }
        val totalItems = quantities.values.sum()
        totalText.text = getString(R.string.food_customer_total_format, totalItems, totalAmount)
        // The cart badge is hidden when the cart is empty and never shows more than 99.
        if (totalItems <= 0) {
            cartBadgeText.visibility = View.GONE
        } else {
            cartBadgeText.visibility = View.VISIBLE
            cartBadgeText.text = getString(R.string.food_customer_cart_badge_count, totalItems.coerceAtMost(99))
        }
    }

    /**
     * Passes the same three extras this screen received, so the cart screen opens for the same
     * user and storefront.
     */
    private fun openCart() {
        startActivity(
            Intent(this, FoodCustomerCartActivity::class.java)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_STOREFRONT_ID, storefrontId)
                .putExtra(EXTRA_STOREFRONT_TITLE, storefrontTitle),
        )
    }

    /**
     * Opens the orders screen with the same user, storefront and title extras as the cart.
     */
    private fun openOrders() {
        startActivity(
            Intent(this, FoodCustomerOrdersActivity::class.java)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_STOREFRONT_ID, storefrontId)
                .putExtra(EXTRA_STOREFRONT_TITLE, storefrontTitle),
        )
    }

    /**
     * Selected chips get a light blue fill, blue stroke and blue text; others are white with grey
     * tones. Height and corner radius are converted from dp using density, while the stroke width
     * of 1 is in pixels.
     */
    private fun styleCategoryChip(chip: Chip, selected: Boolean) {
        val density = chip.resources.displayMetrics.density
        val accent = android.content.res.ColorStateList.valueOf(if (selected) 0xFFDCE8FF.toInt() else Color.WHITE)
        val stroke = android.content.res.ColorStateList.valueOf(if (selected) 0xFFB9CCFF.toInt() else 0xFFD8E1F2.toInt())
        val text = if (selected) 0xFF1D4ED8.toInt() else 0xFF334155.toInt()
        chip.chipStrokeWidth = 1f
        chip.minHeight = (36 * density).toInt()
        chip.shapeAppearanceModel = chip.shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(density * 16f)
            .build()
        chip.chipBackgroundColor = accent
        chip.chipStrokeColor = stroke
        chip.setTextColor(text)
    }

    companion object {
        /**
         * Shared keys: this screen reads them in onCreate and passes them on in openCart and
         * openOrders.
         */
        const val EXTRA_USER_ID = "food_customer_user_id"
        const val EXTRA_STOREFRONT_ID = "food_customer_storefront_id"
        const val EXTRA_STOREFRONT_TITLE = "food_customer_storefront_title"
        /**
         * Order statuses that count toward the orders badge; they are compared after trimming and
         * lowercasing.
         */
        private val ACTIVE_ORDER_STATUSES = setOf("new", "accepted", "preparing", "ready")
    }
}
