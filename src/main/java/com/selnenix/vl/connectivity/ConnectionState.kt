package com.selnenix.vl.connectivity

/**
 * What is known about reachability, for the indicator and for enabling actions.
 *
 * [available] is raw: true while the usable network is there, false the moment it is gone.
 * [offline] is damped: true only once the problem has lasted a while (this is when the indicator
 * shows).
 */
data class ConnectionState(val available: Boolean, val offline: Boolean)
