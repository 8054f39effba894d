package com.selnenix.vl.maxcustomer

import android.content.Context
import com.selnenix.vl.auth.AuthRepositoryImpl

/**
 * MaxAccountGateway over MaxCustomerApi with the signed-in session's Bearer token and web cookie.
 */
internal class ServerMaxAccountGateway(context: Context) : MaxAccountGateway {
    private val repository = AuthRepositoryImpl(context)

    override fun status(): MaxCustomerApi.LinkStatus = MaxCustomerApi.linkStatus(repository.accessToken, repository.webSessionCookie)

    override fun issueCode(): MaxCustomerApi.LinkCode = MaxCustomerApi.issueLinkCode(repository.accessToken, repository.webSessionCookie)

    override fun unlink() = MaxCustomerApi.unlink(repository.accessToken, repository.webSessionCookie)
}
