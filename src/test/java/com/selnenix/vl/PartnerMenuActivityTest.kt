/*
 * Opens the partner cabinet for a given user and walks its sections, checking each screen's text
 * against the stub's seeded data. A funded customer places orders directly through
 * CourierMobileApi before the menu opens, so the counts and ids the screens show are known in
 * advance. Every test enters through menu(), which settles on either the map's refresh note or the
 * refusal text.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.launch.AppHost
import java.time.OffsetDateTime
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The partner cabinet's View screens, opened from PartnerMenuActivity by the city partner (seeded account 1). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class PartnerMenuActivityTest {
    private val host = AppHost()

    /** A customer's order from the bakery, for now or for [scheduledFor]. */
    private fun order(scheduledFor: String? = null) =
        CourierMobileApi.createRequest(fundedCustomer("79995553000"), 1, "ул Светланская, 20", scheduledFor, null, "Пётр", "+79990000077", null, 1)

    /**
     * User 1 is the default. The helper returns once the screen shows "Карта обновлена" or "Нет
     * доступа", so the same helper also serves the refused case.
     */
    private fun menu(userId: Int = 1): String {
        host.start(Intent(host.app, PartnerMenuActivity::class.java).putExtra(PartnerMenuActivity.EXTRA_USER_ID, userId))
        return host.settle({ "Карта обновлена" in it || "Нет доступа" in it })
    }

    @Test
    fun partnerSeesTodaysDeliveries() {
        val request = order()
        // The single order placed just before counts as the one active request on the menu.
        assertTrue(host.screen(), "Активных заявок: 1" in menu())
        host.tap("Доставки")
        val screen = host.settle({ "#${request.id}" in it })
        assertTrue(screen, "Доставок: 1" in screen && "ул Светланская, 20" in screen && "Пекарня «Колосок»" in screen)
    }

    @Test
    fun partnerOpensAPointsDeliveries() {
        val request = order()
        menu()
        host.tap("Точки")
        host.settle({ "Пекарня «Колосок»" in it })
        host.tap("Пекарня «Колосок»")
        assertTrue(host.screen(), "#${request.id}" in host.settle({ "#${request.id}" in it }))
    }

    @Test
    fun orderForTomorrowIsPlanned() {
        // A time one day ahead makes the order scheduled rather than immediate, so it is listed
        // under "Запланированные".
        val request = order(OffsetDateTime.now().plusDays(1).toString())
        menu()
        host.tap("Запланированные")
        assertTrue(host.screen(), "#${request.id}" in host.settle({ "#${request.id}" in it }))
    }

    @Test
    fun partnerOpensATask() {
        menu()
        host.tap("Задания")
        host.settle({ "10 доставок за неделю" in it })
        host.tap("10 доставок за неделю")
        assertTrue(host.screen(), "Участников пока нет" in host.settle({ "Участников пока нет" in it }))
    }

    @Test
    fun partnerReadsUpdates() {
        menu()
        host.tap("Что нового")
        assertTrue(host.screen(), "Карта онлайн в кабинете партнёра" in host.settle({ "Карта онлайн в кабинете партнёра" in it }))
    }

    @Test
    fun partnerSeesPaidDividends() {
        menu()
        host.tap("Дивиденды")
        val screen = host.settle({ "1 200 ₽" in it })
        assertTrue(screen, "без долгов · 10%" in screen)
    }

    /** Anyone but a partner gets the server's refusal on the screen. */
    @Test
    fun nonPartnerIsRefused() {
        // User 3001 is refused. menu() still returns here because it also settles on "Нет
        // доступа".
        assertTrue(host.screen(), "Нет доступа к кабинету партнёра" in menu(3001))
    }
}
