/*
 * Tests for MobileOnboardingActivity's sign-in paths. These are phone registration with GPS city
 * detection and consents, password with an arithmetic captcha for a privileged account,
 * confirmation through MAX via the backend webhook, and rejecting a phone with too few digits.
 * open() starts the screen with the welcome screen's extras. signedInAs() reads the profile from
 * the cached auth state, so tests check the result the repository keeps, not only the screen's
 * result code.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.StubBackend
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileOnboardingActivityTest {
    private val host = AppHost()

    /** Starts the screen as the welcome screen does; null once it has already finished. */
    private fun open(vararg extras: Pair<String, Any>): Activity? {
        val intent = Intent(host.app, MobileOnboardingActivity::class.java)
        // Boolean extras stay Boolean; every other value is cast to String, so any other type
        // would throw.
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        host.start(intent)
        return host.activity
    }

    /**
     * Null unless the cached state is Authorized.
     */
    private fun signedInAs() = (AuthRepositoryImpl(host.app).cachedAuthState as? AuthState.Authorized)?.profile

    @Test
    fun phoneSignInRegistersANewUserAndLetsThemBackIn() {
        // Location permission is granted up front so the screen can ask for updates without a
        // permission prompt.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = open("onboarding_phone" to "79001112233")
        host.settle({ "Определить город" in it })
        // The GPS fix arrives once the screen asks for updates, as a device would deliver it.
        val gps = shadowOf(host.activity!!.getSystemService(LocationManager::class.java))
        thread {
            // Polls every 10 ms on a side thread until the screen has registered a listener, since
            // a fix sent earlier would reach no one.
            while (gps.getLocationUpdateListeners().isEmpty()) Thread.sleep(10)
            Handler(Looper.getMainLooper()).post {
                // The fix is posted to the main looper; these coordinates are expected to resolve
                // to Владивосток, as asserted after.
                gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 43.12; longitude = 131.89; accuracy = 20f; time = System.currentTimeMillis() })
            }
        }
        host.tap("Определить город")
        val profile = host.settle({ "Давайте познакомимся!" in it })
        assertTrue(profile, "Ваш сервисный город: Владивосток" in profile)
        host.type("Фамилия", "Петров")
        host.type("Имя", "Иван")
        // Collects every consent checkbox id shown on screen, requires at least one, and ticks
        // each, so the test keeps working if the consent count changes.
        val consents = Regex("#(registration-consent-\\d+)").findAll(host.screen()).map { it.groupValues[1] }.toList()
        assertTrue(host.screen(), consents.isNotEmpty())
        consents.forEach { host.tap("#$it") }
        host.tap("#registration-finish")
        // The first screen instance is checked, since it is the one that finished with a result.
        assertEquals(Activity.RESULT_OK, shadowOf(screen!!).resultCode)
        assertEquals("Иван", signedInAs()?.firstName)

        AuthRepositoryImpl(host.app).clearAuth()
        // A known account is signed in at once, without the registration form.
        assertEquals(null, open("onboarding_phone" to "79001112233"))
        assertEquals("Петров", signedInAs()?.lastName)
    }

    @Test
    fun privilegedAccountSignsInWithPasswordAndCaptcha() {
        open("onboarding_phone" to "79990000001")
        host.type("#onboarding-password", "Kupol-Admin-2026")
        val challenge = host.tap("#onboarding-login")
        // The captcha asks for the sum of two single digits, e.g. "Сколько будет 3 + 4" is
        // answered with 7.
        val (a, b) = Regex("Сколько будет (\\d) \\+ (\\d)").find(challenge)?.destructured ?: throw AssertionError(challenge)
        host.type("#onboarding-captcha", "${a.toInt() + b.toInt()}")
        // The activity is kept before the final tap because it finishes on success.
        val screen = host.activity!!
        host.tap("#onboarding-login")
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Орлова", signedInAs()?.lastName)
    }

    @Test
    fun maxSignInCompletesOnceConfirmedInMax() {
        val screen = open("onboarding_max_login" to true)
        // The match code is the two digits at the start of a line of the screen text.
        val code = Regex("^(\\d{2})\\b", RegexOption.MULTILINE).find(host.screen())?.groupValues?.get(1) ?: throw AssertionError(host.screen())
        host.tap("Открыть MAX")
        val link = host.outside.last().data!!
        assertTrue("$link", link.host == "max.ru")
        // The MAX app's part: its user opens the link and picks the same code; MAX tells the bridge.
        val webhook = URL("https://backend.example/api/integrations/max-customer/webhook").openConnection() as HttpURLConnection
        webhook.requestMethod = "POST"
        webhook.doOutput = true
        // The webhook body pairs the link's "start" parameter with the code shown on screen and
        // the phone MAX reports.
        webhook.outputStream.use { it.write(JSONObject().put("start", link.getQueryParameter("start")).put("match_code", code).put("phone", "79005556677").toString().toByteArray()) }
        assertEquals(200, webhook.responseCode)
        // Gives the screen 5 000 ms to learn of the confirmation, then waits until it has
        // finished.
        host.wait(5_000)
        host.settle({ host.activity == null })
        assertEquals(Activity.RESULT_OK, shadowOf(screen!!).resultCode)
        assertEquals("79005556677", signedInAs()?.phone)
    }

    @Test
    fun phoneWithTooFewDigitsAsksToGoBackAndSendsNothing() {
        // A seven-digit phone is refused on the screen itself.
        open("onboarding_phone" to "7900123")
        val screen = host.screen()
        assertTrue(screen, "Вернитесь и проверьте номер телефона" in screen && "Повторить" in screen)
        // No access-start request may be sent for a malformed phone.
        assertTrue(StubBackend.received.none { it.path.endsWith("/auth/access/start") })
        // «Изменить» closes the screen so the user can go back to the welcome screen.
        host.tap("Изменить")
        assertEquals(null, host.activity)
    }
}
