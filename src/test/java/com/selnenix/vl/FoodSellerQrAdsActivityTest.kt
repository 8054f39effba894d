/*
 * Opens the seller's QR advertising list and checks the campaign counts and its scan totals. It
 * then opens the campaign report and scrolls down to its placement points.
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
class FoodSellerQrAdsActivityTest {
    private val host = AppHost()

    @Test
    fun sellerOpensACampaignReportWithItsScans() {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val list = host.start(Intent(host.app, FoodSellerQrAdsActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        // Scans are counted for today, the last 7 days and in total, and the campaign has two QR
        // codes.
        assertTrue(list, listOf("Кампаний: 1", "Кофе с собой", "Сегодня: 2 · 7 дней: 4 · всего: 5", "QR-кодов: 2").all { it in list })

        val report = host.tap("Кофе с собой")
        assertTrue(host.activity is FoodSellerQrAdDetailActivity)
        assertTrue(report, listOf("Кофе с собой", "Активна").all { it in report })
        // The points are listed further down, so the report is scrolled by 1200.
        val points = host.scroll(1200)
        // Only one of the two points needs to be visible after the scroll.
        assertTrue(points, listOf("Остановка «Площадь»", "Университет").any { it in points })
    }
}
