/*
 * Tests for NewsDetailActivity, opened as a push would open it, with EXTRA_NEWS_ID. The first test
 * checks the title, date line, body text and gallery thumbnail. It then opens the gallery at photo
 * 2 of 3, closes it, and follows the source link out to the browser. The second test starts the
 * screen without an id and expects an error with retry, with no news request sent.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewsDetailActivityTest {
    private val host = AppHost()

    @Test
    fun pushedNewsShowsItsTextGalleryAndSourceLink() {
        // As the city_news push opens it; the bridge news is the first of the seed.
        val item = host.start(Intent(host.app, NewsDetailActivity::class.java).putExtra(NewsDetailActivity.EXTRA_NEWS_ID, 1))
        // The date line joins time and source with a middle dot, and the last thumbnail is
        // labelled with its position out of three.
        assertTrue(item, listOf("На Русском мосту включили новую подсветку", "14.12.2026 11:00 · Администрация Владивостока", "1 200 светодиодных прожекторов", "[Фото 3 из 3]").all { it in item })

        val gallery = host.tap("[Фото 2 из 3]")
        assertTrue(gallery, "2 / 3" in gallery)
        host.tap("[Закрыть]")
        host.tap("Читать на официальном сайте")
        // Exactly one ACTION_VIEW intent must have left the app, pointing at the source page.
        assertEquals("https://vlc.example/news/russky-bridge-light", host.outside.single { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun aPushWithoutNewsIdAsksNothing() {
        val screen = host.start(Intent(host.app, NewsDetailActivity::class.java))
        assertTrue(screen, "Некорректный идентификатор новости" in screen && "Повторить" in screen)
        // Without an id the screen shows its error before asking the news API anything.
        assertTrue(StubBackend.received.none { it.path.startsWith("/api/mobile/news") })
    }
}
