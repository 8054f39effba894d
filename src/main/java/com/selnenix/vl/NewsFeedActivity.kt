/*
 * Shows the news feed screen in Compose and wires its callbacks. The screen renders the view
 * model's current UI state inside HomeTheme. Each callback becomes a view-model call, opens
 * NewsDetailActivity for the clicked item, or finishes this activity. onLoadNewer passes true to
 * loadFeed and onLoadMore passes false.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.news.NewsFeedViewModel
import com.selnenix.vl.news.components.NewsFeedScreen

class NewsFeedActivity : AppCompatActivity() {

    /**
     * viewModels() ties the view model to this activity, so it and its state survive configuration
     * changes such as rotation.
     */
    private val viewModel: NewsFeedViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge lets content draw behind the system bars, so the screen needs the
        // navigation-bar inset padding.
        enableEdgeToEdge()
        setContent {
            // collectAsState recomposes the screen each time uiState emits a new value.
            val state by viewModel.uiState.collectAsState()
            HomeTheme {
                // The id is sent under the key "extra_news_id", so the detail activity must read
                // that same key.
                NewsFeedScreen(
                    state = state,
                    onNewsClick = { item ->
                        startActivity(
                            Intent(this, NewsDetailActivity::class.java)
                                .putExtra("extra_news_id", item.id)
                        )
                    },
                    onRetry = { viewModel.retry() },
                    onLoadMore = { viewModel.loadFeed(false) },
                    onLoadNewer = { viewModel.loadFeed(true) },
                    onNavigateBack = { finish() },
                    modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars)
                )
            }
        }
    }
}
