/*
 * The community feed screen of CommunityComposeActivity: the top bar (refresh, my posts), the
 * new-post prompt and button, the channel invite card, the posts (CommunityPostCard) with paging at
 * the end of the list, the loading, error and sign-in states, and the full-screen video layer.
 */
package com.selnenix.vl

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun CommunityFeedScreen(
    state: CommunityComposeUiState,
    userId: Int,
    playback: CommunityPlayback,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onToggleLike: (Int) -> Unit,
    onOpenComments: (CommunityComposePost) -> Unit,
    onOpenPhotos: (List<String>, Int) -> Unit,
    onNewPost: () -> Unit,
    onMyPosts: () -> Unit,
    onOpenInvite: (CommunityChannelInviteDto) -> Unit,
    onDismissInvite: () -> Unit,
    onPendingPostShown: () -> Unit,
) {
    val singletons = `ComposableSingletons$CommunityComposeActivityKt`
    val listState = rememberLazyListState()
    val headerCount = (if (state.channelInvite != null) 2 else 1) + (if (state.showingCachedPosts) 1 else 0)
    val pendingIndex = state.posts.indexOfFirst { it.id == state.pendingOpenPostId }
    // The pushed post is shown once it is in the list, then the request is consumed.
    LaunchedEffect(state.pendingOpenPostId, pendingIndex) {
        if (state.pendingOpenPostId != 0 && pendingIndex >= 0) {
            listState.scrollToItem(pendingIndex + headerCount)
            onPendingPostShown()
        }
    }
    BindCommunityPlayback(playback)
    val maxVideoHeight = (LocalConfiguration.current.screenHeightDp * 0.6f).dp

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = CommunityColors.screenBg,
            topBar = {
                TopAppBar(
                    title = { Text("Сообщество", fontWeight = FontWeight.SemiBold) },
                    actions = {
                        IconButton(onClick = onRefresh, content = singletons.`lambda$1881841497`)
                        IconButton(onClick = onMyPosts, content = singletons.`lambda$-679824368`)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = CommunityColors.brand,
                        titleContentColor = Color.White,
                    ),
                )
            },
            floatingActionButton = {
                ExtendedFloatingActionButton(onClick = onNewPost) {
                    Icon(Icons.Filled.Add, null, Modifier.padding(end = 8.dp))
                    singletons.`lambda$1862524683`()
                }
            },
        ) { padding ->
            when {
                state.needsLogin -> FeedMessage(padding, "Войдите в приложение, чтобы читать ленту города")
                state.posts.isEmpty() && state.isLoading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                    CircularProgressIndicator()
                }
                state.posts.isEmpty() && state.errorMessage != null -> FeedMessage(padding, state.errorMessage) {
                    Button(onClick = onRefresh, content = singletons.`lambda$1613024085`)
                }
                else -> LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(top = padding.calculateTopPadding() + 10.dp, bottom = padding.calculateBottomPadding() + 88.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item(key = "new_post") {
                        Box(
                            Modifier.padding(horizontal = 12.dp).fillMaxWidth()
                                .background(CommunityColors.cardBg, RoundedCornerShape(16.dp))
                                .clickable(onClickLabel = "Новый пост", onClick = onNewPost),
                        ) { singletons.`lambda$-577745120`() }
                    }
                    state.channelInvite?.let { invite ->
                        item(key = "invite") { ChannelInviteCard(invite, { onOpenInvite(invite) }, onDismissInvite) }
                    }
                    if (state.showingCachedPosts) item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) }
                    if (state.posts.isEmpty()) item { FeedMessage(PaddingValues(24.dp), "Постов пока нет. Расскажите первым, что происходит рядом.") }
                    communityPostListItems(
                        posts = state.posts,
                        userId = userId,
                        state = state,
                        onToggleLike = onToggleLike,
                        onComments = onOpenComments,
                        onOpenPhotos = onOpenPhotos,
                        playback = playback,
                        maxVideoHeight = maxVideoHeight,
                        onLoadMore = onLoadMore,
                    )
                    if (state.isLoadingMore) item { Box(Modifier.fillMaxWidth(), Alignment.Center) { CircularProgressIndicator(Modifier.padding(8.dp)) } }
                    state.errorMessage?.let { message ->
                        item {
                            FeedMessage(PaddingValues(12.dp), message) {
                                if (!state.endReached) TextButton(onClick = onLoadMore, content = singletons.`lambda$1613024085`)
                            }
                        }
                    }
                }
            }
        }
        CommunityVideoFullscreen(playback)
    }
}

@Composable
private fun FeedMessage(padding: PaddingValues, text: String, action: @Composable () -> Unit = {}) {
    Column(
        Modifier.fillMaxWidth().padding(padding).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text, color = CommunityColors.textSecondary, textAlign = TextAlign.Center)
        action()
    }
}

@Composable
private fun ChannelInviteCard(invite: CommunityChannelInviteDto, onOpen: () -> Unit, onDismiss: () -> Unit) {
    Column(
        Modifier.padding(horizontal = 12.dp).fillMaxWidth()
            .background(CommunityColors.brandBg, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                invite.channelTitle?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = CommunityColors.onBrandBg) }
                Text(invite.title, style = MaterialTheme.typography.titleMedium, color = CommunityColors.onBrandBg)
            }
            IconButton(onClick = onDismiss, content = `ComposableSingletons$CommunityComposeActivityKt`.`lambda$2055619325`)
        }
        if (invite.hasBanner) {
            coil.compose.AsyncImage(
                model = CommunityPresentation.safeImageUrl(invite.bannerUrl, CommunityPresentation.MEDIA_BASE),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
        }
        listOfNotNull(invite.subtitle, invite.description).forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        if (invite.showSubscribers) invite.subscribersLabel?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = CommunityColors.textSecondary) }
        Button(onClick = onOpen) { Text(invite.buttonText) }
    }
}
