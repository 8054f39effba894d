package com.selnenix.vl

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

/**
 * A partner's courier card opened from PartnerCouriersActivity: the courier arrives as extras
 * (absent numbers as -1), so nothing is fetched here.
 */
class PartnerCourierDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        setContentView(ScrollView(this).apply { addView(content) })
        fun s(key: String) = intent.getStringExtra("partner_courier_$key")?.takeIf { it.isNotBlank() }
        fun i(key: String) = intent.getIntExtra("partner_courier_$key", -1).takeIf { it >= 0 }
        fun d(key: String) = intent.getDoubleExtra("partner_courier_$key", -1.0).takeIf { it >= 0 }
        val online = intent.getBooleanExtra("partner_courier_is_online", false)
        content.addView(TextView(this).apply { text = "←"; textSize = 22f; setOnClickListener { finish() } })
        content.addView(TextView(this).apply { text = s("full_name") ?: "Курьер"; textSize = 20f })
        listOf(
            "Статус" to (if (online) getString(R.string.partner_courier_online) else getString(R.string.partner_courier_offline)),
            "Телефон" to s("phone"), "Город" to (s("service_city_name") ?: s("city")), "Профиль" to s("status"),
            "Режим работы" to s("work_mode"), "Тип курьера" to s("courier_type"), "Транспорт" to s("transport_type"),
            "Термосумка" to (if (intent.getBooleanExtra("partner_courier_has_thermal_bag", false)) "есть" else "нет"),
            "Велосипед" to s("bicycle_model"),
            "Автомобиль" to listOfNotNull(s("car_brand"), s("car_model"), s("car_license_plate")).joinToString(" ").ifBlank { null },
            "Стаж вождения, лет" to i("driving_experience_years")?.toString(),
            "Радиус, км" to d("service_radius_km")?.toString(), "Макс. вес, кг" to d("max_weight_kg")?.toString(),
            "Макс. активных заявок" to i("max_active_requests")?.toString(),
            "Выплата, %" to i("payout_percent_bps")?.let { "%.2f".format(it / 100.0) },
            "Баланс" to intent.getIntExtra("partner_courier_balance_tokens", 0).toString(),
            "Рейтинг" to d("rating_avg")?.let { "%.1f (%d)".format(it, intent.getIntExtra("partner_courier_rating_count", 0)) },
            "Опыт" to intent.getIntExtra("partner_courier_experience_points", 0).toString(),
            "Был онлайн" to s("last_online_at")?.take(16)?.replace('T', ' '), "Одобрен" to s("approved_at")?.take(16)?.replace('T', ' '),
        ).forEach { (label, value) -> if (value != null) content.addView(TextView(this).apply { text = "$label: $value"; textSize = 15f }) }
    }
}
