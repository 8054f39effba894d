/*
 * One-shot effects of the KPP screen: a short message, or a link to open in the in-app browser.
 */
package com.selnenix.vl.kpp

sealed interface KppEvent {
    data class ShowToast(val message: String) : KppEvent
    data class OpenUrl(val url: String) : KppEvent
}
