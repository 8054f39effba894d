/*
 * Enumerates three location origins, so any exhaustive when over them must handle all three.
 */
package com.selnenix.vl.courier.location

enum class LocationSource { FUSED, GPS, NETWORK }
