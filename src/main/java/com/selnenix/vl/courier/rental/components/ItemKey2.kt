/*
 * Index-based key lookup: invoke reads items[index] and returns key's non-null result for that
 * rental.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalRentalDto

class ItemKey2(
    private val key: (Any) -> Any,
    private val items: List<BikeRentalRentalDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
