/*
 * Turns a raw courier type string into a localized label from string resources.
 */
package com.selnenix.vl

import android.content.Context
import java.util.Locale

object CourierUi {
    fun typeLabel(context: Context, courierType: String?): String {
        // The value is trimmed and lowercased with Locale.ROOT, so " Car " gives the car label;
        // null or any unrecognized value falls through to the foot label.
        return when (courierType?.trim()?.lowercase(Locale.ROOT)) {
            "car" -> context.getString(R.string.courier_type_car)
            "bicycle" -> context.getString(R.string.courier_type_bicycle)
            else -> context.getString(R.string.courier_type_foot)
        }
    }
}
