package com.selnenix.vl

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/** The partner's finance dashboard opened from PartnerMenuActivity: money in and out, crystals, debts. */
class PartnerFinanceActivity : AppCompatActivity() {
    private lateinit var content: LinearLayout
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        setContentView(ScrollView(this).apply { addView(content) })
        content.addView(TextView(this).apply { text = "←"; textSize = 22f; setOnClickListener { finish() } })
        content.addView(TextView(this).apply { text = "Финансы"; textSize = 20f })
        statusText = TextView(this).also(content::addView)
        val userId = intent.getIntExtra("partner_finance_user_id", 0)
        if (userId <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }
        statusText.text = getString(R.string.partner_loading)
        thread {
            val result = runCatching { CourierMobileApi.fetchPartnerFinanceDashboard(userId, null, null) }
            runOnUiThread {
                result.onSuccess(::render).onFailure { statusText.text = it.message ?: getString(R.string.partner_load_error) }
            }
        }
    }

    private fun render(d: PartnerFinanceDashboardDto) {
        statusText.text = listOfNotNull(d.periodFrom, d.periodTo).joinToString(" — ")
        listOf(
            "Поступления" to d.incomingRub, "Расходы" to d.outgoingRub, "Итог" to d.netRub,
            "Банк" to d.bankRub, "Касса" to d.cashRub, "Налоги" to d.taxRub, "Комиссии банка" to d.bankFeeRub,
            "Выплаты" to d.payoutRub, "Прочие расходы" to d.otherExpenseRub,
            "Неоплаченные счета" to d.unpaidInvoicesAmountRub, "Кристаллов всего" to d.crystalsTotal,
            "Долги компаний, кристаллы" to d.companiesDebtCrystals, "Не выплачено курьерам" to d.courierUnpaidCrystalsTotal,
        ).forEach { (label, value) -> content.addView(TextView(this).apply { text = "$label: $value"; textSize = 15f }) }
        d.alerts.forEach { a -> content.addView(TextView(this).apply { text = "⚠ ${a.title}" + (a.hint?.let { "\n$it" } ?: ""); textSize = 14f }) }
    }
}
