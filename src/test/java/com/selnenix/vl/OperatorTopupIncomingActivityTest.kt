package com.selnenix.vl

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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class OperatorTopupIncomingActivityTest {
    private val host = AppHost()

    private fun signIn(phone: String) {
        val session = AuthBackend.current!!.signIn(phone)
        assertTrue(AuthRepositoryImpl(host.app).completeExternalLogin(session.getString("access_token"), session.getString("refresh_token")).isSuccess)
    }

    @Test
    fun claimRingsForStaffWhoTakeItIntoModeration() {
        signIn("79995550301")
        val repository = AuthRepositoryImpl(host.app)
        val id = repository.createOperatorTopup(700).requestId
        assertTrue(repository.claimOperatorTopup(id).success)

        // The staff device gets the claim push; the dispatcher starts the ringing service.
        signIn("79990000001")
        val result = OperatorTopupIncomingDispatcher.dispatch(host.app, id, 30, true, null, 1, 700, 700, "Владивосток", "Сбербанк")
        assertEquals(OperatorTopupIncomingDispatcher.Result.STARTED, result)
        val ringing = shadowOf(host.app).nextStartedService
        assertEquals(OperatorTopupRingingService.ACTION_START to id, ringing.action to ringing.getIntExtra("operator_topup_request_id", 0))
        // A second push for the same claim while it rings starts nothing new.
        assertEquals(OperatorTopupIncomingDispatcher.Result.ALREADY_ACTIVE, OperatorTopupIncomingDispatcher.dispatch(host.app, id, 30, true, null, 2, 700, 700, null))

        // The full-screen notification opens the alert with the service's extras. Its pulse
        // recomposes on every frame, so frames are held while it shows.
        ShadowChoreographer.setPaused(true)
        val alert = host.start(Intent(ringing).setClass(host.app, OperatorTopupIncomingActivity::class.java))
        assertTrue(alert, "Сбербанк" in alert)
        host.tap("Ответить")
        ShadowChoreographer.setPaused(false)
        val moderation = host.wait(500)
        assertTrue(StubBackend.received.any { it.path == "/api/mobile/admin/operator-topups/$id/take" })
        assertTrue(moderation, "Заявка №$id" in moderation && "Подтвердить" in moderation)
    }
}
