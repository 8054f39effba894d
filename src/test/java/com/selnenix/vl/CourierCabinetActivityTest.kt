/*
 * Checks the older courier cabinet for an approved courier: its status and zone count, the tasks
 * tab, and one task's period and reward tiers.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.launch.AppHost
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CourierCabinetActivityTest {
    private val host = AppHost()

    @Test
    fun courierOpensOldCabinetAndItsTasks() {
        val courier = host.approvedCourier("79995550641")
        val cabinet = host.start(Intent(host.app, CourierCabinetActivity::class.java).putExtra("courier_user_id", courier))
        // The approved courier has 1 of 2 zones selected.
        assertTrue(cabinet, "Анкета одобрена — можно работать" in cabinet && "Выбрано зон: 1 из 2" in cabinet)
        val tasks = host.tap("Задачи")
        assertTrue(tasks, "10 доставок за неделю · Доставки · 0 из 10 · награда 300 ◆" in tasks)
        // The task runs over the city's week, Monday to Sunday, with a reward at each tier.
        val monday = LocalDate.now(ZoneId.of("Asia/Vladivostok")).with(DayOfWeek.MONDAY)
        val day = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        val task = host.tap("10 доставок за неделю")
        // The tiers 5 → 100 and 10 → 200 add up to the 300 reward shown in the list.
        assertTrue(task, "Период: ${monday.format(day)} 00:00 — ${monday.plusDays(6).format(day)} 23:59" in task && "5 → 100 ◆" in task && "10 → 200 ◆" in task)
    }
}
