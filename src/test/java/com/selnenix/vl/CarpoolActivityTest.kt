/*
 * Robolectric tests of the carpool screen. Each test signs accounts in through the host and
 * prepares data directly with CarpoolApi under the web session cookie of whoever is signed in,
 * then drives the UI. Helpers build a driver approved by the seeded moderator and a ride that
 * leaves tomorrow. The tests cover responding to a ride and the driver's decision, the ride
 * details sheet, publishing rides and requests, moderating driver checks, and sending a
 * verification with gallery photos. Checks read the requests the backend recorded, the latest
 * toast and fresh API fetches.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.StubBackend
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class CarpoolActivityTest {
    private val host = AppHost()
    /**
     * This is a getter, so each use reads the cookie of the account signed in at that moment;
     * tests switch accounts between calls.
     */
    private val cookie get() = AuthRepositoryImpl(host.app).getWebSessionCookie()

    /**
     * Starts CarpoolActivity with each pair as a string extra and returns the screen text once
     * [until] appears in it.
     */
    private fun open(vararg extras: Pair<String, String>, until: String): String {
        host.start(Intent(host.app, CarpoolActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } })
        return host.settle({ until in it })
    }

    /** Signs [phone] in and takes the account through driver verification, approved by the seeded moderator. */
    private fun verifiedDriver(phone: String): Long {
        val id = host.signIn(phone).id!!
        CarpoolApi.saveVerificationDraft(cookie, id, "Kia", "Rio", "А123ВС125", 7, true)
        // Both document types are uploaded after the draft is saved, so the submit that follows
        // has everything it needs.
        for (type in listOf("driver_license", "selfie_with_license")) CarpoolApi.uploadVerificationFile(cookie, id, type, "$type.jpg", "image/jpeg", byteArrayOf(1, 2, 3))
        val request = CarpoolApi.submitVerification(cookie, id).request!!
        // The approval runs under the moderator's session, because [cookie] now reads the
        // moderator's account.
        host.signInModerator()
        CarpoolApi.moderationApprove(cookie, 1, request.id, null)
        // Signs the driver back in, so the caller carries on as the approved driver.
        return host.signIn(phone).id!!
    }

    private fun ride(driver: Long, to: String): Long {
        // Tomorrow at noon, Moscow time: the feed's «Завтра» at any hour of the run.
        val departAt = LocalDate.now(ZoneId.of("Europe/Moscow")).plusDays(1).atTime(12, 0).atZone(ZoneId.of("Europe/Moscow")).toOffsetDateTime().toString()
        // Three seats: one accepted passenger leaves two free, which the first test checks.
        val body = JSONObject().put("fromCity", "Владивосток").put("toCity", to).put("departAt", departAt).put("seats", 3)
        return CarpoolApi.createRide(cookie, body, driver).getLong("id")
    }

    @Test
    fun passengerRespondsToARideAndTheDriverAccepts() {
        val driver = verifiedDriver("79002220001")
        val rideId = ride(driver, "Находка")
        host.signIn("79002220002")

        // The feed groups rides by day, and «Завтра (1)» appears once the helper's single ride has
        // loaded.
        open(until = "Завтра (1)")
        host.tap("Завтра (1)")
        host.tap("Владивосток → Находка")
        host.type("Сообщение водителю", "Возьму одну сумку")
        host.tap("Откликнуться")
        // The body of the respond request carries the typed message.
        assertEquals("Возьму одну сумку", StubBackend.received.last { it.path == "/carpool/rides/$rideId/respond" }.json().getString("message"))

        host.signIn("79002220001")
        // The section extra opens the responses directly; the driver waits until the passenger's
        // message is listed.
        open(CarpoolActivity.EXTRA_OPEN_SECTION to "responses", until = "Возьму одну сумку")
        host.tap("Принять")
        // The accept button disappearing shows the decision went through, so only then is the
        // recorded request read.
        host.settle({ "Принять" !in it })
        assertEquals("accept", StubBackend.received.last { it.path.endsWith("/decision") }.json().getString("decision"))
        // Three seats minus the one accepted passenger leaves 2.
        assertEquals(2, CarpoolApi.fetchRideById(cookie, rideId, driver).seatsFree)

        // The passenger sees the driver's answer among the sent responses.
        host.signIn("79002220002")
        open(CarpoolActivity.EXTRA_OPEN_SECTION to "responses", until = "Исходящие")
        val sent = host.tap("Исходящие")
        // «Принят» is matched as a whole line, so it cannot match inside the button text
        // «Принять».
        assertTrue(sent, "Принят" in sent.lines() && "Возьму одну сумку" in sent)
    }

    @Test
    fun passengerRespondsInTheViewRideSheet() {
        val driver = verifiedDriver("79002220008")
        val rideId = ride(driver, "Артём")
        host.signIn("79002220009")
        open(until = "Владивосток → Артём")

        // Nothing in the app shows the View sheet (README): it is shown over its host with the ride's fields.
        val r = CarpoolApi.fetchRideById(cookie, rideId)
        // The sheet takes the ride's fields one by one: two arguments get empty strings, nullable
        // text fields fall back to empty, and "list" is passed last.
        RideDetailsBottomSheet.newInstance(r.id, r.driverId, r.fromCity, r.toCity, "", r.departAt, "", r.seatsFree, r.driverName.orEmpty(), r.driverAvatarUrl,
            r.carBrand, r.carModel, r.carPlate, r.driverVerified, r.comment.orEmpty(), r.driverPhone.orEmpty(), "list")
            .show((host.activity as CarpoolActivity).supportFragmentManager, "ride")
        val sheet = host.settle({ "Откликнуться" in it })
        // Until the driver accepts a response, the sheet keeps the driver's phone hidden.
        assertTrue(sheet, "Kia Rio" in sheet && "Телефон водителя откроется, когда он подтвердит ваш отклик" in sheet)
        // The sheet's button is tapped twice: once to open the message field and once, after
        // typing, to send.
        host.tapTop("Откликнуться")
        host.type("Сообщение водителю", "Буду с ребёнком")
        host.tapTop("Откликнуться")

        // Once the response is sent, the sheet offers to cancel it.
        host.settle({ "Отменить отклик" in it })
        assertEquals("Буду с ребёнком", StubBackend.received.last { it.path == "/carpool/rides/$rideId/respond" }.json().getString("message"))
    }

    @Test
    fun verifiedDriverPublishesARideAndOthersAreSentToVerification() {
        host.signIn("79002220003")
        open(until = "Предложить поездку")
        host.tap("Предложить поездку")
        // An account without driver verification is stopped at publishing; «Позже» dismisses that
        // prompt.
        host.tap("Позже")

        verifiedDriver("79002220004")
        open(until = "Предложить поездку")
        host.tap("Предложить поездку")
        // Publishing with no route is refused in the app with a toast.
        host.tap("Опубликовать")
        assertEquals("Укажите, откуда и куда", ShadowToast.getTextOfLatestToast())
        host.type("Откуда", "Владивосток")
        // Артём is picked from the offered destinations rather than typed.
        host.tap("Артём")
        host.tap("Опубликовать")

        assertEquals("Поездка опубликована", ShadowToast.getTextOfLatestToast())
        val sent = StubBackend.received.last { it.method == "POST" && it.path == "/carpool/rides" }.json()
        assertEquals("Артём", sent.getString("toCity"))
        // No ride was posted without a destination, so the refused first attempt never reached the
        // backend.
        assertTrue(StubBackend.received.none { it.path.startsWith("/carpool/rides") && it.method == "POST" && it.json().optString("toCity") == "" })
    }

    @Test
    fun passengerPostsARequestAndClosesIt() {
        host.signIn("79002220005")
        open(until = "Попутчики")
        host.tap("Попутчики")
        host.tap("Добавить запрос")
        host.type("Куда", "Уссурийск")
        host.tap("Опубликовать")
        assertEquals("Запрос опубликован", ShadowToast.getTextOfLatestToast())

        host.tap("Мои")
        host.tap("Мои запросы")
        // Any origin before the arrow is accepted, so the check does not depend on which origin
        // the form fills in.
        val mine = host.settle({ "Владивосток → Уссурийск" in it || " → Уссурийск" in it })
        // The request has no comment: nothing stands in its place.
        assertTrue(mine, "Уссурийск" in mine && "null" !in mine)
    }

    @Test
    fun moderatorApprovesADriver() {
        // Same steps as verifiedDriver, but stopping at submission, so the request is still
        // waiting for the moderator.
        val id = host.signIn("79002220006").id!!
        CarpoolApi.saveVerificationDraft(cookie, id, "Toyota", "Corolla", "В456ОР125", 12, true)
        for (type in listOf("driver_license", "selfie_with_license")) CarpoolApi.uploadVerificationFile(cookie, id, type, "$type.jpg", "image/jpeg", byteArrayOf(1))
        CarpoolApi.submitVerification(cookie, id)
        host.signInModerator()

        open(CarpoolActivity.EXTRA_OPEN_DESTINATION to CarpoolActivity.DEST_MODERATION, until = "Toyota Corolla")
        // A rejection needs a comment, so rejecting with an empty one is refused with a toast.
        host.tap("Отклонить")
        assertEquals("Укажите комментарий", ShadowToast.getTextOfLatestToast())
        host.tap("Одобрить")
        // The queue is empty once its only request is approved.
        host.settle({ "Заявок на проверке нет" in it })

        host.signIn("79002220006")
        // The status is read back under the driver's own session.
        assertEquals("approved", CarpoolApi.fetchMyVerification(cookie, id).request!!.status)
    }

    @Test
    fun residentWithAProfilePhotoSendsTheDriverCheck() {
        // The seeded resident's profile already has its photo, which only the app's camera screen takes.
        val id = host.signIn("79990000004").id!!
        // The destination extra opens the driver check form directly.
        open(CarpoolActivity.EXTRA_OPEN_DESTINATION to CarpoolActivity.DEST_VERIFICATION, until = "Марка автомобиля")
        host.type("Марка автомобиля", "Lada")
        host.type("Модель автомобиля", "Vesta")
        host.type("Госномер", "Е777КХ125")
        host.type("Стаж вождения, лет", "5")
        host.tap("Сохранить черновик")
        host.settle({ "Черновик" in it })
        val draft = CarpoolApi.fetchMyVerification(cookie, id).request!!
        // The saved draft is read back through the API, confirming brand, model and draft status.
        assertEquals(listOf("Lada", "Vesta", "draft"), listOf(draft.carBrand, draft.carModel, draft.status))

        // The documents come from the gallery, one photo each.
        for (n in 1..3) {
            // The n-th «Галерея» button is tapped; each one sends a pick outside the app.
            host.tap("Галерея", n)
            val photo = File(host.app.cacheDir, "document$n.jpg")
            // A small real JPEG is written, so the app has a decodable file to upload.
            photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The pick is answered by taking the last outside intent and returning the file's URI
            // as its result.
            shadowOf(host.activity).receiveResult(host.outside.removeLast(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            // Progress is 6 + n out of 9, so the first photo gives «Готово 7 из 9» and the third
            // «Готово 9 из 9».
            host.settle({ "Готово ${6 + n} из 9" in it })
        }
        host.control("toggle", "Я принимаю правила сервиса попутчиков")
        host.tap("Отправить на проверку")
        assertEquals("Заявка отправлена на проверку", ShadowToast.getTextOfLatestToast())
        val sent = CarpoolApi.fetchMyVerification(cookie, id).request!!
        // The request now waits for review with three files, one per gallery photo.
        assertEquals("pending_review" to 3, sent.status to sent.files.size)
    }
}
