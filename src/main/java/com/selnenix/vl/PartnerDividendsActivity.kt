/*
 * Shows one partner's dividend summary: it reads the user id from the launching intent, fetches
 * the data from CourierMobileApi on a background thread, and builds the whole screen in code
 * inside the single `content` layout. loadDividends runs from onCreate and again on every
 * onResume, so the first launch starts two loads. A generation counter makes sure that only the
 * newest load's result reaches the screen. render then appends a hero block, metric rows, a rate
 * card and history cards. Every builder appends to `content`, so the order of calls is the order
 * on screen. Amounts are whole rubles and rates arrive in basis points.
 */
package com.selnenix.vl

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread

class PartnerDividendsActivity : AppCompatActivity() {
    /**
     * Values for one tinted card built by metricCard; a null or blank meta leaves out the third
     * text line.
     */
    private data class Metric(
        val label: String,
        val value: String,
        val meta: String?,
        val tint: Int,
    )

    /**
     * Zero means no usable user, and loadDividends then shows the access-denied text instead of
     * fetching.
     */
    private var userId = 0
    /**
     * Incremented on the UI thread at the start of each load; each worker captures its value so
     * that a result arriving after a newer load has started is dropped.
     */
    private var loadGeneration = 0

    private lateinit var statusText: TextView
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_dividends)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing extra gives 0 and a negative id is raised to 0, so both cases reach the
        // access-denied branch.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        statusText = findViewById(R.id.partnerDividendsStatus)
        content = findViewById(R.id.partnerDividendsContent)
        findViewById<View>(R.id.partnerDividendsBack).setOnClickListener { finish() }

        loadDividends()
    }

    override fun onResume() {
        super.onResume()
        // Without a user, onCreate has already shown the denied text, so there is nothing to
        // refresh.
        if (userId > 0) {
            loadDividends()
        }
    }

    private fun loadDividends() {
        if (userId <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }
        // Captured before the thread starts; it is compared on the UI thread when the result comes
        // back.
        val generation = ++loadGeneration
        statusText.text = getString(R.string.partner_loading)
        // Cleared right away so the previous cards are not left under the loading text while the
        // fetch runs.
        content.removeAllViews()
        thread {
            // Any exception from the fetch becomes a failed Result instead of escaping the worker
            // thread.
            val result = runCatching { CourierMobileApi.fetchPartnerDividends(userId) }
            runOnUiThread {
                // A newer load has started; drop this stale result.
                if (generation != loadGeneration) return@runOnUiThread
                // Makes sure render starts from an empty container before it appends the new
                // cards.
                content.removeAllViews()
                // On success the status shows the service city name, or a fixed label if the name
                // is null or blank. On failure it shows the exception message or a generic string,
                // and `content` stays empty.
                result.onSuccess { data ->
                    statusText.text = data.serviceCity?.name?.takeIf { it.isNotBlank() } ?: "Сервисный город"
                    render(data)
                }.onFailure { error ->
                    statusText.text = error.message ?: getString(R.string.partner_load_error)
                }
            }
        }
    }

    /**
     * The vertical order of the screen follows the order of these calls, starting with the hero
     * block.
     */
    private fun render(data: PartnerDividendsDto) {
        addHero(data)

        addSection("Расчетная база")
        // Two cards share the row equally; the tints are ARGB values with full alpha.
        addMetricRow(
            listOf(
                Metric("Реальные остатки", fmtRub(data.totals.realBalanceRub), "банк + касса", 0xffeff6ff.toInt()),
                Metric("Долги компаний", fmtRub(data.totals.companiesDebtRub), "по sell_rate", 0xfffff7ed.toInt()),
            ),
        )
        addMetricRow(
            listOf(
                Metric("Сальдо компании", fmtRub(data.ownSaldo.companyOwnSaldoRub), "без долгов", Color.WHITE),
                Metric("С учетом долгов", fmtRub(data.saldoWithDebt.companySaldoWithDebtRub), "прогноз", 0xffecfdf5.toInt()),
            ),
        )

        addSection("Возможная выплата")
        addRowsCard(
            listOf(
                "Ваша ставка" to fmtPercent(data.partner.percentBps),
                "От сальдо без долгов" to fmtRub(data.partner.amountOwnSaldoRub),
                "От сальдо с учетом долгов" to fmtRub(data.partner.amountSaldoWithDebtRub),
                "Общая доля партнеров" to fmtPercent(data.ownSaldo.totalPercentBps),
            ),
        )

        addSection("История выплат")
        // An empty history still gets a card, with "0 ₽" and an explanation, so the section is
        // never blank.
        if (data.history.isEmpty()) {
            addInfoCard(
                title = "Выплат еще не было",
                value = "0 ₽",
                meta = "Когда администратор проведет выплату, она появится здесь.",
            )
        } else {
            // One card per payout, in the order the list arrives.
            data.history.forEach(::addHistoryCard)
        }
    }

    private fun addHero(data: PartnerDividendsDto) {
        val hero = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A two-colour gradient from the top-left to the bottom-right corner, with 18dp
            // rounded corners.
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xff0f2d5c.toInt(), 0xff2563eb.toInt()),
            ).apply { cornerRadius = dp(18).toFloat() }
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout values.
        content.addView(hero, LinearLayout.LayoutParams(-1, -2))

        hero.addView(TextView(this).apply {
            text = data.partner.fullName
            setTextColor(Color.WHITE)
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
        })
        hero.addView(TextView(this).apply {
            // For example, percentBps 1500 on an active share gives "15% · активная доля".
            text = "${fmtPercent(data.partner.percentBps)} · ${if (data.partner.isActive) "активная доля" else "доля не активна"}"
            setTextColor(0xffd8e8ff.toInt())
            textSize = 12f
            setPadding(0, dp(4), 0, dp(12))
        })

        val metrics = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero width with weight 1 splits the row evenly; the second tile adds a 10dp left
            // margin as a gap.
            addView(heroMetric("Можно получить", fmtRub(data.partner.amountOwnSaldoRub), "без долгов"), LinearLayout.LayoutParams(0, -2, 1f))
            addView(
                heroMetric("Уже получили", fmtRub(data.partner.paidTotalRub), "${data.partner.paidCount} выплат"),
                LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(10), 0, 0, 0) },
            )
        }
        hero.addView(metrics)

        // The last-payout line appears only when lastPaidAt is non-null; formatDate handles blank
        // or unparseable text.
        data.partner.lastPaidAt?.let {
            hero.addView(TextView(this).apply {
                text = "Последняя выплата: ${formatDate(it)}"
                setTextColor(0xffeff6ff.toInt())
                textSize = 12f
                setPadding(0, dp(12), 0, 0)
            })
        }
        addSpacer(12)
    }

    private fun heroMetric(labelText: String, valueText: String, metaText: String): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(14).toFloat()
                // These literals fit in Int, unlike the 0xff… colours elsewhere, so no toInt is
                // needed; the high byte gives a translucent white over the gradient.
                setColor(0x22ffffff)
                setStroke(dp(1), 0x44ffffff)
            }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            addView(TextView(this@PartnerDividendsActivity).apply {
                text = labelText
                setTextColor(0xffd8e8ff.toInt())
                textSize = 11f
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(this@PartnerDividendsActivity).apply {
                text = valueText
                setTextColor(Color.WHITE)
                textSize = 19f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(4), 0, 0)
            })
            addView(TextView(this@PartnerDividendsActivity).apply {
                text = metaText
                setTextColor(0xffeff6ff.toInt())
                textSize = 11f
                setPadding(0, dp(3), 0, 0)
            })
        }

    private fun addSection(title: String) {
        content.addView(TextView(this).apply {
            text = title
            setTextColor(0xff0f172a.toInt())
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            // Only a first child of `content` gets no top gap. In render the hero is always added
            // first, so every section there gets 12dp above it.
            setPadding(dp(4), if (content.childCount == 0) 0 else dp(12), dp(4), dp(8))
        })
    }

    private fun addMetricRow(metrics: List<Metric>) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
        metrics.forEachIndexed { index, metric ->
            row.addView(
                metricCard(metric),
                LinearLayout.LayoutParams(0, -2, 1f).apply {
                    // The margin goes only before the second and later cards, so there is no gap
                    // at the row's left edge.
                    if (index > 0) setMargins(dp(8), 0, 0, 0)
                },
            )
        }
        content.addView(row)
        addSpacer(8)
    }

    private fun metricCard(metric: Metric): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(14).toFloat()
                setColor(metric.tint)
                setStroke(dp(1), 0xffd6e1ee.toInt())
            }
            setPadding(dp(10), dp(10), dp(10), dp(10))
            addView(TextView(this@PartnerDividendsActivity).apply {
                text = metric.label
                setTextColor(0xff64748b.toInt())
                textSize = 11f
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(this@PartnerDividendsActivity).apply {
                text = metric.value
                setTextColor(0xff0f172a.toInt())
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(4), 0, 0)
            })
            // The meta line is skipped when it is null or blank, so the card is then two lines
            // tall.
            metric.meta?.takeIf { it.isNotBlank() }?.let {
                addView(TextView(this@PartnerDividendsActivity).apply {
                    text = it
                    setTextColor(0xff475569.toInt())
                    textSize = 11f
                    setPadding(0, dp(3), 0, 0)
                })
            }
        }

    private fun addRowsCard(rows: List<Pair<String, String>>) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_courier_card)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // The bottom margin separates cards that are stacked one after another.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, dp(8)) }
        }
        rows.forEach { (label, value) ->
            card.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(7), 0, dp(7))
                addView(TextView(this@PartnerDividendsActivity).apply {
                    text = label
                    setTextColor(0xff64748b.toInt())
                    textSize = 13f
                    // The label weight is 1 against 1.1 for the value, so the right-aligned value
                    // gets slightly more of the width.
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                })
                addView(TextView(this@PartnerDividendsActivity).apply {
                    text = value
                    gravity = Gravity.END
                    setTextColor(0xff0f172a.toInt())
                    textSize = 13f
                    setTypeface(typeface, Typeface.BOLD)
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1.1f)
                })
            })
        }
        content.addView(card)
    }

    private fun addInfoCard(title: String, value: String, meta: String?) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_courier_card)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, dp(8)) }
        }
        card.addView(TextView(this).apply {
            text = title
            setTextColor(0xff64748b.toInt())
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
        })
        card.addView(TextView(this).apply {
            text = value
            setTextColor(0xff0f172a.toInt())
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(4), 0, 0)
        })
        // A null or blank meta adds no third line.
        if (!meta.isNullOrBlank()) {
            card.addView(TextView(this).apply {
                text = meta
                setTextColor(0xff475569.toInt())
                textSize = 12f
                setPadding(0, dp(6), 0, 0)
            })
        }
        content.addView(card)
    }

    private fun addHistoryCard(item: PartnerDividendHistoryItemDto) {
        // A null or blank account name is shown as "Счет".
        val accountName = item.account?.name?.takeIf { it.isNotBlank() } ?: "Счет"
        // Any other baseMode, including null, is labelled as without debts.
        val basis = if (item.baseMode == "saldo_with_debt") "с учетом долгов" else "без долгов"
        addInfoCard(
            title = formatDate(item.payoutDate),
            value = fmtRub(item.amountRub),
            meta = "$accountName · $basis · ${fmtPercent(item.percentBps)}",
        )
    }

    private fun addSpacer(heightDp: Int) {
        content.addView(View(this).apply {
            // One pixel wide; only the height matters for vertical spacing.
            layoutParams = LinearLayout.LayoutParams(1, dp(heightDp))
        })
    }

    /**
     * Uses the default locale's grouping; any comma separators become spaces, so 1234567 becomes
     * "1 234 567 ₽" where commas are used, and other separators stay as they are.
     */
    private fun fmtRub(value: Int): String =
        String.format("%,d ₽", value).replace(',', ' ')

    /**
     * Divides basis points by 100 and formats with a dot under Locale.US. For example, 1250 gives
     * "12.50%", while 1500 gives "15.00%", which becomes "15%".
     */
    private fun fmtPercent(percentBps: Int): String =
        String.format(Locale.US, "%.2f%%", percentBps / 100.0).replace(".00%", "%")

    /**
     * Null or blank input gives "-". An ISO offset date-time is shown as dd.MM.yyyy, and any text
     * that fails to parse falls back to its first 10 characters.
     */
    private fun formatDate(input: String?): String {
        val value = input.orEmpty()
        if (value.isBlank()) return "-"
        return runCatching {
            OffsetDateTime.parse(value).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }.getOrDefault(value.take(10))
    }

    /**
     * The product is truncated; at density 2.75, dp(18) is 49.5 and becomes 49 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Intent extra key for the user id read in onCreate; callers must put an Int under it.
        const val EXTRA_USER_ID = "partner_dividends_user_id"
    }
}
