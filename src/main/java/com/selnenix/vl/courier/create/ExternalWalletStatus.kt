/*
 * Holds a wallet balance with affordability figures derived from price intervals. forIntervals
 * rebuilds the status from the stored balance and the rows, and leaves the balance-dependent
 * fields null when no balance is known.
 */
package com.selnenix.vl.courier.create

data class ExternalWalletStatus(
    val balance: Long? = null,
    val minimumPrice: Int? = null,
    val shortfall: Long? = null,
    val canAffordAny: Boolean? = null,
    val canAffordAll: Boolean? = null,
) {
    val known: Boolean get() = balance != null

    fun forIntervals(rows: List<ExternalPriceInterval>): ExternalWalletStatus {
        val minimum = rows.minOfOrNull { it.price }
        if (!known) return ExternalWalletStatus(minimumPrice = minimum)
        val knownBalance = requireNotNull(balance)
        // With a minimum price of 30, a balance of 10 gives a shortfall of 20, and a balance of 50
        // gives 0.
        return ExternalWalletStatus(
            balance = knownBalance,
            minimumPrice = minimum,
            shortfall = minimum?.let { (it.toLong() - knownBalance).coerceAtLeast(0L) },
            canAffordAny = minimum?.let { knownBalance >= it },
            canAffordAll = if (rows.isEmpty()) {
                null
            } else {
                rows.all { knownBalance >= it.price }
            },
        )
    }
}
