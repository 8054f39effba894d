/*
 * Tests the forced-update gate. Once the backend's minimum version code is raised, a dialog covers
 * the screen in front, back does not close it, and it offers either an exit or a package install.
 * A guest start that is refused by two checks shows only one dialog. The last test calls
 * AppUpdateGate.maybeTrigger directly with HTTP statuses and bodies.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateGateTest {
    private val host = AppHost()

    @Test
    fun serverRefusingThisVersionOpensForcedUpdateOnTheScreenInFront() {
        host.start(LegalDocumentsActivity.newIntent(host.app, serviceCitySlug = "vladivostok"))
        // The minimum is raised only after the first screen is up, so the refusal arrives during
        // the tap that opens the document.
        StubBackend.minVersionCode = 10600
        val screen = host.tap("Политика конфиденциальности")
        val document = host.activity
        // The document activity stays in front, and the update dialog is drawn over it.
        assertTrue(document is LegalDocumentActivity)
        assertTrue(screen, listOf("Требуется обновление", "Версия 1.6.0", "Эта версия приложения больше не поддерживается. Установите обновление, чтобы продолжить.",
            "• Новый раздел поручений\n• Быстрее открывается лента\n• Исправления ошибок", "Установить", "Выход").all { it in screen })

        // Back does not close a forced update; "Выход" closes the app.
        assertTrue("Требуется обновление" in host.back())
        host.tap("Выход")
        assertTrue(document!!.isFinishing)
    }

    @Test
    fun aGuestStartingARefusedVersionSeesOneUpdateDialog() {
        StubBackend.minVersionCode = 10600
        host.start(android.content.Intent(host.app, MainActivity::class.java))
        // The startup check (update.json) and the 426 answers both ask for this update: one dialog shows.
        val screen = host.settle({ "Требуется обновление" in it && StubBackend.received.any { r -> r.path == "/mobile/update.json" } })
        // Counting the title's matches shows that the two triggers did not stack two dialogs.
        assertEquals(screen, 1, Regex("Требуется обновление").findAll(screen).count())
    }

    @Test
    fun forcedUpdateIsInstalledFromTheScreenInFront() {
        // The user let the app install packages before (Settings → install unknown apps).
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        host.start(LegalDocumentsActivity.newIntent(host.app, serviceCitySlug = "vladivostok"))
        StubBackend.minVersionCode = 10600
        host.tap("Политика конфиденциальности")
        host.tap("Установить")
        // Waits up to 60 seconds for the install to leave the app, seen either among the host's
        // outside intents or as a started activity.
        host.settle(until = { host.outside.isNotEmpty() || shadowOf(host.app).peekNextStartedActivity() != null }, timeoutMs = 60_000)
        host.wait(0)
        val install = host.outside.single()
        // The install is a view intent typed with the Android package MIME type.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
    }

    @Test
    fun onlyA426OpensTheGateAndABlankAnswerStillAsksForTheUpdate() {
        // A 503 with a message body neither triggers the gate nor leaves a pending update.
        assertFalse(AppUpdateGate.maybeTrigger(503, "{\"message\":\"Технические работы\"}"))
        assertNull(AppUpdateGate.pending)
        // An empty 426 body still triggers the gate, and the pending message falls back to a
        // default text.
        assertTrue(AppUpdateGate.maybeTrigger(426, ""))
        assertEquals("Необходимо обновить приложение", AppUpdateGate.pending!!.message)
    }
}
