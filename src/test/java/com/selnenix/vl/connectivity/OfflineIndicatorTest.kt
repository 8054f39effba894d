package com.selnenix.vl.connectivity

import android.net.ConnectivityManager
import com.selnenix.vl.LegalDocumentsActivity
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineIndicatorTest {
    private val host = AppHost()
    private val banner = "Нет соединения. Показаны сохранённые данные"
    private val manager = host.app.getSystemService(ConnectivityManager::class.java)

    /** The system tells the app's default-network callbacks that the network is gone, or back. */
    private fun connection(up: Boolean) {
        val network = manager.activeNetwork
        val caps = manager.getNetworkCapabilities(network)
        shadowOf(manager).networkCallbacks.forEach {
            if (up) { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) } else it.onLost(network)
        }
    }

    @Test
    fun signedInUserSeesBannerWhileConnectionIsLost() {
        host.signIn("79995550606")
        val online = host.start(LegalDocumentsActivity.newIntent(host.app, serviceCitySlug = "vladivostok"))
        assertTrue(online, "Пользовательское соглашение" in online && banner !in online)

        connection(up = false)
        // A drop shorter than three seconds is not announced.
        assertFalse(banner in host.wait(1_000))
        val offline = host.wait(2_500)
        assertTrue(offline, banner in offline && "Пользовательское соглашение" in offline)

        connection(up = true)
        assertFalse(banner in host.wait(2_500))
    }

    @Test
    fun guestGetsNoBanner() {
        host.start(LegalDocumentsActivity.newIntent(host.app, serviceCitySlug = "vladivostok"))
        connection(up = false)
        assertFalse(banner in host.wait(4_000))
    }
}
