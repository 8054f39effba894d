/*
 * Shows a Compose WebViewScreen for a URL and an optional title, both passed as intent extras that
 * newIntent builds. The activity closes itself when the URL is missing or blank, and when the
 * screen's back callback fires.
 */
package com.selnenix.vl

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import com.selnenix.vl.home.HomeTheme

class WebViewActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"

        /**
         * The title defaults to empty, and onCreate trims both extras.
         */
        fun newIntent(context: Context, url: String, title: String = ""): Intent =
            Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val url = intent.getStringExtra(EXTRA_URL)?.trim().orEmpty()
        // Without a URL there is nothing to show, so the activity finishes before setting any
        // content.
        if (url.isBlank()) {
            finish()
            return
        }
        val title = intent.getStringExtra(EXTRA_TITLE)?.trim().orEmpty()

        setContent {
            HomeTheme {
                WebViewScreen(
                    url = url,
                    title = title,
                    onBack = { finish() },
                )
            }
        }
    }
}
