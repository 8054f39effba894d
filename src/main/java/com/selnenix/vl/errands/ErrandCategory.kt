/*
 * Maps category keys to display titles, and any key not listed falls back to OTHER.
 */
package com.selnenix.vl.errands

/** Категории поручения: ключ и заголовок; неизвестный ключ даёт [OTHER]. */
enum class ErrandCategory(val key: String, val title: String) {
    DOCUMENTS("documents", "Документы"),
    PARCEL("parcel", "Посылка"),
    FLOWERS("flowers", "Цветы"),
    FOOD("food", "Еда"),
    PURCHASE("purchase", "Покупка"),
    OTHER("other", "Другое");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Food" gives OTHER.
         */
        fun of(key: String): ErrandCategory = entries.firstOrNull { it.key == key } ?: OTHER
    }
}
