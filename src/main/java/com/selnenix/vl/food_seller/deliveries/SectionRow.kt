/*
 * Holds one row of the screen: a label and its value text.
 */
package com.selnenix.vl.food_seller.deliveries

data class SectionRow(val title: String, val value: String)
