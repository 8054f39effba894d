/*
 * Tests for the storefront basics screen, where the bakery owner edits the storefront's title and
 * description. open() signs in the owner and starts the screen for organization 1, returning its
 * text. One test saves and then reads FoodCustomerBackend's storefront record to show the change
 * reaches the customer side. The other checks that a blank title is refused before any PUT is
 * sent.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.FoodCustomerBackend
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodSellerStorefrontBasicsActivityTest {
    private val host = AppHost()
    /**
     * signIn runs before start because it is evaluated while building the intent's extras.
     */
    private fun open() = host.start(Intent(host.app, FoodSellerStorefrontBasicsActivity::class.java)
        .putExtra("food_user_id", host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()).putExtra("food_organization_id", 1))

    @Test
    fun sellerRenamesTheStorefrontAndCustomersSeeIt() {
        assertTrue(open().contains("Пекарня «Колосок»"))
        host.type("#foodSellerStorefrontBasicsNameInput", "Пекарня «Колос»")
        host.type("#foodSellerStorefrontBasicsDescriptionInput", "Хлеб и кофе")
        host.tap("Сохранить")
        // A successful save closes the screen, so waiting for another activity means the request
        // completed.
        host.settle({ host.activity !is FoodSellerStorefrontBasicsActivity })
        // Reads the customer backend's record for storefront 1, where the new title and
        // description must now be stored.
        val store = FoodCustomerBackend.current.storefronts.first { it.getInt("id") == 1 }
        assertEquals("Пекарня «Колос»" to "Хлеб и кофе", store.getString("title") to store.getString("description"))
    }

    @Test
    fun blankTitleIsRejectedBeforeAnyRequest() {
        open()
        // A whitespace-only title counts as blank.
        host.type("#foodSellerStorefrontBasicsNameInput", "  ")
        val screen = host.tap("Сохранить")
        assertTrue(screen, "Укажите название витрины" in screen)
        assertTrue(StubBackend.received.none { it.method == "PUT" })
    }
}
