/*
 * Describes one kotlinx-serializable cart entry for a bundle: unit price, quantity, chosen
 * selections and component names.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

@Serializable
data class FoodBundleCartLine(
    val identity: String,
    val bundleId: Int,
    val title: String,
    val imageUrl: String?,
    val unitPrice: Int,
    val quantity: Int,
    val selections: List<FoodBundleSelectionDto>,
    val componentNames: List<String>,
)
