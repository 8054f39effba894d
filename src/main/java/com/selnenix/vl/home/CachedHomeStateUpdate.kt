/*
 * Writes cached modules, news and banner into the view model's UI state in a single step, leaving
 * all other state fields unchanged.
 */
package com.selnenix.vl.home

import com.selnenix.vl.NewsItemDto
import kotlinx.coroutines.flow.update

internal class CachedHomeStateUpdate(
    private val model: HomeViewModel,
    private val modules: List<HomeModuleDto>,
    private val news: List<NewsItemDto>,
    private val banner: HomeBannerDto?,
) {
    fun update() {
        // The update call reruns the copy if another writer changes the state at the same time, so
        // no concurrent change is lost.
        model._uiState.update {
            it.copy(
                homeModules = modules,
                newsItems = news,
                banner = banner,
            )
        }
    }
}
