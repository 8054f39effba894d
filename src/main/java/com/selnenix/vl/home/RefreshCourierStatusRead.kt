/*
 * Loads the courier profile on the IO dispatcher and hands it to the presence tracker only if the
 * owner, user and session revision are still current when the load ends.
 */
package com.selnenix.vl.home

import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.courier.CourierPresenceOwner
import com.selnenix.vl.courier.CourierPresenceSnapshot
import com.selnenix.vl.courier.CourierPresenceTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshCourierStatusRead(
    owner: CourierPresenceOwner,
    model: HomeViewModel,
    tracker: CourierPresenceTracker,
    snapshot: CourierPresenceSnapshot
) {
    val profile = runCatching {
        withContext(Dispatchers.IO) {
            model.loadCourierProfile(owner)
        }
    }
    // A read started under an earlier owner, user or session is dropped, so its profile is never
    // applied to the current one.
    if (
        owner == model.courierOwner &&
        owner.userId == model.currentUserId &&
        owner.sessionRevision == AuthRepositoryImpl.sessionRevision
    ) {
        // A failed load reaches finishRead as null.
        tracker.finishRead(snapshot, profile.getOrNull())
    }
}
