/*
 * Index-based content-type lookup: invoke reads items[index] and returns whatever contentType
 * yields for that rental, including null.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalRentalDto

class ItemContentType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<BikeRentalRentalDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
