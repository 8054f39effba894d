/*
 * Loading, an error message, or the loaded value, as published by LegalLoader.
 */
package com.selnenix.vl.legal

sealed interface LegalLoadState<out T> { data object Loading : LegalLoadState<Nothing>; data class Error(val message: String) : LegalLoadState<Nothing>; data class Content<T>(val value: T) : LegalLoadState<T> }
