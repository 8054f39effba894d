package com.selnenix.vl.maxcustomer

/**
 * The MAX sign-in as the screen shows it: waiting while the server polls for the confirmation in
 * MAX (matchCode is the two digits the user picks there), ready once the profile is loaded.
 */
data class MaxLoginState(
    val busy: Boolean = false,
    val waiting: Boolean = false,
    val matchCode: String = "",
    val maxUrl: String = "",
    val message: String? = null,
    val sessionEstablished: Boolean = false,
    val ready: Boolean = false,
)
