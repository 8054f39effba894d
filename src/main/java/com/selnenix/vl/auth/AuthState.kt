/*
 * Sealed sign-in state: Authorized carries the UserProfile, and Guest carries nothing.
 */
package com.selnenix.vl.auth

sealed class AuthState {
    data class Authorized(val profile: UserProfile) : AuthState()
    data object Guest : AuthState()
}
