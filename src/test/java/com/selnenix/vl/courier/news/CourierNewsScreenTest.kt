/*
 * Checks the courier's news list and article screens, composed together as the cabinet graph
 * routes them. A remembered id chooses which screen is shown. Tapping an item sets the id and
 * opens the article, whose back callback clears it again. The test expects the unread item to be
 * marked, the article's text to show, and a read request to be sent for news item 1.
 */
package com.selnenix.vl.courier.news

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.showRoute
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierNewsScreenTest {
    private val host = AppHost()

    @Test
    fun courierReadsANewsArticle() {
        val id = host.approvedCourier("79995550504")
        // News → NewsDetail(newsId), as the cabinet graph routes them.
        host.showRoute {
            // The remembered state persists across recompositions, so setting it swaps the list
            // for the article.
            var open by remember { mutableStateOf<Int?>(null) }
            val newsId = open
            if (newsId == null) {
                CourierNewsScreen(viewModel(factory = CourierNewsViewModel.Factory(host.app, id)), {}, { open = it })
            } else {
                // The key gives each news id its own model instance instead of reusing the one
                // already created.
                CourierNewsDetailScreen(viewModel(key = "news$newsId", factory = CourierNewsDetailViewModel.Factory(host.app, id, newsId)), { open = null })
            }
        }
        val list = host.settle(until = { "Новые зоны доставки" in it })
        assertTrue(list, "Новые зоны доставки" in list && "Новое" in list)
        host.tap("Новые зоны доставки")
        val article = host.settle(until = { "Эгершельд" in it })
        assertTrue(article, "Эгершельд" in article)
        // Opening the article makes the app report it as read; the test checks that a request path
        // ending in "/news/1/read" was received.
        assertTrue(StubBackend.received.any { it.path.endsWith("/news/1/read") })
    }
}
