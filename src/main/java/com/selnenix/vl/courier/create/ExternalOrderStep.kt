/*
 * Wizard steps in order, each carrying its position, one through three.
 */
package com.selnenix.vl.courier.create

enum class ExternalOrderStep(val number: Int) {
    DELIVERY(1), RESTAURANT(2), COURIER(3),
}
