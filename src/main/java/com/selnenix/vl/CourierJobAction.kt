/*
 * Pairs a status string with its display label, with no logic.
 */
package com.selnenix.vl

data class CourierJobAction(val status: String, val label: String)
