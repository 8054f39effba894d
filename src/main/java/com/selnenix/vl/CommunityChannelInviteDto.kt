/*
 * Describes a channel invite's text, images, layout and timing, and derives display values through
 * CommunityPresentation.
 */
package com.selnenix.vl

data class CommunityChannelInviteDto(
    val channelId: Int,
    val channelTitle: String?,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val buttonText: String,
    val avatarUrl: String?,
    val bannerUrl: String?,
    val layout: String,
    val showSubscribers: Boolean,
    val subscribersLabel: String?,
    val publicUrl: String,
    val dismissDays: Int,
    val openDays: Int,
    val platform: String,
) {
    /**
     * Recomputed from dismissDays on every read rather than stored.
     */
    val hideForMillis: Long
        get() = CommunityPresentation.inviteDismissWindowMillis(dismissDays)

    /**
     * True only when CommunityPresentation accepts the layout and bannerUrl is neither null nor
     * blank.
     */
    val hasBanner: Boolean
        get() = CommunityPresentation.inviteShowsBanner(layout) && !bannerUrl.isNullOrBlank()
}
