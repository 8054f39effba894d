package com.selnenix.vl.courier

// ТП-контакт. [title] — описание, [dialablePhone] — номер для дозвона либо null, если телефона нет.
data class PickupPointContact(val title: String?, val dialablePhone: String?) {
    /**
     * Read from dialablePhone on every access, so it always matches that field.
     */
    val hasPhone: Boolean get() = dialablePhone != null
}
