/*
 * Loads the courier's whole job history once and then filters it locally by a selected period. The
 * full list is cached in allItems, and refilter turns it into a Content state with counts and
 * earnings. load and refresh both go through fetchItems, which pages through the API on the IO
 * dispatcher. Changing the period only refilters the cached list and makes no network call.
 * Loading starts from init, so the state begins at Loading.
 */
package com.selnenix.vl.courier

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierRequestSummaryDto
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

class CourierJobHistoryViewModel(
    application: Application,
    val userId: Int,
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow<HistoryUiState>(HistoryUiState.Loading)
    val uiState: StateFlow<HistoryUiState> = _uiState

    private val _selectedPeriod = MutableStateFlow(PERIOD_TODAY)
    val selectedPeriod: StateFlow<String> = _selectedPeriod

    private var allItems: List<CourierRequestSummaryDto> = emptyList()

    init {
        load()
    }

    fun load() {
        _uiState.value = HistoryUiState.Loading
        fetchItems()
    }

    fun refresh() {
        // Refresh works only from Content and does nothing in Loading or Error. refilter later
        // builds a new Content without passing refreshing.
        val current = _uiState.value as? HistoryUiState.Content ?: return
        _uiState.value = current.copy(isRefreshing = true)
        fetchItems()
    }

    fun selectPeriod(period: String) {
        // Picking the current period again skips the refilter.
        if (_selectedPeriod.value == period) return
        _selectedPeriod.value = period
        refilter()
    }

    private fun fetchItems() {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { fetchHistory() } }
                .onSuccess { all ->
                    allItems = all
                    refilter()
                }
                .onFailure { e ->
                    _uiState.value = HistoryUiState.Error(e.message?.takeIf { it.isNotBlank() } ?: "Ошибка загрузки")
                }
        }
    }

    private fun fetchHistory(): List<CourierRequestSummaryDto> {
        val page = CourierMobileApi.fetchMyJobs(
            userId = userId,
            limit = 200,
        )
        val collected = page.items.toMutableList()
        // The next offset comes from what the server reports. For example, offset 0, limit 200 and
        // total 450 lead to fetches at 200 and 400, and 600 ends the loop.
        var nextOffset = page.offset + page.limit
        while (nextOffset < page.total) {
            val next = CourierMobileApi.fetchMyJobs(
                userId = userId,
                limit = 200,
                offset = nextOffset,
            )
            // The loop stops on an empty page or a non-positive limit, either of which could
            // otherwise repeat forever. It also stops when the server answers with a different
            // offset than the one requested.
            if (next.items.isEmpty() || next.limit <= 0 || next.offset != nextOffset) break
            collected.addAll(next.items)
            nextOffset += next.limit
        }
        // Items that moved between pages may appear twice. Only the first occurrence of each id is
        // kept.
        return collected.distinctBy { it.id }
    }

    private fun refilter() {
        val period = _selectedPeriod.value
        val filtered = allItems.filter { item -> isItemInPeriod(item, period) }
        // Statuses are trimmed and lowercased before comparing. Other statuses count only toward
        // totalCount.
        val completed = filtered.count { it.status.trim().lowercase() == "delivered" }
        val cancelled = filtered.count { it.status.trim().lowercase() == "canceled" }
        val totalEarnings = filtered.sumOf { rewardForPayout(it) }
        _uiState.value = HistoryUiState.Content(
            filtered = filtered,
            totalCount = filtered.size,
            deliveredCount = completed,
            canceledCount = cancelled,
            totalPayout = totalEarnings,
        )
    }

    private fun rewardForPayout(item: CourierRequestSummaryDto): Int {
        if (item.status.trim().lowercase() != "delivered") return 0
        // Only delivered jobs pay out. A null reward becomes 0, and a negative one is clamped to
        // 0.
        return item.courierRewardTokens?.coerceAtLeast(0) ?: 0
    }

    private fun resolveZone(timezoneId: String?): ZoneId {
        val tz = timezoneId?.trim().orEmpty()
        if (tz.isBlank()) return ZoneId.of("Europe/Moscow")
        // A zone id that is blank or that ZoneId.of rejects falls back to Europe/Moscow.
        return runCatching { ZoneId.of(tz) }.getOrElse { ZoneId.of("Europe/Moscow") }
    }

    private fun isItemInPeriod(item: CourierRequestSummaryDto, period: String): Boolean {
        val zone = resolveZone(item.pickupPoint?.serviceCityTimezone)
        // Items with no history moment are left out of every period, even an unrecognised one.
        val moment = courierHistoryMoment(item, zone) ?: return false
        val now = LocalDateTime.now(zone)
        return when (period) {
            PERIOD_TODAY -> moment.toLocalDate() == now.toLocalDate()
            PERIOD_WEEK -> {
                // toDays truncates toward zero. A moment 6 days 23 hours ago gives 6 and is kept.
                // One 10 hours in the future gives 0 and is also kept.
                val days = Duration.between(moment, now).toDays()
                days in 0..6
            }
            PERIOD_MONTH -> {
                // This covers the first of the current month through today, inclusive, in the
                // item's own zone.
                val monthStart = now.toLocalDate().withDayOfMonth(1)
                !moment.toLocalDate().isBefore(monthStart) && !moment.toLocalDate().isAfter(now.toLocalDate())
            }
            else -> true
        }
    }

    companion object {
        const val PERIOD_TODAY = "today"
        const val PERIOD_WEEK = "week"
        const val PERIOD_MONTH = "month"
    }

    /**
     * The factory passes userId in, because the view model's constructor needs it. The cast
     * assumes the requested class is this view model.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CourierJobHistoryViewModel(application, userId) as T
    }
}

/**
 * Returns the first parsable timestamp of the request, preferring the status-specific one
 * (delivered/canceled), then updated, created and scheduled times.
 */
fun courierHistoryMoment(item: CourierRequestSummaryDto, zone: ZoneId): LocalDateTime? {
    // The status is trimmed and lowercased, so " Delivered " still selects deliveredAt; any other
    // status puts null in the first slot, which is then skipped.
    val normalizedStatus = item.status.trim().lowercase()
    listOf(
        when (normalizedStatus) {
            "delivered" -> item.deliveredAt
            "canceled" -> item.canceledAt
            else -> null
        },
        item.updatedAt,
        item.createdAt,
        item.scheduledFor,
    ).forEach { raw ->
        val value = raw?.trim().orEmpty()
        // Blank values and the literal text null fall through to the next candidate.
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return@forEach
        // An offset timestamp is shifted into zone before the offset is dropped; the first
        // successful parse returns at once.
        runCatching { OffsetDateTime.parse(value).atZoneSameInstant(zone).toLocalDateTime() }.getOrNull()?.let { return it }
        runCatching { LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }.getOrNull()?.let { return it }
        runCatching { LocalDate.parse(value).atStartOfDay() }.getOrNull()?.let { return it }
    }
    return null
}
