/*
 * Lists errand dialog kinds, including separate customer and courier cancellation variants.
 */
package com.selnenix.vl.errands

enum class ErrandDialog {
    NONE, CANCEL_CUSTOMER, CANCEL_COURIER, DISPUTE, REWARD, RATE, PURCHASE_PAID,
}
