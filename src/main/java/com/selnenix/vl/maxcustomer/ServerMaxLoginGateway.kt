package com.selnenix.vl.maxcustomer

import android.content.Context
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState

/**
 * MaxLoginGateway over MaxCustomerApi; the redeemed tokens become the app session through
 * AuthRepositoryImpl.completeExternalLogin.
 */
internal class ServerMaxLoginGateway(context: Context) : MaxLoginGateway {
    private val repository = AuthRepositoryImpl(context)

    override fun start(challenge: String): MaxCustomerApi.LoginStart = MaxCustomerApi.startLogin(challenge)

    override fun redeem(id: String, verifier: String): MaxCustomerApi.RedeemResult = MaxCustomerApi.redeemLogin(id, verifier)

    override fun cancel(id: String, verifier: String) = MaxCustomerApi.cancelLogin(id, verifier)

    override fun profileReady(): Boolean =
        repository.refreshProfileWithRetry() is AuthState.Authorized && repository.lastProfileRefreshSucceeded

    override fun complete(access: String, refresh: String?): AuthRepository.LoginResult =
        repository.completeExternalLogin(access, refresh)
}
