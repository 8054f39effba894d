/*
 * Shows one courier news item. The user and news ids come from the intent, and the item is fetched
 * and then marked read on a background thread. The item's date, title, HTML body and optional
 * image are then rendered. Fetching and marking run inside one runCatching, so a failure in either
 * shows an error instead of the item. Results are posted back to the UI thread and ignored once
 * the activity is finishing or destroyed.
 */
package com.selnenix.vl

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import kotlin.text.Regex
import kotlin.text.RegexOption

class CourierNewsDetailActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_USER_ID = "courier_user_id"
        const val EXTRA_NEWS_ID = "courier_news_id"
    }

    private lateinit var dateText: TextView
    private lateinit var imageView: ImageView
    private lateinit var titleText: TextView
    private lateinit var bodyText: TextView
    private lateinit var statusText: TextView
    /**
     * Offset and zoned timestamps are converted into this zone before display; plain local
     * timestamps are shown as given.
     */
    private val displayZoneId: ZoneId = ZoneId.of("Europe/Moscow")
    private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    private var userId: Int = 0
    private var newsId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_news_detail)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing extra reads as 0, and that value is still passed through
        // CourierFlowSupport.resolveUserId.
        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        newsId = intent.getIntExtra(EXTRA_NEWS_ID, 0)

        dateText = findViewById(R.id.courierNewsDetailDate)
        imageView = findViewById(R.id.courierNewsDetailImage)
        titleText = findViewById(R.id.courierNewsDetailTitleText)
        bodyText = findViewById(R.id.courierNewsDetailBody)
        statusText = findViewById(R.id.courierNewsDetailStatus)
        findViewById<View>(R.id.courierNewsDetailBack).setOnClickListener { finish() }

        // Ids of zero or below leave nothing to load, and only a missing user id also opens the
        // auth dialog.
        if (userId > 0 && newsId > 0) {
            loadNews()
        } else {
            statusText.text = getString(R.string.courier_news_load_error)
            if (userId <= 0) {
                CourierFlowSupport.showAuthRequiredDialog(this)
            }
        }
    }

    private fun loadNews() {
        statusText.text = getString(R.string.courier_loading)
        thread {
            val result = runCatching {
                val item = CourierMobileApi.fetchCourierNewsById(userId, newsId)
                // Runs only after the fetch succeeds; if it throws, the fetched item is discarded
                // and the error path runs.
                CourierMobileApi.markCourierNewsRead(userId, newsId)
                item
            }
            runOnUiThread {
                // The thread can finish after the screen closes, so the views are not touched
                // then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onSuccess { render(it) }
                result.onFailure { statusText.text = CourierErrorUi.message(this, it) }
            }
        }
    }

    private fun render(item: CourierNewsItemDto) {
        dateText.text = formatDate(item.publishedAt)
        titleText.text = item.title
        bodyText.text = HtmlCompat.fromHtml(prepareCourierNewsHtml(item.body), HtmlCompat.FROM_HTML_MODE_LEGACY)

        val imageUrl = NewsApi.resolveMediaUrl(item.imageUrl)
        // A null or blank resolved URL hides the image slot entirely rather than leaving an empty
        // gap.
        if (imageUrl.isNullOrBlank()) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            // Make the image square once its width is known
            imageView.post {
                val width = imageView.width
                // The width is 0 before layout, so that case is skipped; comparing heights avoids
                // requesting a layout that changes nothing.
                if (width > 0 && imageView.layoutParams.height != width) {
                    imageView.layoutParams = imageView.layoutParams.apply {
                        height = width
                    }
                }
            }
            Glide.with(this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .fitCenter()
                .into(imageView)
        }
        statusText.text = getString(R.string.courier_news_marked_read)
    }

    /**
     * Tries offset, then zoned, then local ISO parsing. For example, an input ending in Z at 09:00
     * shows as 12:00 in Moscow. Blank input gives "-", and unparseable input is returned trimmed.
     */
    private fun formatDate(raw: String?): String {
        val input = raw?.trim().orEmpty()
        if (input.isBlank()) {
            return "-"
        }
        return runCatching {
            OffsetDateTime.parse(input).atZoneSameInstant(displayZoneId).format(dateFormatter)
        }.recoverCatching {
            ZonedDateTime.parse(input).withZoneSameInstant(displayZoneId).format(dateFormatter)
        }.recoverCatching {
            LocalDateTime.parse(input).format(dateFormatter)
        }.getOrElse {
            input
        }
    }

    // Replaces <font size=N> with <small>/<big> tags, repeated to unwrap nested fonts
    private fun prepareCourierNewsHtml(raw: String): String {
        // Group 1 and group 3 hold the other attributes, group 2 the size digits and group 4 the
        // content. The content may hold non-font tags and size-less font pairs but no sized font,
        // so the innermost sized font matches first.
        val sizeRegex = Regex("<font([^>]*)\\s+size=[\"']?(\\d+)[\"']?([^>]*)>((?:[^<]++|<(?!/?font)[^<]*+|<font(?![^>]*\\ssize=)[^>]*>[^<]*+(?:<(?!/?font)[^<]*+)*+</font>)*?)</font>", RegexOption.IGNORE_CASE)
        var current = raw
        // Each pass unwraps one nesting level, so sized fonts nested deeper than six stay
        // untouched.
        repeat(6) {
            current = sizeRegex.replace(current) { match ->
                val level = match.groupValues[2].toIntOrNull() ?: 3
                val before = match.groupValues[1]
                val after = match.groupValues[3]
                val content = match.groupValues[4]
                val mergedAttrs = (before + after).trim()
                // Leftover attributes such as color stay in a plain font tag, which is dropped
                // when none remain.
                val attrs = if (mergedAttrs.isBlank()) "" else "<font $mergedAttrs>"
                val closeTag = if (mergedAttrs.isBlank()) "" else "</font>"
                // For example, <font size=5 color=red>Hi</font> becomes <big><big><font
                // color=red>Hi</font></big></big>.
                when {
                    level <= 2 -> "<small>$attrs$content$closeTag</small>"
                    level == 4 -> "<big>$attrs$content$closeTag</big>"
                    level >= 5 -> "<big><big>$attrs$content$closeTag</big></big>"
                    else -> "$attrs$content$closeTag"
                }
            }
        }
        return current
    }
}
