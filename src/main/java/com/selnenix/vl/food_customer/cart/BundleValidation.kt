/*
 * Quotes the stored bundle lines one after another, in order, and gathers the outcomes into the
 * view model's result type. The view model supplies the storefront id for each quote and decides
 * which errors count as an invalid bundle.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodBundleCartLine
import com.selnenix.vl.FoodMobileApi

/**
 * Re-quotes stored bundle lines and keeps only the still-valid ones.
 * Invalid responses drop the line; other failures keep the original and set [retried].
 */
internal class BundleValidation(
    private val storedBundleLines: List<FoodBundleCartLine>,
    private val model: FoodCustomerCartViewModel
) {
    fun validate(): FoodCustomerCartViewModel.BundleValidationResult {
        var removed = false
        var retried = false
        val kept = buildList {
            storedBundleLines.forEach { line ->
                val next = runCatching {
                    // On success the line is copied with only unitPrice replaced by the quoted
                    // finalAmount.
                    FoodMobileApi.quoteBundle(model.storefrontId, line.bundleId, line.selections)
                }.fold(onSuccess = { line.copy(unitPrice = it.finalAmount) }, onFailure = { error ->
                    when {
                        model.isInvalidBundleResponse(error) -> {
                            removed = true
                            null
                        }
                        else -> {
                            retried = true
                            line
                        }
                    }
                })
                // A null outcome leaves the line out, so kept is the input order minus dropped
                // lines. With no stored lines, kept is empty and both flags stay false.
                next?.let { add(it) }
            }
        }
        return FoodCustomerCartViewModel.BundleValidationResult(kept, removed, retried)
    }
}
