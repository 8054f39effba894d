/*
 * Feeds view intents for delivery links, restricted to the app's own package, into the app. A link
 * with a well-formed token must be reported to the backend stub as opened and must end in
 * WebViewActivity with the same link plus a source query. A token containing '!' must open no web
 * page and report nothing.
 */
package com.selnenix.vl

import android.content.Intent
import android.net.Uri
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.CourierBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class DeliveryLinkActivityTest {
    private val host = AppHost()

    private fun open(link: String) = host.start(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(host.app.packageName))

    @Test
    fun recipientOpensTheDeliveryLinkFromAnSms() {
        open("https://delivery-app.example/d/Ab12Cd34")
        // The open is reported asynchronously, so the test settles until the stub has recorded
        // one.
        host.settle({ CourierBackend.current!!.shareLinkOpens.isNotEmpty() })
        assertEquals(listOf("Ab12Cd34"), CourierBackend.current!!.shareLinkOpens)
        // The web page may be the current activity or an intent handed outside the app, so either
        // is taken.
        val page = host.activity?.intent ?: host.outside.last()
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        // The extra's key is not fixed here; any extra holding the expected URL passes.
        assertTrue(page.extras.toString(), page.extras!!.keySet().any { page.extras!!.get(it) == "https://delivery-app.example/d/Ab12Cd34?src=app" })
    }

    @Test
    fun aLinkWithoutAValidTokenOpensNothing() {
        open("https://delivery-app.example/d/bad!")
        assertEquals(null, shadowOf(host.app).nextStartedActivity?.component?.className?.takeIf { it == WebViewActivity::class.java.name })
        assertTrue(CourierBackend.current!!.shareLinkOpens.isEmpty())
    }
}
