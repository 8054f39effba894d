/*
 * Synchronous login operations. Start takes a challenge, redeem and cancel take a session id with
 * its verifier, and complete turns an access token and an optional refresh token into a login
 * result.
 */
package com.selnenix.vl.maxcustomer

import com.selnenix.vl.auth.AuthRepository

interface MaxLoginGateway {
    fun start(challenge: String): MaxCustomerApi.LoginStart

    fun redeem(id: String, verifier: String): MaxCustomerApi.RedeemResult

    fun cancel(id: String, verifier: String)

    fun profileReady(): Boolean

    fun complete(access: String, refresh: String?): AuthRepository.LoginResult
}
