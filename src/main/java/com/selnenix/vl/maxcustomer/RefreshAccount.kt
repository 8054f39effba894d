package com.selnenix.vl.maxcustomer

// Runs the card's own refresh routine, which is supplied by the caller.
suspend fun refreshAccount(
    state: MaxAccountCardState,
    gateway: MaxAccountGateway,
    refresh: suspend (MaxAccountCardState, MaxAccountGateway) -> Unit,
) {
    // Any exception from refresh propagates to the caller unchanged.
    refresh(state, gateway)
}
