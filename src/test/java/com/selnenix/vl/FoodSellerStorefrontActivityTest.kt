/*
 * Robolectric tests for the seller's storefront cabinet, FoodSellerStorefrontActivity, driven
 * through AppHost against the stub backends. Each test signs in a seeded user and starts a screen.
 * The screen is started either through navigation or directly, with "food_user_id" and
 * "food_organization_id" extras. It then taps items by their visible text and asserts on the
 * screen text that start, tap and settle return. StubBackend.received records every request, so
 * tests also check which paths were called or never called. The class-wide qualifier lays screens
 * out at 411×1400dp.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The seeded owner of organization 1 and its bakery (seed.json "auth_users", "auth_organizations"). */
internal const val BAKERY_OWNER_PHONE = "79990000010"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class FoodSellerStorefrontActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own AppHost.
     */
    private val host = AppHost()

    @Test
    fun ownersStorefrontCardOnHomeOpensTheCabinet() {
        host.signIn(BAKERY_OWNER_PHONE)
        host.start(Intent(host.app, MainActivity::class.java))
        // The start-up update dialog has to appear and be dismissed with «Позже» before the home
        // screen can be read.
        host.settle(until = { "Доступно обновление" in it })
        host.tapTop("Позже")
        // Waits until the couriers line is shown and no loading text is left, so the storefront
        // card and order counts have loaded.
        val home = host.settle(until = { "Свободных курьеров:" in it && "Загрузка…" !in it })
        assertTrue(home, listOf("Пекарня «Колосок»", "ООО «Колосок»", "Новые", "Готовятся").all { it in home })
        val cabinet = host.tap("Пекарня «Колосок»")
        assertEquals(FoodSellerStorefrontActivity::class.java, host.activity!!.javaClass)
        // The cabinet is opened for organization 1; the default 0 would mean the extra was never
        // passed.
        assertEquals(1, host.activity!!.intent.getIntExtra("food_organization_id", 0))
        assertTrue(cabinet, listOf("Витрина", "Открыто", "Быстрые действия", "Кредитный лимит").all { it in cabinet })
    }

    @Test
    fun ownerOpensTheCabinetFromTheProfile() {
        host.signIn(BAKERY_OWNER_PHONE)
        host.start(Intent(host.app, ProfileActivity::class.java))
        host.tap("Организации")
        // On the organizations list, this bracketed entry is what leads into the cabinet.
        val cabinet = host.tap("[Путевые листы]")
        assertEquals(FoodSellerStorefrontActivity::class.java, host.activity!!.javaClass)
        assertTrue(cabinet, listOf("Витрина", "Пекарня «Колосок»", "Открыто", "Быстрые действия", "Кредитный лимит").all { it in cabinet })
    }

    @Test
    fun anotherUserIsRefusedTheCabinet() {
        // A seeded user who is not the bakery's owner; the id is converted to Int because the
        // screen reads an int extra.
        val other = host.signIn("79001230020").id!!.toInt()
        val screen = host.start(Intent(host.app, FoodSellerStorefrontActivity::class.java)
            .putExtra("food_user_id", other).putExtra("food_organization_id", 1))
        // Refusal means both the message is shown and the quick actions are absent.
        assertTrue(screen, "Нет доступа к кабинету этой организации" in screen && "Быстрые действия" !in screen)
    }

    @Test
    fun savedBasicsReachTheServerAndShow() {
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        host.start(Intent(host.app, FoodSellerStorefrontActivity::class.java)
            .putExtra("food_user_id", seller).putExtra("food_organization_id", 1))
        host.tap("Название и описание")
        host.type("Пекарня «Колосок»", "Колосок на Светланской")
        val saved = host.tap("Сохранить")
        // Takes the last PUT the stub recorded, which is the save just made.
        val put = StubBackend.received.last { it.method == "PUT" }
        assertTrue(put.path, put.path.endsWith("/api/seller/food/storefront"))
        assertTrue(saved, "Колосок на Светланской" in saved)
    }

    @Test
    fun withoutAnOrganizationNothingIsAsked() {
        val screen = host.start(Intent(host.app, FoodSellerStorefrontActivity::class.java).putExtra("food_user_id", 5))
        assertTrue(screen, "Не выбрана организация продавца" in screen)
        // With no organization extra, no storefront request may be made at all.
        assertTrue(StubBackend.received.none { "/storefront" in it.path })
    }
}
