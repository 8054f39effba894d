package com.selnenix.vl.home

/**
 * Decides which Home entry to show. Only a signed-in user with credentials and
 * either a validated or a verified offline session reaches HOME; otherwise an
 * explicit state is shown.
 */
internal fun homeAccessDecision(
    signedIn: Boolean,
    hasCredentials: Boolean,
    validated: Boolean,
    loading: Boolean,
    online: Boolean,
    profileFresh: Boolean,
    verifiedOfflineSession: Boolean = false
): HomeAccessDecision {
    // A verified offline session reaches HOME even when online is false.
    if (signedIn && hasCredentials && (validated || verifiedOfflineSession))
        return HomeAccessDecision(HomeEntry.HOME)
    return HomeAccessDecision(
        when {
            // Order matters: missing credentials beats offline, and offline beats loading.
            !hasCredentials -> HomeEntry.WELCOME
            !online -> HomeEntry.OFFLINE
            loading -> HomeEntry.LOADING
            else -> HomeEntry.UNAVAILABLE
        }
    )
}
