/*
 * Shows a list of home banners one at a time and moves between them by timer, by horizontal swipe,
 * or by tapping dots. It records one impression per visit to a banner. Lifecycle state, the
 * caller's active flag, drag and dialog state combine into a single running flag that gates both
 * the auto-advance timer and impression recording. Each navigation bumps visitStamp, which resets
 * the per-visit visible and recorded flags. controlStamp restarts the auto-advance delay after any
 * interaction.
 */
package com.selnenix.vl.home.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.selnenix.vl.home.BannerCarouselSettings
import com.selnenix.vl.home.HomeBannerDto
import com.selnenix.vl.home.nextBannerId
import kotlinx.coroutines.delay
import kotlin.math.abs

@Composable
fun HomeBannerCarousel(
    banners: List<HomeBannerDto>,
    settings: BannerCarouselSettings,
    active: Boolean,
    onClick: (HomeBannerDto) -> Unit,
    onImpression: (HomeBannerDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing; the code below relies on ids.first() existing.
    if (banners.isEmpty()) return
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Seeded from the current lifecycle state, then refreshed on every lifecycle event by the
    // observer, which is removed when the lifecycle changes or the composable leaves.
    val resumed = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val ids = banners.map { it.id }
    var selectedId by rememberSaveable { mutableStateOf(ids.first()) }
    // If the saved id is no longer in banners, for example after a refresh, the first banner is
    // shown instead, and the effect below writes that fallback back into selectedId.
    val currentId = selectedId.takeIf { ids.contains(it) } ?: ids.first()
    // Counts navigations, so returning to the same banner still counts as a new visit. It is
    // saveable so a restored screen keeps the same visit and its recorded flag.
    var visitStamp by rememberSaveable { mutableStateOf(0) }
    var controlStamp by remember { mutableStateOf(0) }
    var holding by remember { mutableStateOf(false) }
    var pressing by remember { mutableStateOf(false) }
    var dragOffset by remember { mutableStateOf(0f) }
    // Rebuilt only when the id list or the order setting changes. With "random" the ids are
    // shuffled once here, and move() reshuffles when a cycle wraps.
    var order by remember(ids, settings.order) { mutableStateOf(if (settings.order == "random") ids.shuffled() else ids) }
    LaunchedEffect(currentId) { selectedId = currentId }
    val loadedImages = remember { androidx.compose.runtime.mutableStateMapOf<String, Boolean>() }
    val displayedIds = remember { androidx.compose.runtime.mutableStateMapOf<Int, Boolean>() }
    val current = banners.first { it.id == currentId }
    val currentBanner = rememberUpdatedState(current)
    val latestId = rememberUpdatedState(currentId)
    val recordImpression = rememberUpdatedState(onImpression)
    // Keyed by banner and visit, so it resets on each navigation but survives recreation within
    // the same visit.
    val recorded = rememberSaveable(currentId, visitStamp) { mutableStateOf(false) }
    val visible = remember(currentId, visitStamp) { mutableStateOf(false) }
    LaunchedEffect(currentId, visitStamp, settings.durationMs) {
        // Waits out the transition before marking the banner visible; with durationMs 300 and two
        // or more banners this is 300 ms, and with one banner or "none" it is immediate.
        delay(if (banners.size > 1 && settings.transition != "none") settings.durationMs.toLong() else 0L)
        visible.value = true
    }
    // Auto-advance and impressions run only while resumed, active, reported on screen, and no
    // dialog is open. A drag blocks them only when pauseOnInteraction is set.
    val running = resumed.value && active && displayedIds[currentId] == true && !pressing && (!holding || !settings.pauseOnInteraction)
    // If any key changes during the one-second wait, the effect restarts and the wait begins
    // again, so an impression needs one unbroken second of running, visible, loaded display.
    LaunchedEffect(currentId, visitStamp, running, visible.value, loadedImages[current.imageUrl]) {
        if (running && visible.value && loadedImages[current.imageUrl] == true && !recorded.value) {
            delay(1_000)
            recorded.value = true
            recordImpression.value(currentBanner.value)
        }
    }
    // controlStamp is a key so that any swipe, dot tap or dialog change cancels the pending delay
    // and starts a full interval again; with intervalSeconds 5 the wait is 5000 ms.
    LaunchedEffect(currentId, visitStamp, controlStamp, running, settings) {
        if (running && settings.autoPlay && ids.size > 1) {
            delay(settings.intervalSeconds * 1_000L)
            // In random order a new shuffle starts once the cycle wraps around.
            fun move(forward: Boolean) {
                if (ids.size < 2) return
                // Going backward adds size-1 instead of subtracting 1, which keeps the index
                // non-negative. With four entries and the current one at index 3, forward gives
                // (3+1)%4 = 0, a wrap. An id missing from order counts as index 0.
                val index = (order.indexOf(currentId).coerceAtLeast(0) + if (forward) 1 else order.size - 1) % order.size
                if (forward && index == 0 && settings.order == "random") {
                    // The current banner is put last in the new shuffle so it cannot be shown
                    // again right after the wrap.
                    order = ids.filterNot { it == currentId }.shuffled() + currentId
                    selectedId = order.first()
                } else selectedId = nextBannerId(order, currentId, forward) ?: currentId
                visitStamp += 1
                controlStamp += 1
            }
            move(true)
        }
    }
    Column(modifier = modifier.clipToBounds(), horizontalAlignment = Alignment.CenterHorizontally) {
    Box(
        modifier = Modifier
            .pointerInput(ids, settings.manualSwipe) {
                if (settings.manualSwipe && ids.size > 1) {
                    fun move(forward: Boolean) {
                        if (ids.size < 2) return
                        // Uses the latest id, because the enclosing block may have started while
                        // another banner was selected.
                        val currentId = latestId.value
                        val index = (order.indexOf(currentId).coerceAtLeast(0) + if (forward) 1 else order.size - 1) % order.size
                        if (forward && index == 0 && settings.order == "random") {
                            order = ids.filterNot { it == currentId }.shuffled() + currentId
                            selectedId = order.first()
                        } else selectedId = nextBannerId(order, currentId, forward) ?: currentId
                        visitStamp += 1
                        controlStamp += 1
                    }
                    detectHorizontalDragGestures(
                        onDragStart = { holding = true; dragOffset = 0f; controlStamp += 1 },
                        onHorizontalDrag = { change, amount -> change.consume(); dragOffset += amount },
                        onDragEnd = { if (abs(dragOffset) > 40.dp.toPx()) move(dragOffset < 0f); holding = false; controlStamp += 1 },
                        onDragCancel = { holding = false; controlStamp += 1 },
                    )
                }
            },
    ) {
        // Keyed on the banner id, so each navigation animates from the old card to the new one.
        AnimatedContent(
            targetState = currentId,
            transitionSpec = {
                if (ids.size == 1) EnterTransition.None togetherWith ExitTransition.None
                else {
                    val duration = settings.durationMs
                    // "right" brings the new card in from the left edge and pushes the old one out
                    // to the right; "left" mirrors this. Unknown values switch instantly.
                    when (settings.transition) {
                        "right" -> slideInHorizontally(tween(duration)) { -it } togetherWith slideOutHorizontally(tween(duration)) { it }
                        "left" -> slideInHorizontally(tween(duration)) { it } togetherWith slideOutHorizontally(tween(duration)) { -it }
                        "fade" -> fadeIn(tween(duration), initialAlpha = 0f) togetherWith fadeOut(tween(duration), targetAlpha = 0f)
                        else -> EnterTransition.None togetherWith ExitTransition.None
                    }
                }
            },
            label = "banner",
        ) { id ->
            val banner = banners.firstOrNull { it.id == id } ?: return@AnimatedContent
            // The card reports image loading and on-screen visibility back into the maps that gate
            // impressions, and reports dialog visibility, which pauses the carousel.
            HomePromoCard(
                banner = banner,
                onClick = { onClick(banner) },
                onImageLoaded = { loadedImages[banner.imageUrl] = it },
                onVisibilityChanged = { displayedIds[banner.id] = it },
                onDialogVisibleChanged = { pressing = it; controlStamp += 1 },
            )
        }
    }
    // Dots are clickable only when manual swipe is enabled. Tapping the current dot changes
    // nothing but still restarts the timer.
    if (settings.indicators && ids.size > 1) {
        Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            ids.forEach { id ->
                Box(Modifier.size(8.dp).background(if (id == currentId) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, CircleShape).then(if (settings.manualSwipe) Modifier.clickable { if (id != currentId) { selectedId = id; visitStamp += 1 }; controlStamp += 1 } else Modifier))
            }
        }
    }
    }
}
