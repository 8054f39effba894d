/*
 * The city news list of NewsFeedActivity: the shared header, then a progress wheel, an error with a
 * retry button, an empty note or the NewsCard list. Pulling the list down asks for newer items;
 * coming near its end asks for the next page (the view model ignores it after the last one).
 */
package com.selnenix.vl.news.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.selnenix.vl.NewsItemDto
import com.selnenix.vl.R
import com.selnenix.vl.news.NewsFeedUiState
import com.selnenix.vl.ui.KupolTopBar

@Composable
fun NewsFeedScreen(
    state: NewsFeedUiState,
    onNewsClick: (NewsItemDto) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onLoadNewer: () -> Unit,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        KupolTopBar(title = "Новости города", onBack = onNavigateBack)
        val error = state.error
        when {
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            error != null -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 16.dp))
                Button(onClick = onRetry) { Text("Повторить") }
            }
            state.isEmpty -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Новостей пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> NewsList(state, onNewsClick, onLoadMore, onLoadNewer)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewsList(
    state: NewsFeedUiState,
    onNewsClick: (NewsItemDto) -> Unit,
    onLoadMore: () -> Unit,
    onLoadNewer: () -> Unit,
) {
    val listState = rememberLazyListState()
    val pullState = rememberPullToRefreshState()
    if (pullState.isRefreshing) {
        LaunchedEffect(Unit) {
            onLoadNewer()
            pullState.endRefresh()
        }
    }
    LaunchedEffect(state.isLoading) {
        if (!state.isLoading) pullState.endRefresh()
    }
    // Three cards before the end the next page is asked for; keyed on the size, so each new page
    // that still ends in view asks again.
    val nearEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    LaunchedEffect(nearEnd, state.items.size) {
        if (nearEnd) onLoadMore()
    }

    Box(Modifier.fillMaxSize().nestedScroll(pullState.nestedScrollConnection)) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(state.items) { item ->
                NewsCard(item = item, placeholderRes = R.drawable.img_news_1, onClick = { onNewsClick(item) })
            }
            if (state.isLoadingMore) {
                item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
            }
        }
        PullToRefreshContainer(state = pullState, modifier = Modifier.align(Alignment.TopCenter))
    }
}
