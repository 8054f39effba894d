/*
 * Carries an author's required display name plus optional id, first name and avatar URL.
 */
package com.selnenix.vl

data class CommunityAuthorDto(
    val id: Int?,
    val firstName: String?,
    val displayName: String,
    val avatarUrl: String?,
)
