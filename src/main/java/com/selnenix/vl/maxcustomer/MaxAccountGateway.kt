/*
 * Synchronous account-link operations, which the card's routines call on the IO dispatcher.
 */
package com.selnenix.vl.maxcustomer

interface MaxAccountGateway {
    fun status(): MaxCustomerApi.LinkStatus

    fun issueCode(): MaxCustomerApi.LinkCode

    fun unlink()
}
