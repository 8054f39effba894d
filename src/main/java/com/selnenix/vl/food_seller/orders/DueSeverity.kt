/*
 * Lists four due severity levels, whose ordinal order runs from Overdue to None.
 */
package com.selnenix.vl.food_seller.orders

enum class DueSeverity {
    Overdue,
    Today,
    Tomorrow,
    None,
}
