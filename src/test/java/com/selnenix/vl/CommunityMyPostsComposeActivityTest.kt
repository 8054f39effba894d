/*
 * Checks the resident's own-posts screens in both the Compose and the view-based activity, using
 * posts seeded and moderated straight through CommunityApi. One post is approved, one rejected
 * with a reason and one left pending, so every status label can be checked. A third test clears
 * the saved auth and expects the sign-in prompt.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityMyPostsComposeActivityTest {
    private val host = AppHost()

    /** Three posts of a resident: one approved, one rejected with a reason, one still waiting. */
    private fun postAndModerate() {
        val resident = host.signIn("79001112255").id!!.toInt()
        // Only the approved post has photos, two of them, which gives the viewer the 2 / 2 count
        // below.
        val approved = CommunityApi.createPost(resident, "Продам велосипед", listOf("/uploads/community/a.png", "/uploads/community/b.png"), false).id
        val rejected = CommunityApi.createPost(resident, "Купите мой курс", emptyList(), false).id
        CommunityApi.createPost(resident, "Где купить ёлку?", emptyList(), true)
        // Moderator id 1 approves with display mode photo and rejects with a reason, which the
        // screen shows after "Причина:".
        CommunityApi.approveModerationPost(1, approved, false, "photo")
        CommunityApi.rejectModerationPost(1, rejected, "Реклама запрещена")
    }

    @Test
    fun residentSeesPostsWithModerationStatusAndOpensPhotos() {
        postAndModerate()
        val screen = host.start(Intent(host.app, CommunityMyPostsComposeActivity::class.java))
        assertTrue(screen, listOf("Продам велосипед", "Одобрен", "Купите мой курс", "Отклонен", "Причина: Реклама запрещена", "Где купить ёлку?", "На модерации").all { it in screen })
        // The seeded residents' posts are theirs, not the first new account's.
        assertTrue(screen, listOf("паромная касса", "новую кофейню", "рыжий кот").none { it in screen })
        // Tapping the second photo opens the viewer at 2 / 2.
        val photos = host.tap("[Фото 2]")
        assertTrue(host.activity is CommunityPhotoViewerComposeActivity)
        assertTrue(photos, "2 / 2" in photos)
    }

    @Test
    fun olderViewScreenShowsTheSamePosts() {
        postAndModerate()
        val screen = host.start(Intent(host.app, CommunityMyPostsActivity::class.java))
        assertTrue(screen, listOf("Продам велосипед", "Одобрен", "Причина: Реклама запрещена", "На модерации").all { it in screen })
    }

    @Test
    fun signedOutUserIsAskedToSignIn() {
        // Clearing the saved auth leaves no user, and the screen then shows the auth-required
        // string instead of a list.
        AuthRepositoryImpl(host.app).clearAuth()
        val screen = host.start(Intent(host.app, CommunityMyPostsComposeActivity::class.java))
        assertTrue(screen, host.app.getString(R.string.community_auth_required) in screen)
    }
}
