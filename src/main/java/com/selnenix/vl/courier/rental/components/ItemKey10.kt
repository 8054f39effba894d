/*
 * Resolves a list index to an item key by applying key to the bike at that index.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalBikeDto

class ItemKey10(
    private val key: (Any) -> Any,
    private val items: List<BikeRentalBikeDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
