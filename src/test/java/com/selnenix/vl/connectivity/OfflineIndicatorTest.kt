/*
 * Checks the offline banner over an ordinary screen. For a signed-in user it appears only after
 * the connection has been down for a while, and it goes again once the connection returns; a guest
 * never sees it. The connection is toggled through host.network, and timing runs on host.wait.
 */
package com.selnenix.vl.connectivity

import com.selnenix.vl.LegalDocumentsActivity
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineIndicatorTest {
    private val host = AppHost()
    private val banner = "Нет соединения. Показаны сохранённые данные"

    @Test
    fun signedInUserSeesBannerWhileConnectionIsLost() {
        host.signIn("79995550606")
        val online = host.start(LegalDocumentsActivity.newIntent(host.app, serviceCitySlug = "vladivostok"))
        assertTrue(online, "Пользовательское соглашение" in online && banner !in online)

        host.network(up = false)
        // A drop shorter than three seconds is not announced.
        assertFalse(banner in host.wait(1_000))
        // 1 000 plus 2 500 ms puts the drop past three seconds, so the banner now shows above the
        // screen's own content.
        val offline = host.wait(2_500)
        assertTrue(offline, banner in offline && "Пользовательское соглашение" in offline)

        host.network(up = true)
        assertFalse(banner in host.wait(2_500))
    }

    @Test
    fun guestGetsNoBanner() {
        host.start(LegalDocumentsActivity.newIntent(host.app, serviceCitySlug = "vladivostok"))
        host.network(up = false)
        assertFalse(banner in host.wait(4_000))
    }
}
