/*
 * Holds a top-up offer's message text together with an integer balance.
 */
package com.selnenix.vl.directory

data class DirectoryTopUpOffer(
    val message: String,
    val balance: Int
)
