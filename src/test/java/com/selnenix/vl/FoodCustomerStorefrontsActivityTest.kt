/*
 * Browses storefronts without signing in. The list shows each storefront's open or closed state
 * and its time. Tapping one opens its catalog with all categories, and choosing the drinks
 * category filters the menu.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodCustomerStorefrontsActivityTest {
    private val host = AppHost()

    @Test
    fun browsesStorefrontsAndAStorefrontMenuByCategory() {
        val list = host.start(Intent(host.app, FoodCustomerStorefrontsActivity::class.java))
        assertTrue(list, listOf("Пекарня «Колосок»", "Открыто", "20–40 мин", "Суши «Волна»", "Закрыто").all { it in list })

        val menu = host.tap("Пекарня «Колосок»")
        assertTrue(host.activity is FoodCustomerCatalogActivity)
        assertTrue(menu, listOf("Открыто · 20–40 мин", "Все", "Круассан", "150 ₽", "Булочка с корицей", "Без описания", "Капучино").all { it in menu })
        val drinks = host.tap("Напитки")
        // The filter must drop items of other categories, not only show drinks.
        assertTrue(drinks, "Капучино" in drinks && "Круассан" !in drinks)
    }
}
