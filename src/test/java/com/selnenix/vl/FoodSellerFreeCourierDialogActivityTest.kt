/*
 * Fills in the seller's free courier call form step by step. It then checks the confirmation
 * summary and the request that the stubbed courier backend stores for the bakery.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.CourierBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodSellerFreeCourierDialogActivityTest {
    private val host = AppHost()

    @Test
    fun sellerCallsAFreeCourierAndTheRequestReachesCouriers() {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val form = host.start(Intent(host.app, FoodSellerFreeCourierDialogActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        assertTrue(form, listOf("Вызов курьера", "Центр").all { it in form })
        host.type("Номер телефона", "+79990003344")
        // The recipient's phone is checked before the name and address are entered.
        host.tap("Проверить получателя")
        host.type("Имя получателя", "Олег")
        host.type("Адрес доставки", "ул Фокина, 3")
        host.type("Подъезд *", "2")
        val confirm = host.tap("Создать вызов")
        // The confirmation shows the zone named Центр at 150 tokens.
        assertTrue(confirm, listOf("Проверьте вызов", "Зона: Центр · 150 жетонов").all { it in confirm })
        host.tapTop("Подтвердить")

        // single fails if the form created more or fewer than one request for organization 1.
        val request = CourierBackend.current!!.requests.single { it.optInt("organization_id") == 1 }
        // A new free call is stored with the status new.
        assertEquals(listOf("Олег", "ул Фокина, 3", "free_call", "new"),
            listOf("recipient_name", "delivery_address", "source_type", "status").map { request.getString(it) })
    }
}
