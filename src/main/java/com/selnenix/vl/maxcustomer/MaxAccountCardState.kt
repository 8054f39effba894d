/*
 * Holds the account card's UI state as Compose snapshot state, so writes from the fetch and unlink
 * routines recompose whatever reads it.
 */
package com.selnenix.vl.maxcustomer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MaxAccountCardState {
    internal var status by mutableStateOf<MaxCustomerApi.LinkStatus?>(null)
    internal var code by mutableStateOf<MaxCustomerApi.LinkCode?>(null)
    /**
     * Deadline in milliseconds on the elapsedRealtime clock; 0 until a code is fetched.
     */
    internal var codeExpires by mutableStateOf(0L)
    internal var busy by mutableStateOf(false)
    internal var message by mutableStateOf<String?>(null)
    internal var confirmUnlink by mutableStateOf(false)
}
