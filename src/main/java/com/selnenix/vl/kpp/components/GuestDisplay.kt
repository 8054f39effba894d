package com.selnenix.vl.kpp.components

// ── Подготовленные данные для отображения ────────────────────────────────────

private data class GuestDisplay(
    val name: String,
    val car: String,
)
