/*
 * Checks the moderation queue: a moderator approves one resident post with a display mode and
 * rejects another, which needs a reason. signInModerator is shared with the other community tests
 * and signs in by solving the captcha that the first login returns.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Signs the seeded staff account (a community moderator) in with its password and the captcha, as the sign-in screen does. */
internal fun AppHost.signInModerator() {
    // The first login is expected to return a captcha challenge, and the !! fails otherwise.
    val repository = AuthRepositoryImpl(app)
    val prompt = repository.login("79990000001", "Kupol-Admin-2026").captcha!!
    // Reads the two numbers of an "a + b" prompt and adds them. For example, "3 + 4" gives 7. The
    // !! fails if the prompt has no such sum.
    val answer = Regex("(\\d+) \\+ (\\d+)").find(prompt.prompt)!!.groupValues.let { it[1].toInt() + it[2].toInt() }
    // The second login repeats the credentials together with the captcha id and the answer as
    // text.
    repository.login("79990000001", "Kupol-Admin-2026", prompt.captchaId, answer.toString())
}

@RunWith(RobolectricTestRunner::class)
class CommunityModerationActivityTest {
    private val host = AppHost()

    @Test
    fun moderatorApprovesWithDisplayModeAndRejectsWithReason() {
        val resident = host.signIn("79001112266").id!!.toInt()
        // Both posts are created through the API, so the first one created is the first one the
        // queue shows.
        CommunityApi.createPost(resident, "Потерялась собака на Чуркине", emptyList(), false)
        CommunityApi.createPost(resident, "Лучшие кредиты тут", emptyList(), false)
        host.signInModerator()
        val queue = host.start(Intent(host.app, CommunityModerationActivity::class.java))
        assertTrue(queue, "Потерялась собака на Чуркине" in queue)

        // Selecting Поиск sets the display mode, which is sent as placeholder_search.
        host.tap("Поиск")
        val next = host.tap("Одобрить")
        // Approving moves the queue to the next post.
        assertTrue(next, "Лучшие кредиты тут" in next && "Потерялась собака на Чуркине" !in next)
        // A reject without a reason is refused on the spot.
        host.tap("Отклонить")
        assertEquals("Укажите причину отклонения", ShadowToast.getTextOfLatestToast())
        host.type("Причина отклонения", "Реклама")
        val done = host.tap("Отклонить")

        assertTrue(done, "Постов на модерации нет" in done)
        val approve = StubBackend.received.single { it.path.endsWith("/approve") }.json()
        assertEquals("placeholder_search", approve.getString("display_mode"))
        // The approve body carries send_city_push as true, although the test never touches a push
        // control.
        assertTrue(approve.getBoolean("send_city_push"))
        assertEquals("Реклама", StubBackend.received.single { it.path.endsWith("/reject") }.json().getString("moderation_comment"))
    }
}
