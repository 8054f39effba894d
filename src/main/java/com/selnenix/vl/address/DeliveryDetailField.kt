/*
 * The delivery detail fields that DeliveryDetails checks, each with its own error message.
 */
package com.selnenix.vl.address

enum class DeliveryDetailField { Apartment, Entrance, Floor }
