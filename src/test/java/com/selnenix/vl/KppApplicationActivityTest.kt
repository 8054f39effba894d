/*
 * Tests for the checkpoint passes screen KppApplicationActivity. In the first test the
 * applications are created through the portal's cabinet API with a web-session cookie. The screen
 * is then checked to list only today's application and to show its detail. The second test reaches
 * the screen from the home tile as a seeded user allowed to order passes. It follows the PDF link
 * into WebViewActivity and then into the stubbed DownloadManager. The download's recorded headers
 * are replayed on a direct connection to prove they carry the session needed to fetch the PDF.
 */
package com.selnenix.vl

import android.app.DownloadManager
import android.content.Intent
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.AuthBackend
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class KppApplicationActivityTest {
    private val host = AppHost()

    /** What the portal's web cabinet page sends with the session cookie. */
    private fun cabinet(cookie: String, path: String, body: JSONObject): JSONObject {
        // portal.example is served by the stub backend; the caller passes the cookie from the
        // repository's web session.
        val connection = URL("https://portal.example/api/cabinet$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Cookie", cookie)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Any status other than 200 fails the test before the body is parsed.
        assertEquals(200, connection.responseCode)
        return JSONObject(connection.inputStream.reader().readText())
    }

    @Test
    fun passApplicationsOfTheDayAndOneApplicationsDetail() {
        // The stub's sign-in returns a session JSON carrying access and refresh tokens.
        val session = AuthBackend.current!!.signIn("79990000001")
        val repository = AuthRepositoryImpl(host.app)
        // The tokens are handed to the repository as a completed external login, which signs the
        // app in without the UI.
        assertTrue(repository.completeExternalLogin(session.getString("access_token"), session.getString("refresh_token")).isSuccess)
        // The web session must be ready before webSessionCookie can be read.
        assertTrue(repository.ensureWebSessionReady())
        // The organization is created so that the application can name it.
        assertTrue(repository.createOrganization(AuthRepository.OrganizationDraft(name = "ООО Маяк")).success)
        val cookie = repository.webSessionCookie!!
        val guest = cabinet(cookie, "/guests", JSONObject().put("last_name", "Петров").put("first_name", "Олег").put("car_make", "Toyota").put("car_plate", "А123ВС125"))
        val now = OffsetDateTime.now()
        // Today's application is tied to the user's only organization, the one just created.
        cabinet(cookie, "/applications", JSONObject().put("guest_id", guest.getInt("id")).put("organization_id", repository.fetchUserOrganizations().single().id)
            .put("visit_from", now.toString()).put("visit_to", now.plusHours(3).toString()).put("description", "Доставка оборудования"))
        // The second application, three days ahead, has no organization, and it must not appear in
        // the day's list.
        cabinet(cookie, "/applications", JSONObject().put("guest_id", guest.getInt("id"))
            .put("visit_from", now.plusDays(3).toString()).put("visit_to", now.plusDays(3).plusHours(1).toString()).put("description", "Через три дня"))

        val list = host.start(Intent(host.app, KppApplicationActivity::class.java).putExtra("extra_url", "https://portal.example/frontend/mobile.html?standalone=1"))
        // Ids 1 and 2 are the seeded account's applications.
        assertTrue(list, "Заявка №3" in list && "Доставка оборудования" in list && "ООО Маяк" in list && "Через три дня" !in list)

        val detail = host.tap("Доставка оборудования")
        assertTrue(detail, "Гость: Петров Олег" in detail && "Автомобиль: Toyota • А123ВС125" in detail && "Статус: Создана" in detail)
        // The PDF link opens WebViewActivity, which may be recorded as an outside start or become
        // the current activity.
        host.tap("Скачать PDF")
        val opened = host.outside.lastOrNull() ?: host.activity!!.intent
        assertEquals(WebViewActivity::class.java.name, opened.component?.className)
        // Application 3 is the one created above, and its PDF URL asks for a download.
        assertEquals("https://portal.example/api/cabinet/applications/3/pdf?download=1", opened.getStringExtra(WebViewActivity.EXTRA_URL))
    }

    @Test
    fun aUserAllowedPassesOpensThemFromTheHomeTile() {
        host.signIn("79990000003")
        host.start(Intent(host.app, MainActivity::class.java))
        host.settle(until = { "Доступно обновление" in it })
        host.tapTop("Позже")
        host.touch("Пропуск на КПП")
        // The tile readies the web session in the background, then opens the passes.
        host.settle({ host.activity is KppApplicationActivity || shadowOf(host.activity!!).peekNextStartedActivity() != null })
        host.wait(0)
        val list = host.settle({ "Монтаж холодильного оборудования" in it })
        assertTrue(list, listOf("ООО «Порт-Сервис»", "Встреча в администрации порта").all { it in list })
        val detail = host.tap("Монтаж холодильного оборудования")
        assertTrue(detail, "Гость: Гончаров Илья Петрович" in detail && "Белова Наталья Олеговна" in detail)
        host.tap("Скачать PDF")
        val opened = host.activity!!.intent.takeIf { host.activity is WebViewActivity } ?: host.outside.last()
        val url = "https://portal.example/api/cabinet/applications/1/pdf?download=1"
        assertEquals(url, opened.getStringExtra(WebViewActivity.EXTRA_URL))
        // The page answers with the pass's PDF, which the WebView hands to the system's downloads
        // with the session it needs.
        val downloads = shadowOf(host.app.getSystemService(DownloadManager::class.java))
        // Exactly one download must have been handed to DownloadManager.
        assertEquals(1, downloads.requestCount)
        val download = shadowOf(downloads.getRequest(0))
        assertEquals(url, download.uri.toString())
        val pdf = URL(url).openConnection() as HttpURLConnection
        // Copies every header the download request carries, such as the session cookie, onto a
        // direct connection.
        download.requestHeaders.forEach { pdf.setRequestProperty(it.first, it.second) }
        // A real PDF body starts with the "%PDF" signature.
        assertEquals("%PDF", pdf.inputStream.use { it.readNBytes(4) }.decodeToString())
    }
}
