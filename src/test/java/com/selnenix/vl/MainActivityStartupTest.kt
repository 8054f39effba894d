package com.selnenix.vl

import android.content.Intent
import android.provider.Settings
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class MainActivityStartupTest {
    private val host = AppHost()

    private fun telemetryEvents() = StubBackend.received.filter { it.path == "/api/mobile/android-telemetry/events" }
        .map { it.json().getJSONArray("events").getJSONObject(0).getString("eventType") }

    @Test
    fun updateFromTheStartDialogReachesTheSystemInstaller() {
        host.start(Intent(host.app, MainActivity::class.java))
        host.settle(until = { "Доступно обновление" in it })
        // «Установить», or «Скачать сейчас» while the download waits for Wi-Fi.
        host.tapTop("#updateDialogPrimaryBtn")
        host.settle(until = { host.outside.isNotEmpty() || shadowOf(host.app).peekNextStartedActivity() != null }, timeoutMs = 60_000)
        host.wait(0)
        // The checked package waits while the system asks the user to let the app install packages;
        // the user allows it in Settings and comes back to the app.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.outside.single().action)
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        host.comeBack()

        val install = host.outside.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.selnenix.vl.fileprovider/apk_updates/update.apk", install.data.toString())
    }

    @Test
    fun firstOpenIsSentOnceAcrossTwoStarts() {
        host.signIn("79001230040")
        host.start(Intent(host.app, MainActivity::class.java))
        host.settle(until = { "Доступно обновление" in it && telemetryEvents().isNotEmpty() })
        host.tapTop("Позже")
        // The app is started again in a new task, after the first one was closed.
        host.start(Intent(host.app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        host.settle(until = { "Доступно обновление" in it })
        host.tapTop("Позже")
        assertEquals(listOf("FIRST_OPEN"), telemetryEvents())
    }
}
