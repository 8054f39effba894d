/*
 * Opens the seller settings for the bakery and checks the account, organization and storefront
 * sections by scrolling through them. It then saves a density choice that is read back through the
 * seller API. A second test checks the server's message for an unknown organization.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodSellerSettingsActivityTest {
    private val host = AppHost()

    @Test
    fun sellerSeesTheirAccountOrganizationAndStorefronts() {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val screen = host.start(Intent(host.app, FoodSellerSettingsActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1))
        // The top of the screen shows the account with its confirmed phone, and the organization
        // with the seller's role in it.
        assertTrue(screen, listOf("Марина Соколова", "Телефон подтверждён", "Пекарня «Колосок»", "Владелец").all { it in screen })
        // Further down are the preferred storefront and the organization's storefronts.
        val storefronts = host.scroll(250)
        assertTrue(storefronts, listOf("Предпочитаемая витрина", "Суши «Волна»").all { it in storefronts })
        val below = host.scroll(500)
        // The density choices and the new order notification setting are below those.
        assertTrue(below, listOf("Компактная", "Новый заказ").all { it in below })
        host.tap("Компактная")
        // Choosing compact is saved on the server, and fetching the settings again returns it.
        assertEquals("compact", FoodSellerApi.fetchSellerSettings(1, userId).density)
    }

    @Test
    fun unknownOrganizationShowsTheServersMessage() {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val screen = host.start(Intent(host.app, FoodSellerSettingsActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 99))
        assertTrue(screen, listOf("Контекст продавца не найден", "Повторить").all { it in screen })
    }
}
