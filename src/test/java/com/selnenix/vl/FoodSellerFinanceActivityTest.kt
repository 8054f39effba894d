/*
 * Opens the seller finance screen for the bakery and checks the balance summary and the list of
 * operations. Without an organization id, the screen shows a fixed message instead.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodSellerFinanceActivityTest {
    private val host = AppHost()

    @Test
    fun sellerSeesBalanceCreditAndOperations() {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val screen = host.start(Intent(host.app, FoodSellerFinanceActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1))
        // Available for services is balance plus credit limit minus debt: 1250 + 5000 − 0 = 6250.
        assertTrue(screen, listOf("Баланс: 1250 кристаллов", "Кредитный лимит: 5000", "Долг: 0", "Доступно для услуг: 6250",
            "Погашение долга", "+300", "Доставка заказа F-0007", "−300").all { it in screen })
    }

    @Test
    fun missingOrganizationIsReportedWithoutARequest() {
        // Only the user id is passed, with no organization extra.
        val screen = host.start(Intent(host.app, FoodSellerFinanceActivity::class.java).putExtra("food_user_id", 5))
        assertTrue(screen, "Не выбрана организация продавца" in screen)
    }
}
