/*
 * Tests for the home screen MainActivity for guests, signed-in users, push intents and delivery
 * recipients. home() waits for the start-up update dialog, checks its version and changelog line,
 * and dismisses it with «Позже». It returns the home screen text that each test then asserts on.
 * The push test shows that a push opens its screen only when no other user is targeted.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class MainActivityTest {
    private val host = AppHost()

    /**
     * Every start shows the update dialog first, so each test goes through this helper before
     * reading the home screen.
     */
    private fun home(): String {
        val start = host.settle(until = { "Доступно обновление" in it })
        assertTrue(start, listOf("Доступно обновление", "Версия 1.6.0", "• Новый раздел поручений").all { it in start })
        return host.tapTop("Позже")
    }

    @Test
    fun guestLeavesTheirPhoneOnTheWelcomeScreen() {
        host.start(Intent(host.app, MainActivity::class.java))
        val welcome = home()
        assertTrue(welcome, "Продолжить" in welcome)
        // Only the ten digits are typed; the onboarding extra is checked only to end with them, so
        // any prefix the app adds does not matter.
        host.type("", "9991112233")
        host.tap("Продолжить")
        val onboarding = host.activity!!.intent
        assertEquals(MobileOnboardingActivity::class.java.name, onboarding.component?.className)
        assertTrue(onboarding.getStringExtra("onboarding_phone").orEmpty().endsWith("9991112233"))
    }

    @Test
    fun signedInUserOpensServicesFromTheHomeScreen() {
        host.signIn("79001230020")
        host.start(Intent(host.app, MainActivity::class.java))
        val screen = home()
        assertTrue(screen, listOf("Еда", "Поручения", "Поддержка").all { it in screen })
        // This seeded account is not allowed passes, so the tile shows a refusal dialog that must
        // be closed with «Понятно».
        val refused = host.touch("Пропуск на КПП")
        assertTrue(refused, "Для вашего аккаунта оформление пропусков закрыто." in refused)
        host.tapTop("Понятно")
        val support = host.touch("Поддержка")
        assertTrue(support, "Техподдержка" in support && "Пропуск на КПП" !in support)
    }

    @Test
    fun aPushOpensItsScreenForTheSignedInUserOnly() {
        val me = host.signIn("79001230021").id!!.toInt()
        // Push data arrives as string extras; post_id "7" must reach CommunityComposeActivity as
        // the int extra 7.
        host.start(Intent(host.app, MainActivity::class.java).putExtra("type", "community_post_published").putExtra("post_id", "7"))
        assertEquals(CommunityComposeActivity::class.java.name, host.activity!!.intent.component?.className)
        assertEquals(7, host.activity!!.intent.getIntExtra("extra_open_post_id", 0))
        // target_user_id names a different user (the signed-in id plus 100), so the push opens
        // nothing and MainActivity stays.
        host.start(Intent(host.app, MainActivity::class.java).putExtra("type", "community_post_published").putExtra("post_id", "8").putExtra("target_user_id", "${me + 100}"))
        assertTrue(host.activity is MainActivity)
    }

    @Test
    fun theRecipientOfADeliverySeesItOnTheHomeScreen() {
        val courier = host.approvedCourier("79001230024")
        CourierMobileApi.setOnline(courier, true)
        // The recipient's phone "8 (900) 123-00-22" has the same digits as 79001230022 with 8 in
        // place of 7, which is the user signed in below.
        val request = CourierMobileApi.createRequest(fundedCustomer("79001230023"), 1, "ул Светланская, 20", null, null, "Ира", "8 (900) 123-00-22", null, 1)
        // The delivery must be accepted by a courier before the recipient's card is expected.
        CourierMobileApi.acceptOffer(courier, request.id)
        host.signIn("79001230022")
        host.start(Intent(host.app, MainActivity::class.java))
        val screen = home()
        assertTrue(screen, "Ваша доставка" in screen)
    }
}
