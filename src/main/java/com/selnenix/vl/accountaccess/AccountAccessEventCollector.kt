/*
 * Routes each account access event from the flow to one of two callbacks, handing over either the
 * phone to prefill or the tel URI to dial.
 */
package com.selnenix.vl.accountaccess

import kotlinx.coroutines.flow.FlowCollector

class AccountAccessEventCollector(
    private val onFinished: (String) -> Unit,
    private val onOpenDialer: (String) -> Unit,
) : FlowCollector<AccountAccessEvent> {
    override suspend fun emit(value: AccountAccessEvent) {
        when (value) {
            is AccountAccessEvent.Finished -> onFinished(value.prefillPhone)
            is AccountAccessEvent.OpenDialer -> onOpenDialer(value.telUri)
        }
    }
}
