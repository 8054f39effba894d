/*
 * Shows the directory's service categories as a two-column card list, driven by the view model's
 * UI state flow. The top-level screen collects that state and switches between loading, error and
 * content views under a fixed hero header. The content view chunks categories into pairs, replays
 * a staggered enter animation whenever the item list changes, and links a pull-to-refresh
 * indicator to the view model's refresh call and its isRefreshing flag.
 */
package com.selnenix.vl.directory.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.IconButton
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

import com.selnenix.vl.DirectoryCategoryDto
import com.selnenix.vl.directory.DirectoryCategoriesUiState
import com.selnenix.vl.directory.DirectoryCategoriesViewModel

import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.DirectoryApi

/**
 * Recomposes on each new uiState value; taps on a card are passed straight to onCategory, while
 * retry and refresh go back to the view model.
 */
@Composable
fun DirectoryCategoriesScreen(
    vm: DirectoryCategoriesViewModel,
    onBack: () -> Unit,
    onCategory: (DirectoryCategoryDto) -> Unit,
    onNavClick: () -> Unit = {},
) {
    val uiState by vm.uiState.collectAsState()

    DirectoryTheme {
        Column(modifier = Modifier.fillMaxSize().background(DirectoryColors.screenBackground)) {
            DirectoryHeroHeader(
                title = "Справочник услуг",
                onBack = onBack,
                leadingContent = { IconButton(onClick = onNavClick) { DirectoryCategoriesScreenComposables.myCardsIcon() } },
            )
            // Binding uiState to a local val lets each branch smart-cast it; only the Content
            // branch is given a weight, so it fills the space left under the header.
            when (val state = uiState) {
                is DirectoryCategoriesUiState.Loading -> DirectoryLoadingState()
                is DirectoryCategoriesUiState.Error -> DirectoryErrorState(state.message, vm::retry)
                is DirectoryCategoriesUiState.Content -> CategoriesGrid(
                    content = state,
                    onRefresh = vm::refresh,
                    onCategory = onCategory,
                    modifier = Modifier.weight(1f).fillMaxWidth()
                )
            }
        }
    }
}

/**
 * The pull indicator starts refreshing locally, and only the view model's isRefreshing flag, seen
 * through content, ends it again.
 */
@Composable
private fun CategoriesGrid(
    content: DirectoryCategoriesUiState.Content,
    onRefresh: () -> Unit,
    onCategory: (DirectoryCategoryDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    val refreshState = rememberPullToRefreshState()
    // This effect enters composition when a pull starts and calls onRefresh once; it leaves after
    // endRefresh, so the next pull enters it again and fires another refresh.
    if (refreshState.isRefreshing) LaunchedEffect(Unit) { onRefresh() }
    // Keyed on the flag, so it runs on first composition and whenever the flag changes, stopping
    // the spinner each time the flag is false.
    LaunchedEffect(content.isRefreshing) { if (!content.isRefreshing) refreshState.endRefresh() }

    var visible by remember { mutableStateOf(false) }
    // Each new items list hides the cards, waits 30 ms, then shows them again; the pause lets a
    // hidden frame be applied so every AnimatedVisibility replays its enter transition.
    LaunchedEffect(content.items) { visible = false; delay(30); visible = true }

    Box(modifier = modifier.nestedScroll(refreshState.nestedScrollConnection)) {
        // The empty message sits inside a LazyColumn so a scrollable child still feeds drags into
        // nestedScrollConnection and pull-to-refresh keeps working with no categories.
        if (content.items.isEmpty()) {
            LazyColumn(modifier = Modifier.fillMaxSize()) { item { DirectoryEmptyState("Категорий пока нет") } }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Items are paired into rows, and each row is keyed by its joined ids, e.g. ids 7
                // and 9 give "7_9" and a lone last id 11 gives "11"; reordering items therefore
                // yields new keys that animateItemPlacement tracks.
                itemsIndexed(
                    items = content.items.chunked(2),
                    key = { _, row -> row.joinToString("_") { it.id.toString() } }
                ) { rowIdx, row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).animateItemPlacement(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // rowIdx * 2 + colIdx is the item's flat index, so the delay grows 30 ms
                        // per card, e.g. row 2, column 1 is index 5 and starts after 150 ms. Each
                        // card runs for 200 ms, sliding up from a quarter of its height.
                        // IntrinsicSize.Min with fillMaxHeight makes both cards in a row as tall
                        // as the taller one.
                        row.forEachIndexed { colIdx, item ->
                            AnimatedVisibility(
                                visible = visible,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                enter = fadeIn(tween(200, (rowIdx * 2 + colIdx) * 30)) +
                                    slideInVertically(tween(200, (rowIdx * 2 + colIdx) * 30)) { it / 4 }
                            ) {
                                CategoryCard(item, { onCategory(item) }, modifier = Modifier.fillMaxHeight())
                            }
                        }
                        // Заполняем пустую ячейку если нечётное число
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                // This trailing spacer row is added only in the non-empty branch.
                item(key = "nav_bottom") { bottomNavItem() }
            }
        }
        // Drawn last inside the Box, so the indicator overlays the top of the list rather than
        // pushing it down.
        PullToRefreshContainer(
            state = refreshState, modifier = Modifier.align(Alignment.TopCenter),
            containerColor = Color.Transparent, contentColor = DirectoryColors.info
        )
    }
}

@Composable
private fun CategoryCard(item: DirectoryCategoryDto, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = DirectoryColors.cardBackground),
    ) {
        Column(Modifier.padding(12.dp)) {
            // The icon URL is passed through DirectoryApi.resolveMediaUrl before loading;
            // contentDescription is null because the name text below labels the card.
            AsyncImage(
                model = DirectoryApi.resolveMediaUrl(item.iconUrl),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text(item.name, color = DirectoryColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Hands its LazyItemScope receiver to navigationBarSpacer so the spacer is built inside the list
 * item.
 */
@Composable
private fun LazyItemScope.bottomNavItem() = DirectoryCategoriesScreenComposables.navigationBarSpacer(this)
