/*
 * Keeps expanded flags per point id in one shared map; callers read with a fallback and write or
 * clear by id.
 */
package com.selnenix.vl.courier

/**
 * In-memory пользовательское состояние сворачивания инструкции по конкретной точке.
 *
 * Состояние привязывается к pickup-point id и переживает только текущий процесс приложения.
 */
object PickupInstructionCollapseState {
    private val expandedByPoint = mutableMapOf<Int, Boolean>()

    fun isExpanded(pointId: Int, fallback: Boolean = false): Boolean {
        return expandedByPoint[pointId] ?: fallback
    }

    fun remember(pointId: Int, expanded: Boolean) {
        // Non-positive ids are never stored, so isExpanded always returns the fallback for them.
        if (pointId <= 0) return
        expandedByPoint[pointId] = expanded
    }

    fun forget(pointId: Int) {
        expandedByPoint.remove(pointId)
    }

    internal fun clearForTest() {
        expandedByPoint.clear()
    }
}
