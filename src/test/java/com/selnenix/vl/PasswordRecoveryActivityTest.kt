/*
 * Runs the password recovery screen step by step. The phone and operation arrive as Intent extras;
 * then a call is requested, the code is typed, and a new password is validated before it is saved.
 * The stub backend records each request, so the tests read the last one to see which purpose the
 * flow sent. The first test ends by logging in with the new password through AuthRepositoryImpl;
 * the second shows the refusal for a privileged account.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Intent
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasswordRecoveryActivityTest {
    private val host = AppHost()

    private fun open(phone: String, operation: String) = host.start(
        Intent(host.app, PasswordRecoveryActivity::class.java)
            .putExtra("password_recovery_phone", phone)
            .putExtra("password_recovery_operation", operation),
    )

    @Test
    fun createSitePasswordAfterCallConfirmation() {
        // Only the stub backend signs the account in; the returned session is not passed to
        // AuthRepositoryImpl.
        AuthBackend.current!!.signIn("79995550202")
        val phoneStep = open("79995550202", "create")
        assertTrue(phoneStep, "Восстановление доступа" in phoneStep && "+7 (999) 555-02-02" in phoneStep)
        val codeStep = host.tap("Получить звонок")
        assertTrue(codeStep, "Подтвердите номер" in codeStep && "+7 9995550202" in codeStep)
        // The "create" operation is sent as the password_create purpose.
        assertEquals("password_create", StubBackend.received.last().json().getString("purpose"))
        host.type("#recovery-code", "4821")
        val passwordStep = host.tap("Подтвердить номер")
        assertTrue(passwordStep, "Новый пароль" in passwordStep)

        // Harmless mistakes: too short, then typed differently twice; nothing is sent.
        host.type("#recovery-password", "short")
        host.type("#recovery-confirmation", "short")
        val tooShort = host.tap("Сохранить пароль")
        assertTrue(tooShort, "Пароль должен быть не короче 10 символов" in tooShort)
        host.type("#recovery-password", "Site-Password-2026")
        host.type("#recovery-confirmation", "Site-Password-2025")
        val mismatch = host.tap("Сохранить пароль")
        assertTrue(mismatch, "Пароли не совпадают" in mismatch)
        // The last request is still the code confirmation, so neither failed save reached the
        // server.
        assertEquals("/api/mobile/auth/access/confirm", StubBackend.received.last().path)

        host.type("#recovery-confirmation", "Site-Password-2026")
        val done = host.tap("Сохранить пароль")
        assertTrue(done, "Пароль успешно установлен" in done)
        // Kept before the tap so its result code can still be read after it leaves.
        val activity = host.activity!!
        host.tap("Вернуться в профиль")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(AuthRepositoryImpl(host.app).login("79995550202", "Site-Password-2026").isSuccess)
    }

    @Test
    fun privilegedAccountIsRefusedAndMustWaitBeforeAskingAgain() {
        open("79990000001", "reset")
        val screen = host.tap("Получить звонок")
        assertTrue(screen, "нужна процедура защищённого восстановления" in screen && "Повторить через 30 с" in screen)
        assertEquals("password_reset", StubBackend.received.last().json().getString("purpose"))
    }
}
