package com.selnenix.vl

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/** One partner task opened from PartnerTasksActivity: its terms, budget and participants. */
class PartnerTaskDetailActivity : AppCompatActivity() {
    private lateinit var content: LinearLayout
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        setContentView(ScrollView(this).apply { addView(content) })
        content.addView(TextView(this).apply { text = "←"; textSize = 22f; setOnClickListener { finish() } })
        statusText = TextView(this).also(content::addView)
        val userId = intent.getIntExtra("partner_task_detail_user_id", 0)
        val taskId = intent.getIntExtra("partner_task_detail_task_id", 0)
        if (userId <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }
        statusText.text = getString(R.string.partner_loading)
        thread {
            val result = runCatching { CourierMobileApi.fetchPartnerTaskById(userId, taskId) }
            runOnUiThread {
                result.onSuccess(::render).onFailure { statusText.text = it.message ?: getString(R.string.partner_load_error) }
            }
        }
    }

    private fun render(task: PartnerTaskDto) {
        statusText.text = task.title
        statusText.textSize = 20f
        fun line(text: String) = content.addView(TextView(this).apply { this.text = text; textSize = 15f })
        task.description?.takeIf { it.isNotBlank() }?.let(::line)
        line("Условие: ${task.conditionLabel} — ${task.targetValue}")
        line("Награда: ${task.rewardTokens}")
        line("Бюджет: выплачено ${task.budgetRewardedTokens}, прогноз ${task.budgetForecastTokens}, остаток ${task.budgetRemainingTokens}")
        line("Участники: ${task.participantsTotal} · активны: ${task.participantsActive} · завершили: ${task.participantsCompleted}")
        if (task.participants.isEmpty()) line("Участников пока нет")
        task.participants.forEach { p ->
            line("${p.courierName ?: "Курьер #${p.courierUserId}"}: ${p.progressValue}/${task.targetValue} (${p.progressPercent}%)" +
                if (p.rewardedTokens > 0) " · награда ${p.rewardedTokens}" else "")
        }
    }
}
