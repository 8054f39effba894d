/*
 * Exercises the seller's delivery screens against the stubbed courier backend. Each test first
 * creates a free courier call through the seller API, then opens the deliveries list for the
 * bakery and taps the delivery by its public code. The tests cover the detail and track screens,
 * copying the recipient's link, confirming cash a courier handed over, and moving a delivery that
 * is waiting for its scheduled time. Assertions read the request objects held by the courier
 * backend, so changes made through the screens show up there directly.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.CourierBackend
import com.selnenix.vl.stubs.backend.StubBackend
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodSellerDeliveriesActivityTest {
    private val host = AppHost()

    @Test
    fun sellerOpensACalledDeliveryAndItsTrack() {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        // The delivery the seller called (the free courier call sends this request).
        val created = FoodSellerApi.createFreeCourierCall(1, userId, "+79990001122", "Анна", "ул Пушкинская, 5", deliveryZoneId = 2,
            scheduledForIso = OffsetDateTime.now().plusHours(3).toString(), requiredCourierType = "any", customerComment = "Домофон 12")
        // The stored request is marked as a free call, which separates it from requests made for
        // food orders.
        assertEquals("free_call", CourierBackend.current!!.requests.single { it.getInt("id") == created.id }.getString("source_type"))

        val list = host.start(Intent(host.app, FoodSellerDeliveriesActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        // The list card shows the destination and a price of 200 tokens for zone 2.
        assertTrue(list, listOf("Доставка ${created.publicCode}", "Куда: ул Пушкинская, 5", "200 жетонов").all { it in list })

        val detail = host.tap("Доставка ${created.publicCode}")
        assertTrue(detail, host.activity is FoodSellerDeliveryDetailActivity &&
            listOf("Пекарня «Колосок», ул Светланская, 10", "Анна", "Домофон 12").all { it in detail })
        val track = host.tap("Карта доставки")
        // No courier has accepted the delivery, so the track screen reports that movement has not
        // started.
        assertTrue(track, host.activity is FoodSellerDeliveryTrackActivity && "Курьер ещё не начал движение" in track && "Доставка ${created.publicCode} · Колосок" in track)
    }

    @Test
    fun sellerCopiesTheRecipientsTrackingLink() {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val created = FoodSellerApi.createFreeCourierCall(1, userId, "+79990001123", "Олег", "ул Фокина, 3", deliveryZoneId = 1,
            scheduledForIso = OffsetDateTime.now().plusHours(3).toString(), requiredCourierType = "any", customerComment = null)
        host.start(Intent(host.app, FoodSellerDeliveriesActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        host.tap("Доставка ${created.publicCode}")
        val sheet = host.tap("Ссылка для получателя")
        // The link is found by pattern on the sheet, with a 12-character lowercase code, so it can
        // later be compared with what the backend stored.
        val url = Regex("https://delivery-app\\.example/d/[a-z0-9]{12}").find(sheet)?.value
        assertTrue(sheet, url != null)
        host.tap("Скопировать ссылку")
        // Copying reports to the backend in the background, so settle waits until the share-link
        // sent request has been received.
        host.settle(until = { StubBackend.received.any { it.path.endsWith("/courier/requests/${created.id}/share-link/sent") } })
        val sent = CourierBackend.current!!.requests.single { it.getInt("id") == created.id }.getJSONObject("recipient_share_link")
        // The backend records the same link that the sheet showed, sent by copy.
        assertEquals(url to "copy", sent.getString("url") to sent.getString("sent_by"))
    }

    @Test
    fun courierHandsOverTheCashAndTheSellerConfirmsIt() {
        // The courier has to be online to accept the offer below.
        val courier = host.approvedCourier("79995550612")
        CourierMobileApi.setOnline(courier, true)
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val created = FoodSellerApi.createFreeCourierCall(1, userId, "+79990001124", "Анна", "ул Пушкинская, 5", deliveryZoneId = 1,
            scheduledForIso = OffsetDateTime.now().plusHours(1).toString(), requiredCourierType = "any", customerComment = null, customerPaymentMethod = "cash", customerPaymentAmountKopecks = 50000)
        CourierMobileApi.acceptOffer(courier, created.id)
        // The job passes through each status in order up to delivered, which is when the cash
        // handover is made.
        listOf("to_pickup", "arrived_pickup", "picked_up", "on_the_way", "delivered").forEach { CourierMobileApi.updateJobStatus(courier, created.id, it) }
        // Delivered, the cash the courier took is owed to the point.
        assertEquals("cash_handed_over", CourierMobileApi.handOverCustomerCash(courier, created.id).customerPayment?.status)

        host.start(Intent(host.app, FoodSellerDeliveriesActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        assertTrue(host.screen(), "Курьер отметил передачу наличных" in host.tap("Доставка ${created.publicCode}"))
        host.tap("Подтвердить получение наличных")
        // Waits until the confirm button is gone from the screen, which happens once the
        // confirmation has gone through.
        host.settle({ "Подтвердить получение наличных" !in it })
        assertEquals("cash_received_by_seller", CourierBackend.current!!.requests.single { it.getInt("id") == created.id }.getJSONObject("customer_payment").getString("status"))
    }

    @Test
    fun sellerMovesAPlannedDeliveryThatWaitsForItsDispatchTime() {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val created = FoodSellerApi.createFreeCourierCall(1, userId, "+79990001123", "Олег", "ул Фокина, 3", deliveryZoneId = 1,
            scheduledForIso = OffsetDateTime.now().plusDays(1).toString(), requiredCourierType = "any", customerComment = null)
        val stored = CourierBackend.current!!.requests.single { it.getInt("id") == created.id }
        // Because of that later time, the request is stored as waiting for its scheduled dispatch.
        assertEquals("waiting_scheduled_dispatch", stored.getString("status"))

        host.start(Intent(host.app, FoodSellerDeliveriesActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        val detail = host.tap("Доставка ${created.publicCode}")
        assertTrue(detail, "Ждёт запланированного времени" in detail)
        assertTrue(host.screen(), "Дата доставки" in host.tap("Изменить время"))
        // Both steps are passed without changes to the date and time pages.
        host.tapTop("Далее")
        host.tapTop("Далее")
        host.type("Причина", "Клиент просит позже")
        host.tapTop("Сохранить")
        // The stored request is the backend's live object, so the test polls it until the saved
        // note appears.
        host.settle({ stored.has("schedule_note") })
        assertEquals("Клиент просит позже", stored.getString("schedule_note"))
    }
}
