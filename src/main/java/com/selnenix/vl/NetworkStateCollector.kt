/*
 * Forwards each connection state to the activity and refreshes auth and banners when connectivity
 * returns; wasOffline carries the previous emission's state.
 */
package com.selnenix.vl

import com.selnenix.vl.connectivity.ConnectionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkStateCollector(
    private val activity: MainActivity,
    private val wasOffline: Ref.BooleanRef
) : FlowCollector<ConnectionState> {

    override suspend fun emit(state: ConnectionState) {
        val isOffline = state.offline
        val isOnline = state.available
        activity.setNetworkOnline(isOnline)
        // True only if the previous emission was offline and this one is not offline and
        // available.
        val shouldRefresh = wasOffline.element && !isOffline && isOnline
        if (shouldRefresh) {
            activity.bootstrapAuthProfileSync()
            activity.viewModel.retryBannerEvents()
        }
        // Updated last so the next emission compares against this one.
        wasOffline.element = isOffline
    }
}
