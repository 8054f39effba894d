/*
 * Holds optional waiting and instruction fields and turns the present ones into label-value rows;
 * EMPTY is the all-null instance.
 */
package com.selnenix.vl.courier

/**
 * Представление инструкции по заборной точке для полноценного рендера в UI.
 */
data class PickupInstructionView(
    val instruction: String?,
    val freeLimitMinutes: Int?,
    val paidTariffTokensPerMinute: Int?,
) {
    /**
     * An empty instruction string still counts as content here.
     */
    val isEmpty: Boolean
        get() =
            instruction == null &&
                freeLimitMinutes == null &&
                paidTariffTokensPerMinute == null

    /**
     * Rows keep a fixed order and skip null fields; freeLimitMinutes 10 alone gives one row with
     * value "10 мин".
     */
    fun rows(): List<Pair<String, String>> =
        buildList {
            freeLimitMinutes?.let { add("Бесплатное ожидание" to "$it мин") }
            paidTariffTokensPerMinute?.let { add("Платное ожидание" to "$it кр./мин") }
            instruction?.let { add("Вход / выдача" to it) }
        }

    companion object {
        val EMPTY = PickupInstructionView(instruction = null, freeLimitMinutes = null, paidTariffTokensPerMinute = null)
    }
}
