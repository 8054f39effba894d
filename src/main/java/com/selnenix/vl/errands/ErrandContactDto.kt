/*
 * Contact with two optional fields and a check for whether it is empty.
 */
package com.selnenix.vl.errands

/** Контакт: имя и телефон. */
data class ErrandContactDto(
    val name: String?,
    val phone: String?,
) {
    /**
     * True only when both fields are null or blank.
     */
    val isEmpty: Boolean get() = name.isNullOrBlank() && phone.isNullOrBlank()
}
