package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class FoodSellerStorefrontActivityTest {
    private val host = AppHost()

    @Test
    fun ownerOpensTheCabinetFromTheProfile() {
        // The staff account may hold organizations; its first one is the bakery's (organization 1).
        host.signInModerator()
        assertTrue(AuthRepositoryImpl(host.app).createOrganization(AuthRepository.OrganizationDraft("Пекарня «Колосок»")).success)
        host.start(Intent(host.app, ProfileActivity::class.java))
        host.tap("Организации")
        val cabinet = host.tap("[Путевые листы]")
        assertEquals(FoodSellerStorefrontActivity::class.java, host.activity!!.javaClass)
        assertTrue(cabinet, listOf("Витрина", "Пекарня «Колосок»", "Открыто", "Быстрые действия", "Кредитный лимит").all { it in cabinet })
    }

    @Test
    fun savedBasicsReachTheServerAndShow() {
        val seller = host.signIn("79001230020").id!!.toInt()
        host.start(Intent(host.app, FoodSellerStorefrontActivity::class.java)
            .putExtra("food_user_id", seller).putExtra("food_organization_id", 1))
        host.tap("Название и описание")
        host.type("Пекарня «Колосок»", "Колосок на Светланской")
        val saved = host.tap("Сохранить")
        val put = StubBackend.received.last { it.method == "PUT" }
        assertTrue(put.path, put.path.endsWith("/api/seller/food/storefront"))
        assertTrue(saved, "Колосок на Светланской" in saved)
    }

    @Test
    fun withoutAnOrganizationNothingIsAsked() {
        val screen = host.start(Intent(host.app, FoodSellerStorefrontActivity::class.java).putExtra("food_user_id", 5))
        assertTrue(screen, "Не выбрана организация продавца" in screen)
        assertTrue(StubBackend.received.none { "/storefront" in it.path })
    }
}
