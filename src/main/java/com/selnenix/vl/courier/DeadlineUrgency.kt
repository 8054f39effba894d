package com.selnenix.vl.courier

/** How close the deadline is. */
enum class DeadlineUrgency { Normal, Soon, Overdue }
