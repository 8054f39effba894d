/*
 * Filter choices for the delivery list, each with an id and display label.
 */
package com.selnenix.vl.partner.deliveries

enum class DeliveryListFilter(val id: String, val label: String) {
    ALL("all", "Все"),
    ACTIVE("active", "Активные"),
    DELIVERED("delivered", "Доставлены"),
}
