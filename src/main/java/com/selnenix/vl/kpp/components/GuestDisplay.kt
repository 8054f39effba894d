package com.selnenix.vl.kpp.components

// ── Подготовленные данные для отображения ────────────────────────────────────

internal data class GuestDisplay(
    val name: String,
    val car: String,
)
