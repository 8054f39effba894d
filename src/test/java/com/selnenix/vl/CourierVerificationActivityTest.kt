/*
 * Walks a signed-in applicant through the courier verification form. The default form asks for
 * passport data, and choosing the bicycle type reveals the bicycle fields. Saving a draft stores
 * the type, model and radius, which are read back through fetchMyVerification.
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CourierVerificationActivityTest {
    private val host = AppHost()

    @Test
    fun applicantSavesABicycleDraft() {
        val user = host.signIn("79995550656").id!!.toInt()
        val form = host.start(Intent(host.app, CourierVerificationActivity::class.java).putExtra("courier_verification_user_id", user))
        assertTrue(form, "○ Фото паспорта" in form && "Паспорт" in form && "Модель велосипеда" !in form)
        host.tap("Велосипед")
        // Fields are found by the text shown for them.
        host.type("Модель велосипеда", "Stels Navigator")
        host.type("Радиус работы, км", "5")
        val saved = host.tap("Сохранить черновик")
        val draft = CourierMobileApi.fetchMyVerification(user).request!!
        // The radius is stored as the number 5, not the typed string.
        assertEquals(listOf("bicycle", "Stels Navigator", 5), listOf(draft.courierType, draft.bicycleModel, draft.serviceRadiusKm))
        // After saving, the filled model is ticked while the bicycle photo is still listed.
        assertTrue(saved, "✓ Модель велосипеда" in saved && "Фото велосипеда" in saved)
    }
}
