/*
 * Shows a list of partner updates for a user id taken from the launching intent, and reloads it
 * both on create and on every resume. Each load calls CourierMobileApi.fetchPartnerUpdates on a
 * background thread and posts the result back to the UI thread. There, a generation counter throws
 * away any response that a newer load has replaced. Each item becomes a rounded card built in
 * code, with colours and a label chosen from its kind string. A non-positive id shows an
 * access-denied message and skips the fetch.
 */
package com.selnenix.vl

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

class PartnerUpdatesActivity : AppCompatActivity() {
    private var userId = 0
    /**
     * Incremented by each load; a background result may touch the views only if the value it
     * captured still equals this field.
     */
    private var loadGeneration = 0

    private lateinit var statusText: TextView
    private lateinit var listContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_updates)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing extra or a negative value becomes 0, which loadUpdates treats as having no
        // access.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        statusText = findViewById(R.id.partnerUpdatesStatus)
        listContainer = findViewById(R.id.partnerUpdatesList)

        findViewById<View>(R.id.partnerUpdatesBack).setOnClickListener { finish() }
        loadUpdates()
    }

    override fun onResume() {
        super.onResume()
        // onCreate has already shown the denied message for an invalid id, so there is nothing to
        // refresh. On a first start both onCreate and onResume load: the first load becomes
        // generation 1 and the second generation 2, so the generation-1 result is dropped when it
        // arrives.
        if (userId <= 0) {
            return
        }

        loadUpdates()
    }

    private fun loadUpdates() {
        if (userId <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }

        // The counter is bumped before the thread starts, so any request already in flight is
        // ignored from this point.
        val generation = ++loadGeneration
        statusText.text = getString(R.string.partner_loading)
        // Old cards are cleared at once so stale items never show under the loading status.
        listContainer.removeAllViews()

        thread {
            // runCatching keeps a thrown network or parsing error from killing the thread and
            // hands it to onFailure instead.
            val result = runCatching { CourierMobileApi.fetchPartnerUpdates(userId, 50) }
            runOnUiThread {
                if (generation != loadGeneration) {
                    return@runOnUiThread
                }

                // On failure the exception's own message is shown, and the string resource is used
                // only when that message is null.
                result
                    .onSuccess { page ->
                        statusText.text = "Обновлений: ${page.items.size}"
                        if (page.items.isEmpty()) {
                            addEmptyRow()
                            return@onSuccess
                        }
                        page.items.forEach { item ->
                            addUpdateCard(item)
                        }
                    }
                    .onFailure { error ->
                        statusText.text = error.message ?: getString(R.string.partner_load_error)
                    }
            }
        }
    }

    /**
     * Child views are added in a fixed order: badges row, title, optional summary, one bullet line
     * per entry in item.items, then the footer. The card is appended to the list last.
     */
    private fun addUpdateCard(item: PartnerUpdateNewsDto) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(cardColor(item.kind))
                setStroke(dp(1), strokeColor(item.kind))
            }
            setPadding(dp(14), dp(14), dp(14), dp(14))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                setMargins(0, 0, 0, dp(10))
            }
        }

        val badgesRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(badge(kindLabel(item.kind), badgeColor(item.kind), badgeTextColor(item.kind)))
            // The pinned badge gets an 8dp left margin so it sits apart from the kind badge.
            if (item.isPinned) {
                addView(
                    badge("Закреплено", 0xFFFFF7ED.toInt(), 0xFFC2410C.toInt()),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        setMargins(dp(8), 0, 0, 0)
                    },
                )
            }
        }
        card.addView(badgesRow)

        TextView(this).apply {
            text = item.title
            setTextColor(0xFF0F172A.toInt())
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(10), 0, 0)
            card.addView(this)
        }

        // A null or blank summary falls back to the body; if the body is also null or blank, no
        // summary view is added.
        val summary = item.summary?.takeIf { it.isNotBlank() } ?: item.body
        if (!summary.isNullOrBlank()) {
            TextView(this).apply {
                text = summary
                setTextColor(0xFF475569.toInt())
                textSize = 13f
                setPadding(0, dp(6), 0, 0)
                card.addView(this)
            }
        }

        item.items.forEach { row ->
            TextView(this).apply {
                text = "• $row"
                setTextColor(0xFF334155.toInt())
                textSize = 13f
                setPadding(dp(2), dp(7), 0, 0)
                card.addView(this)
            }
        }

        TextView(this).apply {
            // The version part appears only for a non-blank androidVersion. formatDate never
            // returns null, so the footer always has a date part, and without a version it is just
            // that text with no separator.
            text = listOfNotNull(
                item.androidVersion?.takeIf { it.isNotBlank() }?.let { "Версия $it" },
                formatDate(item.publishedAt ?: item.updatedAt),
            ).joinToString(" · ")
            setTextColor(0xFF64748B.toInt())
            textSize = 12f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(12), 0, 0)
            card.addView(this)
        }

        listContainer.addView(card)
    }

    private fun addEmptyRow() {
        TextView(this).apply {
            text = getString(R.string.partner_updates_empty)
            setTextColor(0xFF475569.toInt())
            textSize = 15f
            setPadding(dp(14), dp(18), dp(14), dp(18))
            listContainer.addView(this)
        }
    }

    private fun badge(text: String, background: Int, foreground: Int): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(foreground)
            textSize = 11f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            this.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A 999dp radius is larger than half the badge height, which rounds the ends into
                // a pill shape.
                cornerRadius = dp(999).toFloat()
                setColor(background)
            }
            setPadding(dp(9), dp(4), dp(9), dp(4))
        }
    }

    /**
     * Any unrecognised kind, including an empty one, falls to the last branch here and in all four
     * colour helpers, so a new kind must be added to all five when blocks.
     */
    private fun kindLabel(kind: String): String {
        return when (kind) {
            "design" -> "Дизайн"
            "important" -> "Важно"
            "fix" -> "Исправление"
            else -> "Функция"
        }
    }

    private fun cardColor(kind: String): Int {
        return when (kind) {
            "design" -> 0xFFFBFAFF.toInt()
            "important" -> 0xFFFFFAFA.toInt()
            "fix" -> 0xFFF7FEF9.toInt()
            else -> 0xFFFFFFFF.toInt()
        }
    }

    private fun strokeColor(kind: String): Int {
        return when (kind) {
            "design" -> 0xFFC4B5FD.toInt()
            "important" -> 0xFFFECACA.toInt()
            "fix" -> 0xFFBBF7D0.toInt()
            else -> 0xFFD6E1EE.toInt()
        }
    }

    private fun badgeColor(kind: String): Int {
        return when (kind) {
            "design" -> 0xFFF3E8FF.toInt()
            "important" -> 0xFFFEE2E2.toInt()
            "fix" -> 0xFFDCFCE7.toInt()
            else -> 0xFFEFF6FF.toInt()
        }
    }

    private fun badgeTextColor(kind: String): Int {
        return when (kind) {
            "design" -> 0xFF6D28D9.toInt()
            "important" -> 0xFFB91C1C.toInt()
            "fix" -> 0xFF15803D.toInt()
            else -> 0xFF1D4ED8.toInt()
        }
    }

    /**
     * A value with an offset is parsed and rewritten as dd.MM.yyyy. A string that fails to parse,
     * such as one with no offset, is shown as its first ten characters unchanged.
     */
    private fun formatDate(value: String?): String {
        if (value.isNullOrBlank()) {
            return "Без даты"
        }

        return runCatching {
            OffsetDateTime.parse(value)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }.getOrElse {
            value.take(10)
        }
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero: at density 2.75, dp(14) is 38.5 and becomes 38 pixels.
        return (value * resources.displayMetrics.density).toInt()
    }

    companion object {
        /**
         * Launchers must put the user id under this key; if it is missing, the screen falls into
         * the access-denied path.
         */
        const val EXTRA_USER_ID = "partner_updates_user_id"
    }
}
