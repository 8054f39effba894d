/*
 * Immutable errands screen state for both the customer create flow and courier mode, where the
 * getters recompute derived values from the stored fields on each read. The tariff in config
 * supplies the settlements and the service area, and the draft's pickup and dropoff points are
 * checked against that area. Courier acceptance is gated first by balance, then by the active
 * limit.
 */
package com.selnenix.vl.errands

data class ErrandsUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val courierMode: Boolean = false,
    val config: ErrandConfigDto? = null,
    val items: List<ErrandDto> = emptyList(),
    val selected: ErrandDto? = null,
    val chat: ErrandChatDto? = null,
    val chatText: String = "",
    val chatUploading: Boolean = false,
    val courierLocation: ErrandCourierLocationDto? = null,
    val showChat: Boolean = false,
    val showStats: Boolean = false,
    val stats: ErrandCourierStatsDto? = null,
    val statsLoading: Boolean = false,
    val lastSeenChatMessageId: Int = 0,
    val showCreate: Boolean = false,
    val createKind: ErrandKind? = null,
    val createStep: Int = 0,
    val showMine: Boolean = false,
    val submitting: Boolean = false,
    val creating: Boolean = false,
    val sendingPhoto: Boolean = false,
    val draft: ErrandDraft = ErrandDraft(),
    val feeTokens: Int = 0,
    val courierBalanceTokens: Int = 0,
    val minimumBalanceTokens: Int = 0,
    val activeLimit: Int = 0,
    val activeCount: Int = 0,
    val courierHasPaymentDetails: Boolean = true,
    val isOnLine: Boolean = false,
    val linePriorityEnabled: Boolean = false,
    val lineFeeTokens: Int = 0,
    val baseFeeTokens: Int = 0,
    val dialog: ErrandDialog = ErrandDialog.NONE
) {
    val isPurchaseKind: Boolean get() = createKind == ErrandKind.PURCHASE
    /**
     * With no config or tariff loaded, every settlement enum entry is offered.
     */
    val settlements: List<ErrandSettlement> get() = config?.tariff?.settlements ?: ErrandSettlement.entries
    /**
     * Parsed anew on each access, so each isPointOutsideArea call parses the GeoJSON again.
     */
    val serviceArea: ErrandZoneGeometry get() = ErrandZoneGeometry.parse(config?.tariff?.serviceAreaGeoJson)
    // Points with non-finite coordinates are never reported as outside
    fun isPointOutsideArea(lat: Double, lng: Double): Boolean {
        return lat.isFinite() && lng.isFinite() && !serviceArea.contains(lat, lng)
    }
    val draftPointsInsideArea: Boolean get() = !isPointOutsideArea(draft.pickupLat, draft.pickupLng) && !isPointOutsideArea(draft.dropoffLat, draft.dropoffLng)
    /**
     * Null when no kind is chosen or the step index is past that kind's titles.
     */
    val createStepTitle: String? get() = createKind?.stepTitles?.getOrNull(createStep)
    val lastCreateStep: Int get() = 2
    val lineFeeSavingTokens: Int
        get() = if (courierMode && linePriorityEnabled && !isOnLine) (baseFeeTokens - lineFeeTokens).coerceAtLeast(0) else 0
    val courierAcceptBlockReason: String?
        get() {
            if (!courierMode) return null
            // A minimum of zero disables this check, while minimum 50 with balance 30 blocks.
            if (minimumBalanceTokens > 0 && courierBalanceTokens < minimumBalanceTokens) {
                return "Нужно не менее $minimumBalanceTokens 💎 на балансе"
            }
            // A limit of zero means unlimited, while limit 3 with 3 active blocks.
            if (activeLimit > 0 && activeCount >= activeLimit) {
                return "Достигнут лимит активных поручений ($activeLimit)"
            }
            return null
        }
}
