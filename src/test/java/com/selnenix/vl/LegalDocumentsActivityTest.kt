/*
 * Tests for the legal documents list LegalDocumentsActivity, opened through its newIntent helper
 * with or without a service city slug. Known slugs list their city's documents, and a tapped
 * document opens LegalDocumentActivity with its version and text. The last request must carry the
 * slug as the "city" query parameter. An unknown slug shows a not-found message with retry, and
 * without a slug the server's city is shown with a note that it is only for reading.
 */
package com.selnenix.vl

import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalDocumentsActivityTest {
    private val host = AppHost()

    @Test
    fun cityDocumentsOpenToTheirText() {
        // The slug given here must reach the server as the "city" query parameter.
        host.start(LegalDocumentsActivity.newIntent(host.app, serviceCitySlug = "vladivostok"))
        val list = host.settle({ "Политика конфиденциальности" in it })
        assertTrue(list, "Документы города «Владивосток»" in list && "Пользовательское соглашение" in list)
        val document = host.tap("Политика конфиденциальности")
        assertTrue(host.activity is LegalDocumentActivity)
        assertTrue(document, "Версия 2 · Владивосток" in document && "не передаёт их третьим лицам" in document)
        assertEquals("vladivostok", StubBackend.received.last().query["city"])
    }

    @Test
    fun unknownCityShowsNotFoundWithRetry() {
        // A slug the backend does not know leads to the not-found text and a retry button, not an
        // empty list.
        val screen = host.start(LegalDocumentsActivity.newIntent(host.app, serviceCitySlug = "atlantis"))
        assertTrue(screen, "Опубликованный документ или действующий сервисный город не найден." in screen && "Повторить" in screen)
    }

    @Test
    fun withoutCityTheServersCityIsShownForReadingOnly() {
        // With no slug, the city shown is the one the server picks.
        val screen = host.start(LegalDocumentsActivity.newIntent(host.app))
        assertTrue(screen, "Документы города «Владивосток»" in screen && "Город указан только для просмотра документов." in screen)
    }
}
