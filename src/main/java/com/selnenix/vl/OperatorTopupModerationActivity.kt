package com.selnenix.vl

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.profile.components.ProfileTheme

/**
 * Экран модерации заявок операторов на пополнение: список с фильтром,
 * просмотр заявки, подтверждение и отклонение.
 */
class OperatorTopupModerationActivity : AppCompatActivity() {

    companion object {
        /** ID заявки на пополнение, которую нужно сразу открыть. */
        const val EXTRA_REQUEST_ID = "operator_topup_request_id"
    }

    private val repo by lazy { AuthRepositoryImpl(applicationContext) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var state by mutableStateOf(OperatorTopupModerationUiState())
    /**
     * Stays true only until the first onResume.
     */
    private var firstResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ProfileTheme {
                OperatorTopupModerationContent(
                    state = state,
                    onBack = { finish() },
                    onFilterChange = { setFilter(it) },
                    onRefresh = { load(state.filter) },
                    onSelect = { item -> state = state.copy(selected = item) },
                    onDismissDetails = { state = state.copy(selected = null) },
                    onConfirm = { item -> confirmRequest(item) },
                    onReject = { item, reason -> rejectRequest(item, reason) },
                    onDismissMessage = { state = state.copy(message = null) }
                )
            }
        }
        load(OperatorTopupModerationFilter.PENDING)
        // Если в интенте передан ID заявки, загружаем её и открываем детали.
        val requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0)
        // A missing extra reads as 0, and only positive IDs open a request.
        if (requestId > 0) {
            // Network calls run off the main thread. State is only written back through
            // mainHandler on the main thread.
            kotlin.concurrent.thread {
                // Any exception is treated like a missing item and shows the unavailable message.
                val detail = try { repo.fetchAdminOperatorTopup(requestId) } catch (_: Throwable) { null }
                mainHandler.post {
                    val item = detail?.item
                    state = if (item != null) {
                        state.copy(selected = item)
                    } else {
                        state.copy(message = "Заявка №$requestId недоступна: она уже обработана или нет доступа")
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Первый onResume пропускаем: список уже загружается в onCreate.
        if (firstResume) {
            firstResume = false
            return
        }
        load(state.filter)
    }

    private fun setFilter(filter: OperatorTopupModerationFilter) {
        state = state.copy(filter = filter)
        load(filter)
    }

    private fun load(filter: OperatorTopupModerationFilter) {
        // Each load is a separate thread with no cancellation. The state copy happens inside the
        // main-thread post, so fields changed meanwhile, such as selected or message, are kept.
        state = state.copy(loading = true, errorMessage = null)
        kotlin.concurrent.thread {
            val page = try {
                // Only the first page is requested: at most 100 items from offset 0.
                repo.fetchAdminOperatorTopups(filter.serverStatus, 100, 0)
            } catch (_: Throwable) {
                null
            }
            mainHandler.post {
                state = state.copy(
                    loading = false,
                    items = page?.items ?: emptyList(),
                    pendingCount = page?.pendingCount ?: state.pendingCount,
                    errorMessage = if (page == null) {
                        "Не удалось загрузить заявки (нет сети или сбой запроса)"
                    } else {
                        // On success the page's own errorMessage replaces the error, and a null
                        // value clears it.
                        page.errorMessage
                    }
                )
            }
        }
    }

    private fun confirmRequest(item: AuthRepository.AdminOperatorTopup) {
        // The busy flag blocks a second confirm or reject until the current one finishes, so a
        // double tap sends one request.
        if (state.busy) return
        // Clearing selected closes the details before the result arrives.
        state = state.copy(busy = true, selected = null)
        kotlin.concurrent.thread {
            val result = try {
                repo.confirmAdminOperatorTopup(item.id, null)
            } catch (_: Throwable) {
                null
            }
            mainHandler.post {
                val message = if (result?.success == true) {
                    "Заявка №${item.id} подтверждена — кристаллы начислены"
                } else {
                    result?.errorMessage ?: "Не удалось подтвердить заявку"
                }
                state = state.copy(busy = false, message = message)
                // Reloads after success and after failure alike, so the list matches the server
                // either way.
                load(state.filter)
            }
        }
    }

    private fun rejectRequest(item: AuthRepository.AdminOperatorTopup, reason: String) {
        if (state.busy) return
        state = state.copy(busy = true, selected = null)
        kotlin.concurrent.thread {
            val result = try {
                repo.rejectAdminOperatorTopup(item.id, reason)
            } catch (_: Throwable) {
                null
            }
            mainHandler.post {
                val message = if (result?.success == true) {
                    "Заявка №${item.id} отклонена"
                } else {
                    result?.errorMessage ?: "Не удалось отклонить заявку"
                }
                state = state.copy(busy = false, message = message)
                load(state.filter)
            }
        }
    }
}
