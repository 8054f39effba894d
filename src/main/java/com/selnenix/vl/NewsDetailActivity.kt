/*
 * Shows the detail screen for one news item. onCreate reads the item id from the launching intent,
 * starts the view model's load, then renders NewsDetailScreen from the view model's collected
 * uiState, with callbacks for back, retry and the source link. Opening the source link goes
 * through launchSafeNewsSourceUrl, which receives a lambda that starts an ACTION_VIEW intent.
 */
package com.selnenix.vl

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.net.toUri

import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.news.detail.NewsDetailViewModel
import com.selnenix.vl.news.detail.components.NewsDetailScreen
import com.selnenix.vl.news.detail.launchSafeNewsSourceUrl

class NewsDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_NEWS_ID = "extra_news_id"
    }

    private val viewModel: NewsDetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing extra gives 0, which is passed to load unchanged.
        val newsId = intent.getIntExtra(EXTRA_NEWS_ID, 0)
        viewModel.load(newsId)

        setContent {
            HomeTheme {
                // Collecting inside the composition makes the screen recompose on each new uiState
                // value.
                val state by viewModel.uiState.collectAsState()
                NewsDetailScreen(
                    state = state,
                    onBackClick = { finish() },
                    onRetry = { viewModel.load(newsId) },
                    onSourceClick = ::openSourceUrl,
                )
            }
        }
    }

    private fun openSourceUrl(rawUrl: String) {
        // Each caught exception shows its own toast and returns early, so the check on launched
        // below never shows a second toast.
        val launched = try {
            launchSafeNewsSourceUrl(rawUrl) { safeUrl ->
                startActivity(Intent(Intent.ACTION_VIEW, safeUrl.toUri()))
            }
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Не найдено приложение для открытия ссылки", Toast.LENGTH_SHORT).show()
            return
        } catch (_: SecurityException) {
            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
            return
        } catch (_: IllegalArgumentException) {
            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
            return
        }

        // A false result means the helper did not launch, so the generic failure toast is shown.
        if (!launched) {
            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
        }
    }
}
