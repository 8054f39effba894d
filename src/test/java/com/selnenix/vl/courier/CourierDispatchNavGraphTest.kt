/*
 * Hosts dispatcher 1's navigation graph in a bare AppCompatActivity and drives it against the
 * courier stub. The courier-side steps go directly through CourierMobileApi: volunteering for a
 * planned request, going on line and sending a photo check. The dispatcher's screens then assign
 * the volunteer, approve a check, or reject one with a reason. Outcomes are read back from the
 * stub's stored requests and photo checks, and from the courier's own view of its check.
 */
package com.selnenix.vl.courier

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.CourierBackend
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The dispatcher's graph (AppRoute.CourierDispatch) as MainActivity hosts it, for dispatcher 1 of the seed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierDispatchNavGraphTest {
    private val host = AppHost()
    /**
     * A getter, so each read sees whichever stub instance is current at that moment.
     */
    private val backend get() = CourierBackend.current!!

    private fun showGraph(): String = host.compose(AppCompatActivity::class.java) { activity ->
        val nav = rememberNavController()
        NavHost(nav, startDestination = CourierDispatchRoute.Home) { courierDispatchGraph(nav, 1) { activity.finish() } }
    }

    /** The photo check that [courier]'s first going on line of the day asks for, taken and sent as the photo control screen sends it. */
    private fun submittedPhotoCheck(courier: Int): Int {
        // checkId!! fails the test if going on line asked for no check. Both files, selfie and
        // bag, are uploaded before the check is submitted.
        CourierMobileApi.setOnline(courier, true)
        val check = CourierMobileApi.fetchPhotoCheck(courier).checkId!!
        listOf("selfie", "bag").forEach { CourierMobileApi.uploadPhotoCheckFile(courier, check, it, byteArrayOf(1, 2, 3)) }
        CourierMobileApi.submitPhotoCheck(courier, check)
        return check
    }

    @Test
    fun dispatcherAssignsAVolunteerToAPlannedRequest() {
        val courier = host.approvedCourier("79995550701")
        // A time one day ahead in UTC makes the request a planned one that a courier can volunteer
        // for.
        val tomorrow = OffsetDateTime.now(ZoneOffset.UTC).plusDays(1).toString()
        val request = CourierMobileApi.createRequest(fundedCustomer("79995552200"), 1, "ул Пушкинская, 10", tomorrow, null, "Олег", "+79990000079", null, 1)
        assertEquals("active", CourierMobileApi.volunteerPlannedRequest(courier, request.id).myVolunteerStatus)

        // The home screen lists the request with its count of volunteers.
        assertTrue(host.screen(), "откликнулись: 1" in showGraph().let { host.settle({ "откликнулись" in it }) })
        host.tap("→ ул Пушкинская, 10")
        val detail = host.settle({ "ГОТОВЫ ВЗЯТЬ · 1" in it })
        assertTrue(detail, "Курьер #$courier" in detail)
        host.tap("Назначить")
        // Confirms in the dialog on top, after which the request shows as assigned.
        host.tapTop("Разослать")
        assertTrue(host.screen(), "Курьер уже назначен." in host.settle({ "Курьер уже назначен." in it }))
        val stored = backend.requests.single { it.getInt("id") == request.id }
        // Assignment both records the courier on the request and moves it to accepted.
        assertEquals(courier to "accepted", stored.getInt("accepted_courier_user_id") to stored.getString("status"))
    }

    @Test
    fun dispatcherApprovesASubmittedPhotoCheck() {
        val courier = host.approvedCourier("79995550702")
        val check = submittedPhotoCheck(courier)
        // With no volunteers the home screen opens on the photo checks.
        assertTrue(host.screen(), "фото: 2" in showGraph().let { host.settle({ "Курьер #$courier" in it }) })
        host.tap("Курьер #$courier")
        host.settle({ "Принять" in it })
        host.tap("Принять")
        assertTrue(host.screen(), "Фотоконтроль принят" in host.settle({ "Фотоконтроль принят" in it }))
        assertEquals("approved", backend.photoChecks.single { it.getInt("id") == check }.getString("status"))
        assertEquals("ok", CourierMobileApi.fetchPhotoCheck(courier).status)
    }

    @Test
    fun rejectingAPhotoCheckNeedsAReasonAndAsksTheCourierAgain() {
        val courier = host.approvedCourier("79995550703")
        val check = submittedPhotoCheck(courier)
        showGraph()
        host.settle({ "Курьер #$courier" in it })
        host.tap("Курьер #$courier")
        host.settle({ "Отклонить" in it })
        host.tap("Отклонить")
        // Under three letters the dialog's button stays disabled: the tap reaches only the screen below.
        host.type("Причина отклонения", "ab")
        host.tapTop("Отклонить")
        // The status is still pending_review, so the too-short reason sent nothing.
        assertEquals("pending_review", backend.photoChecks.single { it.getInt("id") == check }.getString("status"))
        // The reason field is found by the text already typed into it.
        host.type("ab", "Не видно лица")
        host.tapTop("Отклонить")
        host.settle({ "отклонён" in it })
        assertEquals("Не видно лица", backend.photoChecks.single { it.getInt("id") == check }.getString("reject_reason"))
        val again = CourierMobileApi.fetchPhotoCheck(courier)
        // After a rejection the courier is asked for a check again, with repeat as the trigger.
        assertEquals("required" to "repeat", again.status to again.trigger)
    }
}
