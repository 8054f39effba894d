/*
 * Holds an immutable snapshot of a seller's product form, keeping numeric inputs as raw text and
 * deriving display flags from it. The computed properties re-parse that text on every read.
 */
package com.selnenix.vl.food_seller.products.form

import android.net.Uri
import com.selnenix.vl.FoodSellerAdvancedProductDto
import com.selnenix.vl.FoodSellerFinancePreviewDto

data class ProductFormState(
    val isEditing: Boolean,
    val categoryName: String,
    val name: String,
    val description: String,
    val price: String,
    val oldPrice: String,
    val isActive: Boolean,
    val ingredients: String,
    val calories: String,
    val proteins: String,
    val fats: String,
    val carbs: String,
    val sellerPriceMode: String = "client_price",
    val sellerNetTarget: String = "",
    val financePreview: FoodSellerFinancePreviewDto? = null,
    val advanced: FoodSellerAdvancedProductDto? = null,
    val advancedLoading: Boolean = false,
    val advancedError: String? = null,
    val financePreviewError: String? = null,
    val isFinancePreviewLoading: Boolean = false,
    val mainUri: Uri?,
    val existingImageUrl: String?,
    val extras: List<ExtraImage>,
    val isSaving: Boolean = false,
    val status: String? = null,
    val statusIsError: Boolean = false,
    val nameError: Boolean = false,
    val priceError: Boolean = false,
    val uploadProgress: Float? = null
) {
    val hasMainPhoto: Boolean get() = mainUri != null || !existingImageUrl.isNullOrBlank()
    /**
     * Extras are capped at five, so this turns false once the list holds 5.
     */
    val canAddExtra: Boolean get() = extras.size < 5

    /**
     * Null unless both fields parse as whole numbers, price is positive and the old price exceeds
     * it. Integer division truncates, so price 75 and old 110 give 3500 / 110 = 31.
     */
    val discountPercent: Int?
        get() {
            val p = price.trim().toIntOrNull()
            val old = oldPrice.trim().toIntOrNull()
            if (p == null || old == null) return null
            if (old <= p || p <= 0) return null
            return ((old - p) * 100) / old
        }

    val oldPriceInvalid: Boolean
        get() {
            val p = price.trim().toIntOrNull()
            val old = oldPrice.trim().toIntOrNull()
            // Only flags an old price from 1 up to the price, so a blank or zero old price is not
            // an error, while price 100 and old 100 is.
            return p != null && old != null && old <= p && old >= 1
        }

    /**
     * Compares exact text, so any other mode value, including the default, counts as client price
     * mode.
     */
    val isSellerNetTargetMode: Boolean get() = sellerPriceMode == "seller_net_target"
}
