package com.selnenix.vl.courier.create

import java.time.LocalTime

// Default content type of the time items: none for every item.
private object TimeItemsDefaultKey : (LocalTime) -> Nothing? {

    /**
     * Returning null gives every time item the same content type.
     */
    override fun invoke(it: LocalTime) = null
}
