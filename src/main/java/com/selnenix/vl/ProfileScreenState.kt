/*
 * Models the profile screen as either a guest or an authorized user with profile sections.
 */
package com.selnenix.vl

import com.selnenix.vl.auth.UserProfile

sealed interface ProfileScreenState {
    data object Guest : ProfileScreenState

    data class Authorized(
        val profile: UserProfile,
        val sections: List<ProfileSectionModel>
    ) : ProfileScreenState
}
