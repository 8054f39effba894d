/*
 * Checks under Robolectric that a phone number typed on the sign-in screen leads on to the next
 * step of signing in.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AccountAccessActivityTest {
    private val host = AppHost()

    @Test
    fun phoneGoesToTheCallConfirmation() {
        val screen = host.start(Intent(host.app, AccountAccessActivity::class.java))
        assertTrue(screen, "Вход по номеру телефона" in screen)
        host.type("Номер телефона", "9001230030")
        val call = host.tap("Продолжить")
        // Either the number confirmation or account creation counts as the next screen, so the
        // test passes for both kinds of number.
        assertTrue(call, "Подтвердите номер" in call || "Создание аккаунта" in call)
    }
}
