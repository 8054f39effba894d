/*
 * Wraps a context so a ride details message goes to toast.
 */
package com.selnenix.vl.carpool.ride_details.components

import android.content.Context

internal class RideDetailsToastCallback3(private val context: Context) : ((String) -> Unit) {
    override fun invoke(message: String) {
        toast(context, message)
    }
}
