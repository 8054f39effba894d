/*
 * A closed set of serializable route values for the customer food flow, each carrying the
 * arguments its screen needs. Storefronts and Orders take none, and the other routes pass ids,
 * titles and sometimes whole product or bundle objects.
 */
package com.selnenix.vl.food_customer

import com.selnenix.vl.FoodPublicBundleDto
import com.selnenix.vl.FoodPublicProductDto
import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed, every variant lives here, so a `when` over it can be exhaustive
 * without an else branch.
 */
sealed interface FoodCustomerRoute {
    @Serializable
    data object Storefronts : FoodCustomerRoute

    @Serializable
    data class Catalog(
        val storefrontId: Int,
        val storefrontTitle: String,
    ) : FoodCustomerRoute

    /**
     * This route holds the whole product rather than an id, so FoodPublicProductDto must itself be
     * serializable for this class to compile.
     */
    @Serializable
    data class ProductDetail(
        val product: FoodPublicProductDto,
        val storefrontId: Int,
        val storefrontTitle: String,
        val isStorefrontOpen: Boolean,
    ) : FoodCustomerRoute

    /**
     * The same rule holds for FoodPublicBundleDto.
     */
    @Serializable
    data class BundleDetail(
        val bundle: FoodPublicBundleDto,
        val storefrontId: Int,
        val storefrontTitle: String,
        val isStorefrontOpen: Boolean,
    ) : FoodCustomerRoute

    @Serializable
    data class Cart(
        val storefrontId: Int,
        val storefrontTitle: String,
    ) : FoodCustomerRoute

    @Serializable
    data class Checkout(
        val storefrontId: Int,
        val storefrontTitle: String,
    ) : FoodCustomerRoute

    @Serializable
    data object Orders : FoodCustomerRoute

    /**
     * This route carries only the order id, with no storefront context.
     */
    @Serializable
    data class Order(
        val orderId: Int,
    ) : FoodCustomerRoute
}
