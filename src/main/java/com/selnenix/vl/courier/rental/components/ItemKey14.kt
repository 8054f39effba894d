/*
 * Resolves a list index to an item key by applying key to the rental at that index.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalRentalDto

class ItemKey14(
    private val key: (Any) -> Any,
    private val items: List<BikeRentalRentalDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
