/*
 * Pairs a channel name with its status string as a value holder.
 */
package com.selnenix.vl

data class SmartOrderChannel(
    val channel: String,
    val status: String
)
