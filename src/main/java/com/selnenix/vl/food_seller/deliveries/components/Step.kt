/*
 * Declares a file-private enum of three steps, ordered date, time, then note.
 */
package com.selnenix.vl.food_seller.deliveries.components

private enum class Step { DATE, TIME, NOTE }
