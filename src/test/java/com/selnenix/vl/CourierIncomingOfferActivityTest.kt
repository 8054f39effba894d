/*
 * Checks the incoming-offer screen reached from a push while the app is in the background.
 * courierOnLine runs a phone through verification, approval, zone choice and going online.
 * offerScreen dispatches the offer and retargets the ringing service's intent at the offer
 * activity. One test accepts the offer and ends in MainActivity's job screen, and the other loses
 * the offer to a rival and shows the stale-offer message.
 */
package com.selnenix.vl

import android.app.ActivityManager
import android.content.Intent
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.CourierBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierIncomingOfferActivityTest {
    private val host = AppHost()

    /**
     * Makes a session on the stub auth backend and hands its tokens to the app as an external
     * login, then returns the user id.
     */
    private fun signIn(phone: String): Int {
        val session = AuthBackend.current!!.signIn(phone)
        assertTrue(AuthRepositoryImpl(host.app).completeExternalLogin(session.getString("access_token"), session.getString("refresh_token")).isSuccess)
        return session.getInt("user_id")
    }

    /** Signs [phone] in on the device and makes it an approved courier on line in zone «Центр». */
    private fun courierOnLine(phone: String): Int {
        // The courier is signed in on the device first, so a later courierOnLine call replaces the
        // device session.
        val id = signIn(phone)
        CourierMobileApi.saveVerificationDraft(id, "foot", null, "foot", false, null, null, null, null, null, "Владивосток", 5, 10, null, true)
        // Both verification files are uploaded with the same three placeholder bytes.
        listOf("selfie_with_passport", "passport").forEach { CourierMobileApi.uploadVerificationFile(id, it, "$it.jpg", "image/jpeg", byteArrayOf(1, 2, 3)) }
        CourierMobileApi.submitVerification(id)
        // single fails if the pending queue holds no request from this user, or more than one.
        val request = CourierMobileApi.fetchVerificationModerationQueue(1, "pending_review", 100, 0).items.single { it.request.userId == id }.request
        CourierMobileApi.moderationApprove(1, request.id, null)
        // Only the zone list, zone 1, is set, and null is passed in every other position.
        CourierMobileApi.upsertProfile(id, null, null, null, null, null, null, null, null, null, null, null, null, listOf(1))
        assertTrue(CourierMobileApi.setOnline(id, true).isOnline)
        return id
    }

    private fun order(customer: String) = CourierMobileApi.createRequest(fundedCustomer(customer), 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)

    /** The offer push reaches a phone with the app in the background: the ringing service's full-screen intent opens the offer. */
    private fun offerScreen(requestId: Int): Intent {
        // An empty process list makes the app look as if it is not in the foreground, so the
        // dispatcher takes the full-screen path.
        shadowOf(host.app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        assertEquals(CourierIncomingOfferDispatcher.Result.STARTED, CourierIncomingOfferDispatcher.dispatch(host.app, requestId, 60, null, "Новый заказ", "Точка: Пекарня. Адрес доставки: ул Светланская, 20"))
        // The intent of the service that the dispatcher started keeps its extras, and copying it
        // into an intent retargeted at the offer activity carries them over.
        val ringing = shadowOf(host.app).nextStartedService
        return Intent(ringing).setClass(host.app, CourierIncomingOfferActivity::class.java)
    }

    @Test
    fun courierAcceptsAnIncomingOffer() {
        val courier = courierOnLine("79995550401")
        val request = order(customer = "79995552000")
        val screen = host.start(offerScreen(request.id))
        assertTrue(screen, "Пекарня «Колосок»" in host.settle({ "Пекарня «Колосок»" in it }) && "ул Светланская, 20" in host.screen())
        host.tap("Принять")
        // Half a second lets the accept request finish before the backend is read.
        host.wait(500)
        val job = CourierBackend.current!!.requests.single { it.getInt("id") == request.id }
        // The request is accepted by this courier.
        assertEquals("accepted" to courier, job.getString("status") to job.getInt("accepted_courier_user_id"))
        // The offer screen closes and hands the job to MainActivity's courier cabinet, which opens it.
        val opened = host.settle(until = { "Еду за заказом" in it })
        // The offer screen hands over to MainActivity, which opens the job at its first step.
        assertTrue(opened, host.activity is MainActivity && "Еду за заказом" in opened)
    }

    @Test
    fun offerTakenByAnotherCourierShowsTheError() {
        courierOnLine("79995550402")
        val request = order(customer = "79995552001")
        // A second courier comes on line, gets the open request and accepts it first.
        val rival = courierOnLine("79995550403")
        // The rival accepts before the first courier acts.
        CourierMobileApi.acceptOffer(rival, request.id)
        // courierOnLine signed the rival in on the device, so the first courier has to sign in
        // again before opening the offer.
        signIn("79995550402")
        host.start(offerScreen(request.id))
        host.tap("Принять")
        assertTrue(host.screen(), "Предложение уже неактуально" in host.settle({ "Предложение уже неактуально" in it }))
        // The failed accept leaves the rival as the request's courier.
        assertEquals(rival, CourierBackend.current!!.requests.single { it.getInt("id") == request.id }.getInt("accepted_courier_user_id"))
    }
}
