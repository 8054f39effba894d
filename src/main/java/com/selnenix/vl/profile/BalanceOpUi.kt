/*
 * A display-ready balance operation row whose values are preformatted strings, with kind
 * defaulting to empty.
 */
package com.selnenix.vl.profile

data class BalanceOpUi(
    val date: String,
    val time: String,
    val amount: String,
    val description: String,
    val kind: String = "",
    /** Публичный код заявки/заказа */
    val publicCode: String? = null,
)
