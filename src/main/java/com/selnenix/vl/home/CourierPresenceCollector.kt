/*
 * Collects courier presence snapshots and applies each snapshot's profile to the view model, but
 * only when it matches the current courier owner and session revision.
 */
package com.selnenix.vl.home

import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.courier.CourierPresenceSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class CourierPresenceCollector(
    private val model: HomeViewModel,
) : FlowCollector<CourierPresenceSnapshot> {
    override suspend fun emit(value: CourierPresenceSnapshot) {
        // With no current courier owner, every snapshot is dropped.
        val owner = model.courierOwner ?: return
        // Ignore snapshots from another courier or from an outdated session.
        if (value.owner != owner || owner.sessionRevision != AuthRepositoryImpl.sessionRevision) return
        model.applyCourierProfile(value.profile)
    }
}
