/*
 * Checks the courier city chat: another courier sends 45 messages, then a second courier opens the
 * chat and sees the newest one. Their own message is stored last in the backend. Scrolling on
 * until the oldest message appears shows that an older page was requested with before_id.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.CourierBackend
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierCityChatActivityTest {
    private val host = AppHost()

    @Test
    fun courierWritesToTheCityChatAndReadsOlderMessages() {
        val other = host.approvedCourier("79995550621")
        (1..45).forEach { CourierMobileApi.sendCityChatMessage(other, "Сообщение $it", null) }
        val me = host.approvedCourier("79995550622")
        host.start(Intent(host.app, CourierCityChatActivity::class.java).putExtra(CourierCityChatActivity.EXTRA_USER_ID, me))
        assertTrue(host.screen(), "Сообщение 45" in host.settle({ "Сообщение 45" in it }))
        host.type("", "Всем привет")
        host.tap("[Отправить]")
        // The newest stored message from this user holds the sent text.
        assertEquals("Всем привет", CourierBackend.current!!.chatMessages.last { it.getInt("sender_user_id") == me }.getString("text"))
        // Scrolling on past the oldest shown message asks for the page before it (the list runs newest first).
        val newest = host.screen()
        // Probes the scroll direction: if a 3000 scroll changes the screen it keeps going that
        // way, otherwise it reverses.
        val step = if (host.scroll(3000) != newest) 3000 else -3000
        // At most 30 steps. Appending "\n" lets a last line match, and matching the newline keeps
        // Сообщение 10 to 19 from counting as Сообщение 1.
        repeat(30) { if ("Сообщение 1\n" !in host.screen() + "\n") host.scroll(step) }
        assertTrue(host.screen(), "Сообщение 1\n" in host.screen() + "\n")
        assertTrue(StubBackend.received.any { it.path.endsWith("/city-chat") && it.query["before_id"] != null })
    }
}
