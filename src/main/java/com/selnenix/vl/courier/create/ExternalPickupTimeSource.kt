/*
 * Three markers for how the wizard's pickup time was set.
 */
package com.selnenix.vl.courier.create

enum class ExternalPickupTimeSource { AUTOMATIC, USER_SELECTED, USER_CONFIRMED }
