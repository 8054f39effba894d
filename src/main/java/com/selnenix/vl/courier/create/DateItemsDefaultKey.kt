package com.selnenix.vl.courier.create

import java.time.LocalDate

// Default content type of the date items: none for every item.
private object DateItemsDefaultKey : (LocalDate) -> Nothing? {

    /**
     * Returning null gives every date item the same content type.
     */
    override fun invoke(it: LocalDate) = null
}
