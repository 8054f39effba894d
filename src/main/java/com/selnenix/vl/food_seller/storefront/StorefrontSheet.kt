/*
 * Lists the storefront sheets that Content.activeSheet can name as open.
 */
package com.selnenix.vl.food_seller.storefront

enum class StorefrontSheet { Basics, Delivery, Manage, Schedule }
