/*
 * Icon categories that balanceOperationIcon assigns, with OTHER as the fallback.
 */
package com.selnenix.vl.profile

internal enum class BalanceOpIcon {
    TOPUP,

    DELIVERY,

    WAITING,

    REFUND,

    DEBT,

    ADJUST,

    OTHER,
}
