/*
 * Builds a Russian "opens at" label from weekly working hours and the device clock:
 * nextOpeningText checks today's later opening first, then scans the following six days in order,
 * using clockToMinutes to compare times and dowPreposition to name the day.
 */
package com.selnenix.vl

object FoodStorefrontUi {

    fun nextOpeningText(workingHours: List<FoodWorkingHoursDto>): String? {
        val cal = java.util.Calendar.getInstance()
        // Maps Calendar's Sunday-first numbering to Monday=1 through Sunday=7, so Calendar
        // Saturday 7 becomes 6.
        val todayDow = if (cal.get(java.util.Calendar.DAY_OF_WEEK) == 1) 7 else cal.get(java.util.Calendar.DAY_OF_WEEK) - 1
        val nowMins = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE)

        // Сначала сегодня (если открытие ещё впереди)
        val todayRow = workingHours.firstOrNull { it.dayOfWeek == todayDow }
        if (todayRow != null && !todayRow.isClosed && todayRow.openTime != null &&
            clockToMinutes(todayRow.openTime) > nowMins
        ) return "Откроется сегодня в ${todayRow.openTime}"

        // Затем завтра, послезавтра… до недели
        for (offset in 1..6) {
            // Wraps within 1..7: from Saturday (6), offset 2 gives ((5+2)%7)+1 = 1, Monday.
            val dow = ((todayDow - 1 + offset) % 7) + 1
            val row = workingHours.firstOrNull { it.dayOfWeek == dow } ?: continue
            if (!row.isClosed && row.openTime != null) {
                val label = if (offset == 1) "завтра" else dowPreposition(dow)
                return "Откроется $label в ${row.openTime}"
            }
        }
        // Null when no day in the next six is open with a time.
        return null
    }

    private fun clockToMinutes(hhmm: String): Int {
        val parts = hhmm.split(":")
        // Missing or non-numeric parts count as zero, so "09:30" gives 570.
        return (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    private fun dowPreposition(dow: Int): String = when (dow) {
        1 -> "в понедельник"; 2 -> "во вторник"; 3 -> "в среду"; 4 -> "в четверг"
        5 -> "в пятницу"; 6 -> "в субботу"; 7 -> "в воскресенье"; else -> ""
    }
}
