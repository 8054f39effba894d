/*
 * Opens the request screen for a signed-in customer with an id that this test never created a
 * request under. It checks that the not-found error appears with retry and back actions, and that
 * back leaves no activity open.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierRequestActivityTest {
    private val host = AppHost()

    @Test
    fun aRequestThatCannotBeLoadedShowsTheErrorWithRetryAndBack() {
        val customer = host.signIn("79001130001").id!!.toInt()
        val screen = host.start(Intent(host.app, CourierRequestActivity::class.java).putExtra("courier_user_id", customer).putExtra("courier_request_id", 4242))
        assertTrue(screen, "Заявка не найдена" in screen && "Повторить" in screen && "[Назад]" in screen)
        host.tap("[Назад]")
        // A null activity after back means the screen finished instead of opening another.
        assertTrue(host.activity == null)
    }
}
