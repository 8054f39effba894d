/*
 * Drives PasswordRecoveryViewModel through a fake gateway and a hand-moved clock. In the fake,
 * start always succeeds with session "v1" and a 120-second lifetime, finish always succeeds, and
 * confirm gives back whatever result the test picked. Each test builds a model already on the code
 * step with "1234" entered, acts on it, settles the main looper and then reads its state.
 */
package com.selnenix.vl.password

import android.os.Looper
import com.selnenix.vl.auth.AuthRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How the recovery steps follow the server's refusals and the confirmation's lifetime. */
@RunWith(RobolectricTestRunner::class)
class PasswordRecoveryViewModelTest {
    /**
     * Milliseconds that the fake clock reports. Only the expiry test moves it, by exactly the 120
     * seconds that start grants.
     */
    private var now = 1_000_000L

    /**
     * Builds a model that has passed start: the code step is asserted and "1234" is entered, so
     * each test only calls confirm. [confirm] is the answer to every confirm call, whatever the
     * session or code.
     */
    private fun atCodeStep(confirm: AuthRepository.AccessConfirmResult) = PasswordRecoveryViewModel(
        "79995550303",
        object : PasswordRecoveryGateway {
            override fun start(phone: String, captcha: AuthRepository.LoginCaptcha?, answer: String) =
                AuthRepository.AccessStartResult(true, verificationSessionId = "v1", ttlSeconds = 120)
            override fun confirm(session: String, code: String) = confirm
            override fun finish(session: String, password: String, confirmation: String) = AuthRepository.AccessFinishResult(true)
        },
        clock = { now },
    ).apply {
        start(); settle()
        assertEquals(PasswordRecoveryStep.CODE, state.step)
        code("1234")
    }

    /**
     * Idles the main looper until state.busy clears, up to 400 rounds with 5 ms sleeps. If the
     * model is still busy after that, it returns without failing, and the next assertion is what
     * fails.
     */
    private fun PasswordRecoveryViewModel.settle() {
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (!state.busy) return; Thread.sleep(5) }
    }

    @Test
    fun protectedAccountLeadsToTheProtectedStep() {
        // A 409 refusal has to lead to the PROTECTED step rather than to an error on the code
        // step.
        val vm = atCodeStep(AuthRepository.AccessConfirmResult(false, "Нужна процедура защищённого восстановления", statusCode = 409))
        vm.confirm(); vm.settle()
        assertEquals(PasswordRecoveryStep.PROTECTED, vm.state.step)
    }

    @Test
    fun tooManyAttemptsBlocksForTheServersWaitAndAGoneSessionAsksForANewCall() {
        val blocked = atCodeStep(AuthRepository.AccessConfirmResult(false, "Слишком много попыток", statusCode = 429, retryAfterSeconds = 90))
        blocked.confirm(); blocked.settle()
        // A 429 keeps the user on the code step, shows the server's message, and takes the
        // server's 90 from retryAfterSeconds as blockedSeconds.
        assertEquals(PasswordRecoveryStep.CODE, blocked.state.step)
        assertEquals("Слишком много попыток" to 90, blocked.state.errorMessage to blocked.state.blockedSeconds)

        val gone = atCodeStep(AuthRepository.AccessConfirmResult(false, "Не найдено", statusCode = 404))
        gone.confirm(); gone.settle()
        // A 404 sends the user back to the phone step with the model's own text instead of the
        // server's "Не найдено".
        assertEquals(PasswordRecoveryStep.PHONE, gone.state.step)
        assertEquals("Подтверждение завершено или истекло. Получите новый звонок.", gone.state.errorMessage)
    }

    @Test
    fun expiredConfirmationReturnsToThePhoneStep() {
        val vm = atCodeStep(AuthRepository.AccessConfirmResult(true))
        // Moves the clock by exactly the lifetime. tick is followed by no settle, so the expiry
        // must reach the state synchronously.
        now += 120_000L
        vm.tick()
        assertEquals(PasswordRecoveryStep.PHONE, vm.state.step)
        assertEquals("Время подтверждения истекло. Получите новый звонок.", vm.state.errorMessage)
    }
}
