/*
 * Holds one named checklist entry and whether it is satisfied.
 */
package com.selnenix.vl.courier.verification

data class ChecklistItem(val key: String, val done: Boolean)
