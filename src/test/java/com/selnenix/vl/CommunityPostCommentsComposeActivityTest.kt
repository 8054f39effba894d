/*
 * Opens the comments screen for post 4 with its text and author passed as extras, checks the empty
 * state, and then sends two comments. A blank draft in between must not be sent. Leaving and
 * starting the same intent again shows that both comments come back from the server.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityPostCommentsComposeActivityTest {
    private val host = AppHost()

    @Test
    fun residentReadsAndWritesComments() {
        host.signIn("79001112233")
        val intent = Intent(host.app, CommunityPostCommentsComposeActivity::class.java)
            .putExtra(CommunityPostCommentsComposeActivity.EXTRA_POST_ID, 4)
            .putExtra(CommunityPostCommentsComposeActivity.EXTRA_POST_TEXT, "Кто знает, до скольки работает паромная касса на Русский?")
            .putExtra(CommunityPostCommentsComposeActivity.EXTRA_POST_AUTHOR, "Анна")
        host.start(intent)
        // The empty state shows together with the post text taken from the extra.
        val empty = host.settle({ "Комментариев пока нет" in it })
        assertTrue(empty, "Комментариев пока нет" in empty && "паромная касса" in empty)

        host.type("Ваш комментарий", "Касса работает до 22:00")
        host.tap("Отправить")
        // A blank draft is not sent.
        host.type("", "   ")
        host.tap("Отправить")
        host.type("", "Спасибо!")
        // The emoji is appended to the draft, so the second comment is sent as Спасибо!👍.
        host.tap("👍")
        host.tap("Отправить")
        val screen = host.settle({ "Спасибо!👍" in it })

        val sent = StubBackend.received.filter { it.method == "POST" && it.path.endsWith("/posts/4/comments") }.map { it.json().getString("text") }
        assertEquals(listOf("Касса работает до 22:00", "Спасибо!👍"), sent)
        // The sender's own comments are labelled Вы.
        assertTrue(screen, "Касса работает до 22:00" in screen && "Спасибо!👍" in screen && "Вы" in screen)
        // Another visit reads both from the server.
        host.back()
        host.start(intent)
        val again = host.settle({ "Спасибо!👍" in it })
        assertTrue(again, "Касса работает до 22:00" in again && "Спасибо!👍" in again)
    }
}
