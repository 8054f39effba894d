/*
 * Lists the settlement options for an errand, each with a string key, labels, a prepaid flag and
 * the tariff flag that enables it. The companion maps a key string back to a constant.
 */
package com.selnenix.vl.errands

/**
 * Порядок расчёта по поручению.
 */
enum class ErrandSettlement(
    val key: String,
    val title: String,
    val shortTitle: String,
    /** Оплата до покупки. */
    val prepaid: Boolean,
    /** Флаг тарифа, включающий этот порядок расчёта. */
    val tariffFlag: String,
) {
    /**
     * The only constant with prepaid set to true.
     */
    PREPAID_TRANSFER(
        key = "prepaid_transfer",
        title = "Переводом до покупки",
        shortTitle = "Переведу заранее",
        prepaid = true,
        tariffFlag = "allow_prepaid_transfer",
    ),
    CASH_ON_DELIVERY(
        key = "cash_on_delivery",
        title = "Наличными при получении",
        shortTitle = "Наличными на месте",
        prepaid = false,
        tariffFlag = "allow_cash_on_delivery",
    ),
    TRANSFER_ON_DELIVERY(
        key = "transfer_on_delivery",
        title = "Переводом после покупки",
        shortTitle = "Переводом после",
        prepaid = false,
        tariffFlag = "allow_transfer_on_delivery",
    ),
    ;

    companion object {
        /**
         * An unknown or null key falls back to PREPAID_TRANSFER, so callers never get null.
         */
        fun of(key: String?): ErrandSettlement =
            entries.firstOrNull { it.key == key } ?: PREPAID_TRANSFER
    }
}
