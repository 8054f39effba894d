/*
 * Turns a per-item content-type function into an index lookup: invoke takes the bike at the index
 * and returns contentType's result for it.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalBikeDto

class ItemContentType11(
    private val contentType: (Any?) -> Any?,
    private val items: List<BikeRentalBikeDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
