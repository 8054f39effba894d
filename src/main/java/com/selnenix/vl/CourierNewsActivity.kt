/*
 * Shows a courier's news list and keeps it current. After the views are bound, loadNews fetches up
 * to 100 items off the main thread and hands the result back to the UI thread. There, render
 * rebuilds the container with one tappable card per item, or showStatus shows an error. Loading
 * runs on create, on every resume and on pull-to-refresh, but only while userId is positive. Each
 * card opens the detail screen with the user and news ids. Publication times are shown in a fixed
 * display zone.
 */
package com.selnenix.vl

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

class CourierNewsActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var statusText: TextView
    private lateinit var container: LinearLayout
    /**
     * Zero or below means no usable user: onCreate shows the sign-in prompt, and onResume never
     * loads.
     */
    private var userId: Int = 0
    private val displayZoneId: ZoneId = ZoneId.of("Europe/Moscow")
    private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_news)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing extra arrives as 0 before resolution; the resolved value alone decides whether
        // loading happens.
        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))

        statusText = findViewById(R.id.courierNewsStatus)
        swipeRefresh = findViewById(R.id.courierNewsSwipeRefresh)
        container = findViewById(R.id.courierNewsContainer)

        findViewById<View>(R.id.courierNewsBack).setOnClickListener { finish() }
        swipeRefresh.setOnRefreshListener { loadNews() }

        if (userId <= 0) {
            showStatus(getString(R.string.courier_auth_required))
            CourierFlowSupport.showAuthRequiredDialog(this)
        } else {
            loadNews()
        }
    }

    override fun onResume() {
        super.onResume()
        if (userId > 0) {
            loadNews()
        }
    }

    private fun loadNews() {
        swipeRefresh.isRefreshing = true
        // Each call starts a new thread, so overlapping refreshes may finish in any order and the
        // last to finish wins. runCatching keeps a network failure from escaping the thread.
        thread {
            val result = runCatching { CourierMobileApi.fetchCourierNews(userId, 100) }
            runOnUiThread {
                // The screen may be closed while the request is running; returning here avoids
                // touching views of a destroyed activity.
                if (isDestroyed) return@runOnUiThread
                swipeRefresh.isRefreshing = false
                result.onSuccess { render(it) }
                // On failure the cards from the previous render stay in place, and only the status
                // text changes.
                result.exceptionOrNull()?.let { showStatus(CourierErrorUi.message(this, it)) }
            }
        }
    }

    private fun render(page: CourierNewsPageDto) {
        // Clearing first makes each load replace the list instead of appending to it.
        container.removeAllViews()
        statusText.visibility = View.VISIBLE
        // For example, an unread count of 3 fills the format string with 3; a count of 0 or less
        // shows the all-read text.
        statusText.text = if (page.unread > 0) {
            getString(R.string.courier_news_unread_format, page.unread)
        } else {
            getString(R.string.courier_news_all_read)
        }

        if (page.items.isEmpty()) {
            val empty = TextView(this).apply {
                text = getString(R.string.courier_news_empty)
                setTextColor(0xFF64748B.toInt())
                textSize = 14f
                setBackgroundResource(R.drawable.bg_courier_card)
                setPadding(dp(14), dp(18), dp(14), dp(18))
            }
            container.addView(empty)
            return
        }

        page.items.forEachIndexed { index, item ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setBackgroundResource(R.drawable.bg_courier_card)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                // Uses the same literal key as EXTRA_USER_ID, so the detail screen receives the
                // same user.
                setOnClickListener {
                    startActivity(
                        Intent(this@CourierNewsActivity, CourierNewsDetailActivity::class.java)
                            .putExtra("courier_user_id", userId)
                            .putExtra("courier_news_id", item.id)
                    )
                }
            }

            // The icon is added only for a non-blank resolved URL; without one the text block
            // takes the whole row.
            val imageUrl = NewsApi.resolveMediaUrl(item.imageUrl)
            if (!imageUrl.isNullOrBlank()) {
                val icon = ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(0xFFE2E8F0.toInt())
                    Glide.with(this@CourierNewsActivity)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .centerCrop()
                        .into(this)
                }
                row.addView(
                    icon,
                    LinearLayout.LayoutParams(dp(62), dp(62)).apply {
                        marginEnd = dp(12)
                    }
                )
            }

            val textBlock = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
            val title = TextView(this).apply {
                text = item.title
                // Read items are drawn in lighter, normal type, and unread ones in darker bold.
                setTextColor(if (item.isRead) 0xFF334155.toInt() else 0xFF0F172A.toInt())
                textSize = 16f
                setTypeface(typeface, if (item.isRead) Typeface.NORMAL else Typeface.BOLD)
            }
            val meta = TextView(this).apply {
                text = listOf(formatDate(item.publishedAt), if (item.isRead) getString(R.string.courier_news_read) else getString(R.string.courier_news_unread))
                    .joinToString(" • ")
                setTextColor(if (item.isRead) 0xFF64748B.toInt() else 0xFF0EA5E9.toInt())
                textSize = 13f
            }
            textBlock.addView(title)
            textBlock.addView(
                meta,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(6) }
            )
            // Zero width with weight 1 lets the text take whatever width is left after the 62dp
            // icon and its 12dp margin.
            row.addView(textBlock, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            container.addView(
                row,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The first card sits flush at the top, and later cards get a 10dp gap.
                    topMargin = if (index == 0) 0 else dp(10)
                }
            )
        }
    }

    private fun showStatus(message: String) {
        statusText.visibility = View.VISIBLE
        // A blank error message falls back to the generic network error text.
        statusText.text = message.ifBlank { getString(R.string.courier_network_error) }
    }

    // Tries offset, zoned and local date-time forms in turn; falls back to the raw text.
    private fun formatDate(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return "-"

        runCatching {
            // The return inside the inline lambda exits formatDate directly, and a parse failure
            // just falls through to the next form. For example, 09:30 with offset +00:00 prints as
            // 12:30 in the display zone.
            return OffsetDateTime.parse(value)
                .atZoneSameInstant(displayZoneId)
                .format(dateFormatter)
        }

        runCatching {
            return ZonedDateTime.parse(value)
                .withZoneSameInstant(displayZoneId)
                .format(dateFormatter)
        }

        runCatching {
            // A local value carries no zone, so it is formatted unchanged, without conversion.
            return LocalDateTime.parse(value).format(dateFormatter)
        }

        return value
    }

    /**
     * Truncates toward zero, so 14 at density 0.75 gives 10.5, which becomes 10.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Read in onCreate; a missing extra yields 0.
        const val EXTRA_USER_ID = "courier_user_id"
    }
}
