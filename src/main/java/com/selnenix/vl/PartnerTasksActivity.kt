/*
 * Shows a partner's active tasks as a list of cards built in code. Each time the screen starts or
 * resumes, loadTasks clears the list and fetches the tasks on a background thread. It then posts
 * the result back to the UI thread, where a sequence counter drops any answer from a load that a
 * newer load has replaced. renderTasks adds a summary card with totals, then one card per task.
 * Tapping a card opens the detail screen for that task, and small helpers build the text views,
 * chips and reward badges and convert dp to pixels.
 */
package com.selnenix.vl

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread

class PartnerTasksActivity : AppCompatActivity() {
    /**
     * Read from the intent and clamped to zero or more; zero means no user, so loadTasks shows the
     * access-denied text and fetches nothing.
     */
    private var userId = 0
    /**
     * Only changed on the UI thread, and only the load whose number still equals this value may
     * touch the views.
     */
    private var loadSeq = 0

    private lateinit var statusText: TextView
    private lateinit var listContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_tasks)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing extra gives 0, and a negative id such as -5 also becomes 0.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        statusText = findViewById(R.id.partnerTasksStatus)
        listContainer = findViewById(R.id.partnerTasksList)
        findViewById<View>(R.id.partnerTasksBack).setOnClickListener { finish() }
        loadTasks()
    }

    override fun onResume() {
        super.onResume()
        // On first start this runs right after the load in onCreate, so that load gets number 1
        // and this one number 2, and only the second result is shown. It also refreshes the list
        // on return from the detail screen.
        if (userId > 0) loadTasks()
    }

    private fun loadTasks() {
        // The prefix increment makes this load's number the new current value, which the
        // background closure captures.
        val seq = ++loadSeq
        statusText.text = getString(R.string.partner_loading)
        listContainer.removeAllViews()
        if (userId <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }
        thread {
            // runCatching turns any exception from the fetch into a failed Result, so the worker
            // thread does not crash.
            val result = runCatching { CourierMobileApi.fetchPartnerTasks(userId).items }
            runOnUiThread {
                // Ignore results of loads superseded by a newer one
                if (seq != loadSeq) return@runOnUiThread
                // On success the tasks are rendered; on failure the status shows the exception's
                // message, or the generic error text if the message is null.
                result.getOrNull()?.let { renderTasks(it) }
                result.exceptionOrNull()?.let { error ->
                    statusText.text = error.message ?: getString(R.string.partner_load_error)
                }
            }
        }
    }

    private fun renderTasks(items: List<PartnerTaskDto>) {
        listContainer.removeAllViews()
        // With three items the status reads "Активных заданий: 3", and no summary or cards are
        // added for an empty list.
        statusText.text = if (items.isEmpty()) getString(R.string.partner_tasks_empty) else "Активных заданий: ${items.size}"
        if (items.isEmpty()) return
        listContainer.addView(summaryCard(items))
        items.forEach { listContainer.addView(taskCard(it)) }
    }

    private fun summaryCard(items: List<PartnerTaskDto>): View {
        // Participant counts are summed as given, but each reward is clamped at zero first, so
        // rewards of 50 and -10 total 50.
        val participants = items.sumOf { it.participantsTotal }
        val completed = items.sumOf { it.participantsCompleted }
        val totalReward = items.sumOf { it.rewardTokens.coerceAtLeast(0) }
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.bg_courier_task_detail_hero)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) }
            addView(text("Участники: $participants · завершили: $completed", 14f, Color.WHITE, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(rewardView(totalReward, plus = false))
        }
    }

    private fun taskCard(item: PartnerTaskDto): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_courier_task_card)
            setPadding(dp(16), dp(16), dp(16), dp(16))
            isClickable = true
            isFocusable = true
            // The theme's selectable-item drawable is used as the card foreground to give touch
            // feedback, and the TypedArray is recycled once the drawable is read.
            val attrs = obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            val ripple = attrs.getDrawable(0)
            attrs.recycle()
            foreground = ripple
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) }
            setOnClickListener {
                // The detail screen receives the user id and task id under these literal keys
                // rather than named constants.
                startActivity(Intent(this@PartnerTasksActivity, PartnerTaskDetailActivity::class.java)
                    .putExtra("partner_task_detail_user_id", userId)
                    .putExtra("partner_task_detail_task_id", item.id))
            }
        }
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(text(item.title, 18f, 0xFF0F172A.toInt(), bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(10) })
            // The chip shows the raw percentage while the bar below clamps it, so a value of 120
            // shows "120%" with a full bar.
            addView(chip("${item.avgProgressPercent}%", 0xFF1D4ED8.toInt()))
        })
        card.addView(text(instruction(item), 13f, 0xFF475569.toInt(), bold = false).apply { setPadding(0, dp(8), 0, 0) })
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = item.avgProgressPercent.coerceIn(0, 100)
            progressDrawable = getDrawable(R.drawable.bg_courier_task_progress)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)).apply { topMargin = dp(12) }
        }
        card.addView(bar)
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, dp(14), 0, 0)
            addView(rewardView(item.rewardTokens, plus = true))
            addView(text("Участников ${item.participantsTotal} · выполнили ${item.participantsCompleted}", 12f, 0xFF64748B.toInt(), bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(10) })
            addView(text(periodLabel(item), 12f, 0xFF64748B.toInt(), bold = false))
        })
        return card
    }

    private fun instruction(item: PartnerTaskDto): String {
        val raw = item.description
        // A non-blank description is used as is; otherwise the text comes from the condition type
        // and target value, and any unknown type falls back to the deliveries-per-period wording.
        if (!raw.isNullOrBlank()) return raw
        return when (item.conditionType) {
            "pickup_point_orders" -> "Выполнить ${item.targetValue} доставок из выбранных точек"
            "shift_total_hours" -> "Быть на линии ${item.targetValue} ч. за период"
            "courier_reward_tokens" -> "Заработать ${item.targetValue} кристаллов на доставках"
            else -> "Выполнить ${item.targetValue} доставок за период"
        }
    }

    private fun periodLabel(item: PartnerTaskDto): String {
        val end = formatDate(item.endsAt, item.timezone)
        // An empty result means the end time was missing or could not be parsed, and then no "до"
        // prefix is shown.
        return if (end.isBlank()) "" else "до $end"
    }

    private fun formatDate(raw: String?, timezone: String?): String {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return ""
        return runCatching {
            // A null or blank timezone falls back to Moscow time. An unknown zone id or a badly
            // formed time throws inside runCatching and yields an empty string.
            val zone = ZoneId.of(timezone?.takeIf { it.isNotBlank() } ?: "Europe/Moscow")
            val formatter = DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))
            // The input must be ISO-8601 with an offset. The day is taken in the target zone, so
            // 22:00 UTC on the last day of a month shows as the first of the next month in Moscow,
            // three hours ahead.
            OffsetDateTime.parse(text).atZoneSameInstant(zone).format(formatter)
        }.getOrDefault("")
    }

    private fun rewardView(amount: Int, plus: Boolean): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER
        setBackgroundResource(R.drawable.bg_courier_task_reward)
        minimumHeight = dp(30)
        setPadding(dp(10), 0, dp(10), 0)
        // Task cards pass plus = true to get a "+" prefix, while the summary omits it, and a
        // negative amount is shown as 0.
        addView(text("${if (plus) "+" else ""}${amount.coerceAtLeast(0)}", 14f, 0xFF92400E.toInt(), bold = true))
        addView(ImageView(this@PartnerTasksActivity).apply {
            setImageResource(R.drawable.ic_crystal)
            layoutParams = LinearLayout.LayoutParams(dp(17), dp(17)).apply { leftMargin = dp(4) }
        })
    }

    private fun chip(value: String, color: Int): TextView = text(value, 12f, color, bold = true).apply {
        setBackgroundResource(R.drawable.bg_courier_task_status)
        gravity = android.view.Gravity.CENTER
        minHeight = dp(30)
        setPadding(dp(11), 0, dp(11), 0)
    }

    private fun text(value: String, size: Float, color: Int, bold: Boolean): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        // Passing the current typeface keeps its font family and only adds the bold style.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * The product is truncated toward zero, so at density 2.75 dp(17) gives 46 pixels rather than
     * 46.75.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Extra key under which callers pass the user id; a missing value leads to the
        // access-denied state.
        const val EXTRA_USER_ID = "partner_tasks_user_id"
    }
}
