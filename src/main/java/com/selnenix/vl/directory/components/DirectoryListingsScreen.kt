/*
 * Renders a category's listings screen from the view model's single UI state, which is one of
 * Loading, Error (with retry) or Content with a search field, a subcategory chip row and a paged
 * list. Every user action goes straight to a view model method (setQuery, selectSubcategory,
 * refresh, loadMore, trackCall, retry), and the screen only shows whatever state the view model
 * publishes next. ListingsContent turns the pull-to-refresh gesture and the scroll position into
 * refresh and paging calls. ListingItem opens a listing's detail or starts a phone dial.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.directory.DirectoryListingsUiState
import com.selnenix.vl.directory.DirectoryListingsViewModel
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.DirectoryListingShortDto
import com.selnenix.vl.DirectorySubcategoryDto

@Composable
fun DirectoryListingsScreen(
    vm: DirectoryListingsViewModel,
    categoryName: String,
    showCreate: Boolean = true,
    onBack: () -> Unit,
    onListing: (Int, Int) -> Unit,
    onCreateListing: () -> Unit
) {
    // collectAsState recomposes the screen on every emitted state, and every branch below reads
    // from this one snapshot.
    val uiState by vm.uiState.collectAsState()
    // Null in the Loading and Error states; it is used only to work out canCreate.
    val content = uiState as? DirectoryListingsUiState.Content
    // The create button needs both the caller's flag and a positive user id, so a null or zero id
    // hides it. With showCreate true, an id of 5 gives true, while a null id becomes 0 and gives
    // false.
    val canCreate = showCreate && (content?.currentUserId ?: 0) > 0

    DirectoryTheme {
        Scaffold(
            floatingActionButton = {
                if (canCreate) {
                    FloatingActionButton(
                        onClick = onCreateListing,
                        shape = RoundedCornerShape(16.dp),
                        containerColor = DirectoryColors.info,
                        contentColor = DirectoryColors.onInfo
                    ) {
                        Icon(Icons.Default.AddCircle, contentDescription = null, modifier = Modifier.size(20.dp))
                    }
                }
            },
            containerColor = DirectoryColors.screenBackground
        ) { innerPadding ->
            Column(modifier = Modifier.fillMaxSize()) {
                // The header appears in every state. A blank or whitespace-only category name
                // falls back to the generic title.
                DirectoryHeroHeader(
                    title = if (categoryName.isBlank()) "Объявления" else categoryName,
                    onBack = onBack
                )
                // Binding uiState to a local val lets the branches smart-cast it, which the
                // delegated property itself does not allow.
                when (val state = uiState) {
                    is DirectoryListingsUiState.Loading -> DirectoryLoadingState()
                    is DirectoryListingsUiState.Error -> DirectoryErrorState(
                        state.message,
                        vm::retry
                    )

                    is DirectoryListingsUiState.Content -> {
                        // The field is fully controlled: it shows state.query and sends each
                        // keystroke to vm.setQuery. Typed text therefore appears only once the
                        // view model publishes a Content with the new query.
                        OutlinedTextField(
                            value = state.query,
                            onValueChange = vm::setQuery,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(DirectoryColors.cardBackground)
                                .padding(start = 12.dp, end = 12.dp, top = 8.dp),
                            placeholder = { Text("Поиск по объявлениям") },
                            leadingIcon = {
                                Icon(
                                    Icons.Default.Search,
                                    contentDescription = null,
                                    tint = DirectoryColors.textSecondary
                                )
                            },
                            trailingIcon = if (state.query.isNotEmpty()) {
                                {
                                    // The clear button exists only while the query is non-empty.
                                    // It sends an empty string through the same setQuery path as
                                    // typing.
                                    IconButton(onClick = { vm.setQuery("") }) {
                                        Icon(
                                            Icons.Default.Close,
                                            contentDescription = "Очистить",
                                            tint = DirectoryColors.textSecondary
                                        )
                                    }
                                }
                            } else null,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = DirectoryColors.cardBackground,
                                unfocusedContainerColor = DirectoryColors.cardBackground,
                                focusedBorderColor = DirectoryColors.info,
                                unfocusedBorderColor = DirectoryColors.cardBorder
                            )
                        )
                        // With no subcategories, the chip row and its divider are left out
                        // entirely, so the "all" chip never appears alone.
                        if (state.subcategories.isNotEmpty()) {
                            val subcategories = state.subcategories
                            LazyRow(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(DirectoryColors.cardBackground),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // This chip is selected when no subcategory is chosen, and
                                // clicking it passes null to clear the filter. Its string key
                                // cannot clash with the integer subcategory ids.
                                item(key = "chip_all") {
                                    FilterChip(
                                        selected = state.selectedSubcategoryId == null,
                                        onClick = { vm.selectSubcategory(null) },
                                        label = { Text("Все", fontSize = 12.sp) },
                                        colors = FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = DirectoryColors.info,
                                            selectedLabelColor = DirectoryColors.onInfo
                                        )
                                    )
                                }
                                // Chips are keyed by subcategory id, and lazy list keys must be
                                // unique, so repeated ids in the list would fail here.
                                items(
                                    count = subcategories.size,
                                    key = { index -> subcategories[index].id }
                                ) { index ->
                                    ChipItem(subcategories, index, state, vm)
                                }
                            }
                            HorizontalDivider(
                                thickness = 1.dp,
                                color = DirectoryColors.cardBorder
                            )
                        }
                        // The bottom padding is the scaffold inset plus 80dp when the button
                        // shows, which keeps the last cards clear of the button. For example, a
                        // 24dp inset with canCreate gives 104dp, and the list adds 8dp more.
                        // onOpen is wired to vm.trackCall, which the call icon in each row uses.
                        ListingsContent(
                            content = state,
                            bottomPadding = innerPadding.calculateBottomPadding() + if (canCreate) 80.dp else 0.dp,
                            onRefresh = vm::refresh,
                            onListing = onListing,
                            onLoadMore = vm::loadMore,
                            onOpen = vm::trackCall,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}

/**
 * Bridges the pull-to-refresh state and the list's scroll position to onRefresh and onLoadMore,
 * and chooses between the empty message and the listing list.
 */
@Composable
private fun ListingsContent(
    content: DirectoryListingsUiState.Content,
    bottomPadding: Dp,
    onRefresh: () -> Unit,
    onListing: (Int, Int) -> Unit,
    onLoadMore: () -> Unit,
    onOpen: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once here and passed to every row, so the rows can start the dial intent.
    val context = LocalContext.current
    val pullState = rememberPullToRefreshState()

    // Запуск обновления списка при pull-to-refresh
    if (pullState.isRefreshing) {
        // The effect enters composition when the pull gesture starts a refresh and runs onRefresh
        // once. When isRefreshing drops, the effect leaves composition, so the next pull creates a
        // new effect and refreshes again.
        LaunchedEffect(Unit) { onRefresh() }
    }
    // Keyed on the view model's refresh flag, so the indicator is dismissed whenever Content
    // reports that no refresh is running. This also happens on the first composition.
    LaunchedEffect(content.isRefreshing) {
        if (!content.isRefreshing) {
            pullState.endRefresh()
        }
    }

    // Only the non-empty list uses this state. While the empty message shows, no items are visible
    // through it, so reachEnd stays false.
    val listState = rememberLazyListState()
    // content is a plain parameter, not snapshot state, so remember(content) rebuilds the derived
    // state for each new Content. Inside it, layoutInfo reads make the value update as the user
    // scrolls.
    val reachEnd by remember(content) {
        derivedStateOf {
            // Before the first layout there are no visible items, so paging cannot start.
            val lastItem = listState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
            // Loading starts within three items of the end. With 20 items, this means once index
            // 17 or later is visible. The index counts footer rows too. Loading is blocked while a
            // page is loading or after a failure, so a failed page is retried only from the button
            // below.
            lastItem.index >= content.items.size - 3 &&
                content.hasMore &&
                !content.isLoadingMore &&
                !content.loadMoreFailed
        }
    }
    // onLoadMore runs only when reachEnd turns true, not while it stays true. After a page loads,
    // a new Content rebuilds reachEnd, and it can turn true again if the end is still in view.
    LaunchedEffect(reachEnd) {
        if (reachEnd) {
            onLoadMore()
        }
    }

    Box(modifier = modifier.nestedScroll(pullState.nestedScrollConnection)) {
        // The empty message is held back during a refresh, so an empty list that is reloading
        // shows the pull indicator instead of "nothing found".
        if (content.items.isEmpty() && !content.isRefreshing) {
            // The message sits in a scrollable container so drag gestures still reach the
            // nestedScroll connection and pull-to-refresh works on an empty result.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item(key = "empty") {
                    // A whitespace-only query counts as no query and gets the category message.
                    // Otherwise the trimmed query is quoted.
                    DirectoryEmptyState(
                        message = if (content.query.isNotBlank()) {
                            "По запросу «${content.query.trim()}» ничего не найдено"
                        } else {
                            "В этой категории пока нет объявлений"
                        },
                        modifier = Modifier.height(320.dp)
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = 12.dp,
                    end = 12.dp,
                    top = 10.dp,
                    bottom = bottomPadding + 8.dp
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rows are keyed by listing id, so ids must stay unique across all loaded pages.
                items(
                    count = content.items.size,
                    key = { index -> content.items[index].id }
                ) { index ->
                    ListingItem(content.items, index, onListing, content, onOpen, context)
                }
                // The retry row shows after a failed page and hides while a retry is in flight, so
                // the spinner below replaces it.
                if (content.loadMoreFailed && !content.isLoadingMore) {
                    item(key = "load_more_failed") {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Не удалось загрузить",
                                color = DirectoryColors.textSecondary,
                                fontSize = 13.sp
                            )
                            // Calls onLoadMore directly, bypassing the reachEnd guard that a
                            // failure blocks.
                            TextButton(onClick = onLoadMore) {
                                Text("Повторить")
                            }
                        }
                    }
                }
                // A footer spinner shows while the next page loads.
                if (content.isLoadingMore) {
                    item(key = "loading_more") {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 12.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                                color = DirectoryColors.info
                            )
                        }
                    }
                }
                // Adds a fixed 8dp gap after the last item, separate from the content padding.
                item(key = "nav_bottom") {
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
        // Индикатор pull-to-refresh поверх списка, сверху
        PullToRefreshContainer(
            state = pullState,
            modifier = Modifier.align(Alignment.TopCenter),
            containerColor = Color.Transparent,
            contentColor = DirectoryColors.info
        )
    }
}

/**
 * Marks this chip selected when its id matches the chosen subcategory, and picks that id on click.
 * Clicking a selected chip picks it again rather than clearing it.
 */
@Composable
private fun ChipItem(
    subcategories: List<DirectorySubcategoryDto>,
    index: Int,
    state: DirectoryListingsUiState.Content,
    vm: DirectoryListingsViewModel,
) {
    val sub = subcategories[index]
    FilterChip(
        selected = state.selectedSubcategoryId == sub.id,
        onClick = { vm.selectSubcategory(sub.id) },
        label = { Text(sub.name, fontSize = 12.sp) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = DirectoryColors.info,
            selectedLabelColor = DirectoryColors.onInfo
        )
    )
}

/** Listing row: opens the detail; the call icon dials the phone and reports the click. */
@Composable
private fun ListingItem(
    items: List<DirectoryListingShortDto>,
    index: Int,
    onListing: (Int, Int) -> Unit,
    content: DirectoryListingsUiState.Content,
    onOpen: (Int) -> Unit,
    context: Context,
) {
    // The card click passes the listing id and the current user id, with 0 when the id is null, to
    // the caller's navigation.
    val item = items[index]
    // The card's own 12dp horizontal padding adds to the list's 12dp content padding, so cards sit
    // 24dp from each screen edge.
    Card(
        onClick = { onListing(item.id, content.currentUserId ?: 0) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = DirectoryColors.cardBackground),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The logo is preferred over the photo. When the resolved URL is null, both the image
            // and its spacer are skipped, and the text column takes the full width.
            val image = DirectoryApi.resolveMediaUrl(item.logoUrl ?: item.photoUrl)
            if (image != null) {
                AsyncImage(model = image, contentDescription = null, modifier = Modifier.size(48.dp))
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(item.title, color = DirectoryColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The promoted badge is drawn only for listings flagged as promoted.
                if (item.isPromoted) {
                    Box(Modifier.background(DirectoryColors.promotedBg, RoundedCornerShape(6.dp))) { DirectoryComponentsComposables.promotedText() }
                }
                // The description and address each show only when they are non-null and non-blank.
                item.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = DirectoryColors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                item.address?.takeIf { it.isNotBlank() }?.let { Text(it, color = DirectoryColors.textHint, fontSize = 12.sp) }
            }
            // A blank phone counts as no phone, so the call button is left out.
            val phone = item.phone?.takeIf { it.isNotBlank() }
            if (phone != null) {
                // onOpen reports the click before the dial attempt, so the click is counted even
                // if no app can handle the intent. runCatching swallows that failure. ACTION_DIAL
                // opens the dialer with the number filled in rather than placing the call, and the
                // phone text goes into the tel: URI unchanged.
                IconButton(onClick = {
                    onOpen(item.id)
                    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
                }, content = DirectoryComponentsComposables.callIcon)
            }
        }
    }
}
