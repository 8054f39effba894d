/*
 * Drives a category's listing feed. At construction it loads subcategories and the first page in
 * parallel, then fetches again if the refreshed profile gives a different user id. Every load goes
 * through fetchListingsPage, which may show cached items first and then requests a page. It drops
 * any response whose query or subcategory no longer matches the state; otherwise it writes the
 * cache and a new Content. Public actions write their intent into Content before fetching, because
 * fetchListingsPage reads query, offset and userId back from the state. Reload, refresh, setQuery,
 * selectSubcategory and loadMore do nothing while the state is Loading or Error.
 */
package com.selnenix.vl.directory

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.DirectoryCache
import com.selnenix.vl.DirectorySubcategoryDto
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

private const val PAGE_LIMIT = 20

/**
 * Sent as the limit of each listings request. nextOffset advances by the number of items actually
 * returned, not by this value.
 */
private const val DIRECTORY_PAGE_SIZE = 20

/**
 * ViewModel ленты объявлений одной категории справочника.
 *
 * Состояние-машина: `loading → content → loadingMore / refreshing / error`.
 *
 * Пагинация через [loadMore], pull-to-refresh через [refresh],
 * дебаунс 400мс для поиска по категории ([setQuery]).
 *
 * Кеш: при сбросе ленты [fetchListingsPage] сначала применяет ленту из
 * [DirectoryCache], затем подтягивает свежую и заменяет стейт.
 * При непустом query кеш не читается и не пишется.
 *
 * Смена состояния для `loadMore` использует `copy()` от существующего `Content`
 * вместо замены всего объекта.
 */
class DirectoryListingsViewModel(
    application: Application,
    val categoryId: Int
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<DirectoryListingsUiState>(DirectoryListingsUiState.Loading)
    val uiState: StateFlow<DirectoryListingsUiState> = _uiState

    /**
     * Only loadListings cancels and replaces this job. Fetches from refresh, loadMore, setQuery
     * and init are not tracked here.
     */
    private var listingsJob: Job? = null
    /**
     * Kept so that a newer query cancels the pending debounced search.
     */
    private var searchJob: Job? = null
    /**
     * Guard against duplicate loadMore calls that survives replacement of the state object. It is
     * set in loadMore and cleared by fetchListingsPage on success, on failure, or when a non-reset
     * result is stale.
     */
    private var isLoadingMore = false

    private val authRepository = AuthRepositoryImpl(application.applicationContext)

    init {
        resolveUserAndLoad()
    }

    /**
     * Загружает подкатегории и первую страницу для закешированного пользователя,
     * затем перезагружает ленту, если после обновления профиля userId изменился.
     */
    private fun resolveUserAndLoad() {
        viewModelScope.launch(Dispatchers.IO) {
            // Null unless the cached auth state is Authorized, so the first load may run without a
            // user id.
            val seedUserId = (authRepository.cachedAuthState as? AuthState.Authorized)?.profile?.id?.toInt()
            // coroutineScope waits for both parallel requests before subcategories are merged in.
            coroutineScope {
                val subJob = async { loadSubcategoriesSafe() }
                val listJob = async { fetchListingsPage(reset = true, subcategoryId = null, userId = seedUserId) }
                val loadedSubs = subJob.await()
                listJob.await()
                // Subcategories are applied after the page because fetchListingsPage builds
                // Content from whatever subcategories the state held then, which may be none yet.
                // They are dropped if the state is not Content, and an empty result leaves
                // existing ones unchanged.
                val current = currentContent()
                if (current != null && loadedSubs.isNotEmpty()) {
                    _uiState.value = current.copy(subcategories = loadedSubs)
                }
            }
            val actualUserId = (authRepository.refreshProfileWithRetry() as? AuthState.Authorized)?.profile?.id?.toInt()
            // Cache keys and server results depend on userId, so a change reloads the feed. For
            // example, a cached null followed by a refreshed 42 triggers a reset fetch with 42.
            if (actualUserId != seedUserId) {
                val current = currentContent()
                if (current != null) {
                    _uiState.value = current.copy(currentUserId = actualUserId)
                    fetchListingsPage(reset = true, subcategoryId = current.selectedSubcategoryId, userId = actualUserId)
                }
            }
        }
    }

    /** Дебаунс полнотекстового поиска в рамках одной категории. */
    fun setQuery(query: String) {
        val current = currentContent() ?: return
        if (current.query == query) return
        // The query is stored at once, because fetchListingsPage reads it from the state and the
        // stale check compares against it.
        _uiState.value = current.copy(query = query)
        searchJob?.cancel()
        // Cancelling the previous job means only the last change within 400 ms reaches the
        // network.
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            delay(400)
            fetchListingsPage(reset = true, subcategoryId = current.selectedSubcategoryId)
        }
    }

    /** Fire-and-forget аналитика клика по звонку. */
    fun trackCall(listingId: Int) {
        // Non-positive ids are sent as null.
        val userId = currentContent()?.currentUserId?.takeIf { it > 0 }
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are swallowed; the result is not used.
            runCatching { DirectoryApi.trackListingCallClick(id = listingId, userId = userId) }
        }
    }

    fun reload() {
        val current = currentContent() ?: return
        loadListings(reset = true, subcategoryId = current.selectedSubcategoryId)
    }

    /**
     * Cancelling the earlier job stops an older response from overwriting the state.
     * fetchListingsPage rethrows the cancellation rather than turning it into an error.
     */
    private fun loadListings(reset: Boolean, subcategoryId: Int?) {
        listingsJob?.cancel()
        listingsJob = viewModelScope.launch(Dispatchers.IO) {
            fetchListingsPage(reset = reset, subcategoryId = subcategoryId)
        }
    }

    /** Pull-to-refresh. Обновляет первую страницу, сохраняя текущую подкатегорию. */
    fun refresh() {
        val current = currentContent() ?: return
        // Repeated pulls are ignored until fetchListingsPage clears isRefreshing.
        if (current.isRefreshing) return
        _uiState.value = current.copy(isRefreshing = true)
        viewModelScope.launch(Dispatchers.IO) {
            fetchListingsPage(reset = true, subcategoryId = current.selectedSubcategoryId)
        }
    }

    /** Сбрасывает состояние в Loading и заново резолвит userId перед загрузкой. */
    fun retry() {
        // The reset to Loading makes a failure take the cache-or-error branch again.
        // resolveUserAndLoad also re-reads the cached user.
        _uiState.value = DirectoryListingsUiState.Loading
        resolveUserAndLoad()
    }

    fun selectSubcategory(subcategoryId: Int?) {
        val current = currentContent() ?: return
        if (current.selectedSubcategoryId == subcategoryId) return
        // The selection is written before the fetch so that in-flight responses for the previous
        // subcategory are treated as stale.
        _uiState.value = current.copy(selectedSubcategoryId = subcategoryId)
        loadListings(reset = true, subcategoryId = subcategoryId)
    }

    fun loadMore() {
        val current = currentContent() ?: return
        if (!current.hasMore || isLoadingMore) return
        isLoadingMore = true
        // loadMoreFailed is cleared here; after that only a failure can set it again.
        _uiState.value = current.copy(isLoadingMore = true, loadMoreFailed = false)
        viewModelScope.launch(Dispatchers.IO) {
            fetchListingsPage(reset = false, subcategoryId = current.selectedSubcategoryId)
        }
    }

    private suspend fun loadSubcategoriesSafe(): List<DirectorySubcategoryDto> {
        // Ошибка здесь не критична — экран просто останется без подкатегорий.
        return runCatching {
            // A single request at offset 0 with limit 100; no further subcategory pages are
            // requested.
            DirectoryApi.fetchSubcategories(categoryId = categoryId, limit = 100, offset = 0)
        }.getOrElse { emptyList() }
    }

    private suspend fun fetchListingsPage(
        reset: Boolean,
        subcategoryId: Int?,
        userId: Int? = currentContent()?.currentUserId
    ) {
        val current = currentContent()
        // A reset starts at 0; otherwise paging continues from nextOffset, e.g. 40 after two full
        // pages.
        val offset = if (reset) 0 else (current?.nextOffset ?: 0)
        // The query comes from the state, not a parameter; a whitespace-only query counts as
        // empty.
        val query = currentContent()?.query.orEmpty().trim()

        if (reset && query.isEmpty()) {
            val cached = DirectoryCache.readListings(
                context = getApplication(),
                categoryId = categoryId,
                subcategoryId = subcategoryId,
                userId = userId
            )
            // Cached items are shown immediately with total equal to their count, so hasMore stays
            // false. isRefreshing stays true until the network result replaces them.
            if (cached.isNotEmpty()) {
                _uiState.value = DirectoryListingsUiState.Content(
                    items = cached,
                    subcategories = currentContent()?.subcategories ?: emptyList(),
                    selectedSubcategoryId = subcategoryId,
                    total = cached.size,
                    nextOffset = cached.size,
                    isRefreshing = true,
                    currentUserId = userId,
                    query = query
                )
            }
        }

        // runCatching also captures CancellationException, which is why the failure branch
        // rethrows it.
        runCatching {
            DirectoryApi.fetchListings(
                categoryId = categoryId,
                subcategoryId = subcategoryId,
                limit = DIRECTORY_PAGE_SIZE,
                offset = offset,
                userId = userId,
                query = query
            )
        }.onSuccess { page ->
            val latest = currentContent()
            // A response is stale if the query or subcategory in the state changed while it was in
            // flight. When there is no Content, nothing counts as stale.
            val queryChanged = latest?.query.orEmpty().trim() != query
            val stale =
                latest != null && (queryChanged || latest.selectedSubcategoryId != subcategoryId)
            if (stale) {
                if (!reset) isLoadingMore = false
                return
            }

            // Only unfiltered pages are cached, stored at the offset they were requested from.
            if (query.isEmpty()) {
                DirectoryCache.upsertListingsPage(
                    context = getApplication(),
                    categoryId = categoryId,
                    subcategoryId = subcategoryId,
                    userId = userId,
                    offset = offset,
                    items = page.items
                )
            }

            val fresh = currentContent()
            // A reset discards existing items instead of merging with them.
            val baseItems = if (reset) emptyList() else (fresh?.items ?: emptyList())
            // associateBy keeps each id's first position but its last value. For example, [A1, B1]
            // plus [B2, C] gives [A1, B2, C].
            val mergedDeduped = (baseItems + page.items)
                .associateBy { it.id }
                .values.toList()
            _uiState.value = DirectoryListingsUiState.Content(
                items = mergedDeduped,
                subcategories = fresh?.subcategories ?: emptyList(),
                selectedSubcategoryId = subcategoryId,
                total = page.total,
                nextOffset = page.offset + page.items.size,
                isLoadingMore = false,
                isRefreshing = false,
                currentUserId = userId,
                query = fresh?.query ?: query
            )
            isLoadingMore = false
        }.onFailure { error ->
            if (error is CancellationException) throw error
            isLoadingMore = false
            val previous = _uiState.value
            if (previous is DirectoryListingsUiState.Content) {
                _uiState.value = previous.copy(
                    isLoadingMore = false,
                    loadMoreFailed = previous.loadMoreFailed || !reset,
                    isRefreshing = false
                )
            } else {
                // Контента ещё нет: пробуем рисовать экран из persistent cache,
                // если в нём что-то есть, вместо ошибки.
                val cached = DirectoryCache.readListings(
                    context = getApplication(),
                    categoryId = categoryId,
                    subcategoryId = null,
                    userId = userId
                )
                if (cached.isNotEmpty()) {
                    _uiState.value = DirectoryListingsUiState.Content(
                        items = cached,
                        subcategories = emptyList(),
                        selectedSubcategoryId = null,
                        total = cached.size,
                        nextOffset = cached.size,
                        currentUserId = userId
                    )
                } else {
                    // Uses the default text when no message can be taken from the error.
                    val message = DirectoryApi.extractErrorMessage(
                        error, "Не удалось загрузить объявления"
                    )
                    _uiState.value = DirectoryListingsUiState.Error(message)
                }
            }
        }
    }

    /**
     * Null for Loading and Error, which is what makes the public actions no-ops in those states.
     */
    private fun currentContent(): DirectoryListingsUiState.Content? =
        _uiState.value as? DirectoryListingsUiState.Content

    /**
     * Supplies categoryId, which a default factory cannot pass. It returns this ViewModel for any
     * requested class without checking it.
     */
    class Factory(
        private val application: Application,
        private val categoryId: Int
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DirectoryListingsViewModel(application, categoryId) as T
    }
}
