/*
 * Runs the courier verification navigation graph under Robolectric and checks both what the screen
 * shows and what CourierBackend records. Each test first sets up the backend through
 * CourierMobileApi calls, then composes the graph at a chosen start route and drives it by tapping
 * and typing screen text. showGraph hosts courierVerificationGraph in an AppCompatActivity and
 * finishes that activity when the graph exits. sentApplication builds an application that is
 * already submitted, which both moderation tests then open as user 1.
 */
package com.selnenix.vl.courier

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.CourierBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The verification graph (AppRoute.CourierVerification): the courier's application and its moderation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CourierVerificationNavGraphTest {
    /**
     * JUnit 4 makes a new instance of the class for every test, so each test gets its own AppHost.
     */
    private val host = AppHost()
    /**
     * This is a getter, so it reads CourierBackend.current again on every use. The !! throws if no
     * backend is current at that moment.
     */
    private val backend get() = CourierBackend.current!!

    /**
     * Returns the screen text that host.compose produces. The graph's exit callback finishes the
     * hosting activity, so leaving the graph closes the screen.
     */
    private fun showGraph(userId: Int, start: CourierVerificationRoute): String = host.compose(AppCompatActivity::class.java) { activity ->
        val nav = rememberNavController()
        NavHost(nav, startDestination = start) { courierVerificationGraph(nav, userId) { activity.finish() } }
    }

    /** A foot courier's application sent for review, with the documents the app asks for. */
    private fun sentApplication(phone: String): Int {
        // The !! fails the test at once if the sign-in gives back no id.
        val id = host.signIn(phone).id!!.toInt()
        // Sets the radius to 5, the maximum weight to 10 and the last flag to true. The upload
        // test passes null, null and false in these places and enters 5, 10 and the rules checkbox
        // through the form instead.
        CourierMobileApi.saveVerificationDraft(id, "foot", null, "foot", false, null, null, null, null, null, "Владивосток", 5, 10, null, true)
        // Uploads the same three document kinds whose count the upload test waits for: three files
        // in all.
        listOf("passport", "selfie_with_passport", "zato_pass").forEach { CourierMobileApi.uploadVerificationFile(id, it, "$it.jpg", "image/jpeg", byteArrayOf(1, 2, 3)) }
        // After this call the application is in the moderation queue with status pending_review,
        // which the rejection test checks before it rejects.
        CourierMobileApi.submitVerification(id)
        return id
    }

    @Test
    fun courierUploadsThePassportAndSendsTheApplication() {
        // Only a draft and two uploads are prepared, so the form opens with the passport still to
        // be picked and the radius, weight and rules still empty.
        val id = host.signIn("79995550711").id!!.toInt()
        // Selfie and pass were uploaded in an earlier visit; the passport is still missing.
        CourierMobileApi.saveVerificationDraft(id, "foot", null, "foot", false, null, null, null, null, null, "Владивосток", null, null, null, false)
        listOf("selfie_with_passport", "zato_pass").forEach { CourierMobileApi.uploadVerificationFile(id, it, "$it.jpg", "image/jpeg", byteArrayOf(1, 2, 3)) }
        showGraph(id, CourierVerificationRoute.Verification)
        host.settle({ "Галерея" in it })
        // Tapping the gallery starts an outside activity for a result, and host.outside records
        // its intent.
        host.tap("Галерея")
        val photo = File(host.app.cacheDir, "passport.jpg")
        // Writes a real 60×40 grey JPEG at quality 90 into the cache, so the app has a decodable
        // picture to read from the returned Uri.
        photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Answers the most recent outside intent with RESULT_OK and the file's Uri. removeLast
        // takes that intent off the list, so it cannot be answered a second time.
        shadowOf(host.activity).receiveResult(host.outside.removeLast(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits on the backend rather than the screen: a third file means the passport upload has
        // finished. Only then are the remaining fields filled in.
        host.settle({ backend.verifications[id]!!.getJSONArray("files").length() == 3 })
        host.type("Радиус работы, км", "5")
        host.type("Макс. вес, кг", "10")
        host.tapToggle(1) // the rules checkbox, after the thermal bag switch
        host.tap("Отправить на проверку")
        // settle returns the screen it waited for; host.screen() is the failure message.
        assertTrue(host.screen(), "На проверке" in host.settle({ "На проверке" in it }))
        val sent = backend.verifications[id]!!
        // The radius of 5 here is the value typed into the form, not one from the draft, which had
        // none.
        assertEquals("pending_review" to 5, sent.getString("status") to sent.getInt("service_radius_km"))
    }

    @Test
    fun moderatorApprovesACourierFromTheQueue() {
        val courier = sentApplication("79995550712")
        // User 1 is the moderator id, the same one approvedCourier approves with.
        showGraph(1, CourierVerificationRoute.ModerationQueue)
        host.settle({ "Курьер #$courier" in it })
        host.tap("Курьер #$courier")
        host.settle({ "Одобрить" in it })
        host.tap("Одобрить")
        // Waits until both the queue entry and the approve button are gone, that is, the detail
        // has closed and the queue no longer lists the courier.
        val queue = host.settle({ "Курьер #$courier" !in it && "Одобрить" !in it })
        assertTrue(queue, "Курьер #$courier" !in queue)
        // Approval is checked on the courier's profile status, not on the verification record.
        assertEquals("approved", backend.profiles[courier]!!.getString("status"))
    }

    @Test
    fun rejectingACourierNeedsAComment() {
        val courier = sentApplication("79995550713")
        showGraph(1, CourierVerificationRoute.ModerationQueue)
        host.settle({ "Курьер #$courier" in it })
        host.tap("Курьер #$courier")
        host.settle({ "Отклонить" in it })
        // The first tap comes without a comment. The check that follows shows the status is still
        // pending_review, so the rejection was refused.
        host.tap("Отклонить")
        assertEquals("pending_review", backend.verifications[courier]!!.getString("status"))
        host.type("Комментарий", "Паспорт нечитаем")
        host.tap("Отклонить")
        // Waits on the stored status, because the rejection is only proven once the backend has
        // changed it.
        host.settle({ backend.verifications[courier]!!.getString("status") != "pending_review" })
        assertEquals("rejected" to "Паспорт нечитаем", backend.verifications[courier]!!.let { it.getString("status") to it.getString("moderator_comment") })
    }
}
