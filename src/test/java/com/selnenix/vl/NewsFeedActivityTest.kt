/*
 * Tests for NewsFeedActivity for a user whose service city is 1. The test checks that the pinned
 * item is listed before ordinary news and that another city's news is left out. It then scrolls to
 * the end so a second page loads. It finally checks that exactly two feed requests were made, both
 * for city 1, the first without a cursor and the second with one.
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
class NewsFeedActivityTest {
    private val host = AppHost()

    @Test
    fun cityNewsComePinnedFirstAndPageOnToTheEnd() {
        assertEquals(1, host.signIn("79991112233").serviceCityId)
        val feed = host.start(Intent(host.app, NewsFeedActivity::class.java))
        // The index of the pinned item must fall within 0 until the other item's index, so it
        // exists and comes first.
        assertTrue(feed, feed.indexOf("Светланскую перекроют 20 декабря") in 0 until feed.indexOf("Снегоуборочная техника вышла на улицы"))
        assertTrue(feed, "Новости города" in feed && "В Находке отремонтируют набережную" !in feed)

        // The first long scroll reaches the end of page one and causes the next page to load; the
        // second reaches the end of it.
        host.scroll(1_000_000)
        val end = host.scroll(1_000_000)
        assertTrue(end, "Ледовые переправы на Русский остров пока закрыты" in end)
        // At the end of the feed a further swipe asks for nothing.
        host.scroll()
        // Only requests to the feed path count; a third would mean the end-of-feed swipe asked
        // again.
        val pages = StubBackend.received.filter { it.path == "/api/mobile/news" }
        assertEquals(listOf("1", "1"), pages.map { it.query["service_city_id"] })
        assertEquals(listOf(null, "2026-12-07T17:00:00+10:00#21"), pages.map { it.query["cursor"] })
    }
}
