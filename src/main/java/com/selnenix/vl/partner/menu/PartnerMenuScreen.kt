/*
 * Builds the partner menu screen, which has a header, a 16:9 map preview card and a grid of
 * navigation tiles. PartnerMenuScreen collects the view model's uiState and asks it to load the
 * map when the screen enters composition. It passes the couriers, points, map HTML and loading
 * flag to MapPreviewCard, which shows the HTML in a WebView that ignores touches and sends every
 * tap to the full-map route. NativeMapPreview is a separate Canvas renderer for the same courier
 * and point data. It projects coordinates with Web Mercator, fits them into the canvas and draws
 * markers through private DrawScope helpers that measure and draw text with
 * android.graphics.Paint.
 */
package com.selnenix.vl.partner.menu

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PedalBike
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.PartnerMapCourierDto
import com.selnenix.vl.PartnerMapPointDto
import com.selnenix.vl.PartnerMapTileCache
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.PartnerRoute
import com.selnenix.vl.partner.components.PartnerNavGrid
import com.selnenix.vl.partner.components.PartnerNavItem
import com.selnenix.vl.partner.components.PartnerScreenHeader
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.tan

/**
 * Entry composable for the menu. Map data comes only from viewModel.uiState, and every navigation
 * goes through onNavigate, either from the map card or from the tiles.
 */
@Composable
fun PartnerMenuScreen(
    viewModel: PartnerMenuViewModel,
    onBack: () -> Unit,
    onNavigate: (PartnerRoute) -> Unit
) {
    // Every emission of uiState recomposes the screen, so the card, the error line and the loading
    // spinner always reflect the latest state.
    val state by viewModel.uiState.collectAsState()

    // The Unit key starts this effect once each time the screen enters composition. Recompositions
    // caused by new state do not call loadMap again, but leaving the screen and coming back does.
    LaunchedEffect(Unit) {
        viewModel.loadMap()
    }

    // The Scaffold padding is used only for the top and bottom content padding of the list, plus
    // 24dp at the bottom so the last tiles can scroll clear of the edge. Horizontal insets are set
    // to zero, and each item adds its own 16dp side padding.
    Scaffold(
        topBar = {
            PartnerScreenHeader(
                title = "Партнёр меню",
                subtitle = "Панель управления",
                onBack = onBack
            )
        },
        containerColor = PartnerColors.screenBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 0.dp,
                top = padding.calculateTopPadding(),
                end = 0.dp,
                bottom = padding.calculateBottomPadding() + 24.dp
            )
        ) {
            item {
                Spacer(Modifier.height(14.dp))
                // The whole card, including its overlay, opens PartnerRoute.FullMap. The preview
                // itself cannot be panned or zoomed.
                MapPreviewCard(
                    couriers = state.mapCouriers,
                    points = state.mapPoints,
                    mapHtml = state.mapHtml,
                    loading = state.isLoading,
                    onClick = { onNavigate(PartnerRoute.FullMap) },
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
            // The item is added only when the message has visible text, so the !! below cannot
            // meet null. An empty or whitespace-only message adds no row at all.
            if (!state.errorMessage.isNullOrBlank()) {
                item {
                    Text(
                        text = state.errorMessage!!,
                        color = PartnerColors.error,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
            }
            item {
                Spacer(Modifier.height(14.dp))
                // The tile list is rebuilt on each recomposition of this item. Each tile only
                // forwards a fixed route to onNavigate.
                PartnerNavGrid(buildNavItems(onNavigate))
            }
        }
    }
}

/**
 * The 16:9 aspect ratio fixes the card height from its width. The layers inside the Box are drawn
 * in order: WebView, spinner, count pill, open-map pill, and finally the transparent tap overlay.
 */
@Composable
private fun MapPreviewCard(
    couriers: List<PartnerMapCourierDto>,
    points: List<PartnerMapPointDto>,
    mapHtml: String?,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = PartnerColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // weight(1f) lets the Box take all of the card's height inside the Card's column scope, so
        // matchParentSize children fill the whole 16:9 area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            PartnerMenuMapPreviewWebView(
                html = mapHtml,
                modifier = Modifier.matchParentSize()
            )
            // The spinner shows only while loading and while there is nothing to count yet. Once
            // either list has items, it disappears even if loading is still true.
            if (loading && couriers.isEmpty() && points.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = PartnerColors.info,
                    strokeWidth = 2.dp
                )
            }
            // The pill shows when at least one courier or point exists. Example: 3 couriers and 0
            // points still shows it, with both counts.
            if (couriers.isNotEmpty() || points.isNotEmpty()) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp),
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xCC0F172A)
                ) {
                    Text(
                        text = "Курьеры: ${couriers.size} · Точки: ${points.size}",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                shape = RoundedCornerShape(999.dp),
                color = PartnerColors.info
            ) {
                Text(
                    text = "Открыть карту",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp)
                )
            }
            // This Box is composed last, so it lies above the WebView and the pills and takes taps
            // across the whole preview. The WebView consumes its own touch events and would not
            // pass them on.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(onClick = onClick)
            )
        }
    }
}

/**
 * Creates the WebView once for AndroidView. JavaScript and file access are on, and page requests
 * go through the client from PartnerMapTileCache.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun createMapWebView(context: android.content.Context): WebView {
    return WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The HTML loaded here needs JavaScript to render. DOM storage stays off for this preview.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = false
        settings.loadsImagesAutomatically = true
        settings.blockNetworkImage = false
        settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        settings.allowFileAccess = true
        // All zoom support and both scrollbars are off so the view behaves like a static picture
        // inside the card.
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // The page's resource requests are handled by the client that PartnerMapTileCache builds
        // for this context.
        webViewClient = PartnerMapTileCache.webViewClient(context)
        // This colour shows before the page paints and wherever the page leaves gaps.
        setBackgroundColor(android.graphics.Color.parseColor("#EAF1F8"))
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        // The preview is not interactive; touches are swallowed here.
        setOnTouchListener { _, _ -> true }
    }
}

/**
 * Bridges the HTML string into the single WebView kept by AndroidView. The factory runs once, and
 * update runs on each recomposition with the latest html.
 */
@Composable
private fun PartnerMenuMapPreviewWebView(
    html: String?,
    modifier: Modifier = Modifier
) {
    // The view's tag stores the last HTML string that was loaded, so repeated recompositions with
    // equal content do not reload the page.
    AndroidView(
        factory = { context -> createMapWebView(context) },
        modifier = modifier,
        update = { webView ->
            val content = html ?: ""
            if (content.isNotBlank() && webView.tag != content) {
                // The tag is set before loading, so another update with the same string is
                // skipped. Null or blank html never reaches this point, so the previously loaded
                // page stays visible.
                webView.tag = content
                webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null)
            }
        }
    )
}

/**
 * Draws couriers and points as markers over a decorative background, auto-fitted to the canvas.
 * With no markers, it draws a centred placeholder message instead.
 */
@Composable
fun NativeMapPreview(
    couriers: List<PartnerMapCourierDto>,
    points: List<PartnerMapPointDto>,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        drawMapBackground()

        // Points come first in this list, then couriers.
        val markers = buildPreviewMarkers(couriers, points)
        if (markers.isEmpty()) {
            drawCenteredText(
                text = "Нет объектов с координатами",
                center = Offset(size.width / 2f, size.height / 2f),
                textSize = 14.sp.toPx(),
                color = Color(0xFF64748B),
                bold = true
            )
            // The early return leaves only the background and the message. This also avoids minOf
            // and maxOf below, which would throw on an empty list.
            return@Canvas
        }

        // Each marker is paired with its normalized Mercator position, in the 0..1 range on each
        // axis, so bounds and screen positions come from the same values.
        val projected = markers.map { marker -> marker to mercatorPoint(marker.lat, marker.lng) }
        var minX = projected.minOf { it.second.x }
        var maxX = projected.maxOf { it.second.x }
        var minY = projected.minOf { it.second.y }
        var maxY = projected.maxOf { it.second.y }
        // A spread below 0.0008 is widened by 0.0004 on each side. For example, a single marker at
        // x=0.5 gets the bounds 0.4996..0.5004, so a lone marker or a tight cluster is not
        // stretched across the whole canvas.
        if (maxX - minX < 0.0008) {
            minX -= 0.0004
            maxX += 0.0004
        }
        if (maxY - minY < 0.0008) {
            minY -= 0.0004
            maxY += 0.0004
        }
        // The max is a floor that keeps the spans from reaching zero before they are used as
        // divisors.
        val spanX = max(0.000001, maxX - minX)
        val spanY = max(0.000001, maxY - minY)
        // Each side gets an extra margin of 18% of the span. Example: minX=0.5 and maxX=0.6 give
        // the span 0.1, so left=0.482 and right=0.618.
        val left = minX - spanX * 0.18
        val right = maxX + spanX * 0.18
        val top = minY - spanY * 0.18
        val bottom = maxY + spanY * 0.18

        // Sorting puts point markers first and courier markers last, so couriers are painted on
        // top. Each position is scaled into the viewport. In the example above, x=0.5 gives
        // (0.018/0.136)·width ≈ 0.13·width.
        projected
            .sortedBy { if (it.first.isCourier) 1 else 0 }
            .forEach { (marker, point) ->
                val x = (((point.x - left) / (right - left)) * size.width).toFloat()
                    .coerceIn(size.width * 0.08f, size.width * 0.92f)
                // Positions are clamped to 8–92% of the width and 12–82% of the height, so markers
                // and their badges and pills stay inside the canvas. Y grows downward because
                // Mercator y already decreases toward the north.
                val y = (((point.y - top) / (bottom - top)) * size.height).toFloat()
                    .coerceIn(size.height * 0.12f, size.height * 0.82f)
                if (marker.isCourier) {
                    drawCourierMarker(Offset(x, y), marker.count, marker.reward)
                } else {
                    drawPointMarker(Offset(x, y), marker.open, marker.active, marker.done, marker.title)
                }
            }
    }
}

/**
 * Draws a purely decorative backdrop that never depends on the data. It has a diagonal gradient,
 * two translucent circles, a tilted grid, two light strokes and an arc.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawMapBackground() {
    drawRect(
        brush = Brush.linearGradient(
            colors = listOf(
                Color(0xFFF8FBFF),
                Color(0xFFEAF2FB),
                Color(0xFFDCEBFA)
            ),
            start = Offset.Zero,
            end = Offset(size.width, size.height)
        )
    )
    drawCircle(
        color = Color(0x263B82F6),
        radius = size.minDimension * 0.55f,
        center = Offset(size.width * 0.18f, size.height * 0.24f)
    )
    drawCircle(
        color = Color(0x268DD8F8),
        radius = size.minDimension * 0.48f,
        center = Offset(size.width * 0.92f, size.height * 0.88f)
    )

    val center = Offset(size.width / 2f, size.height / 2f)
    val gridStep = 42.dp.toPx()
    // The grid is rotated by -8° about the centre. The lines start at -size and run to 2×size, so
    // the rotated grid still reaches every corner of the canvas.
    withTransform({
        rotate(-8f, center)
    }) {
        var x = -size.width
        while (x <= size.width * 2f) {
            drawLine(
                color = Color(0x2E94A3B8),
                start = Offset(x, -size.height),
                end = Offset(x, size.height * 2f),
                strokeWidth = 1.dp.toPx()
            )
            // The step is 42dp in pixels, so the grid density follows screen density rather than
            // canvas size.
            x += gridStep
        }
        var y = -size.height
        while (y <= size.height * 2f) {
            drawLine(
                color = Color(0x2E94A3B8),
                start = Offset(-size.width, y),
                end = Offset(size.width * 2f, y),
                strokeWidth = 1.dp.toPx()
            )
            y += gridStep
        }
    }

    drawLine(
        color = Color(0xAAFFFFFF),
        start = Offset(-size.width * 0.05f, size.height * 0.34f),
        end = Offset(size.width * 1.05f, size.height * 0.22f),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round
    )
    drawLine(
        color = Color(0x99FFFFFF),
        start = Offset(size.width * 0.12f, size.height * 0.76f),
        end = Offset(size.width * 1.08f, size.height * 0.58f),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round
    )
    drawArc(
        color = Color(0x3338BDF8),
        startAngle = 210f,
        sweepAngle = 180f,
        useCenter = true,
        topLeft = Offset(size.width * 0.56f, size.height * 0.58f),
        size = Size(size.width * 0.62f, size.height * 0.78f)
    )
}

/**
 * Flattens both lists into one marker list. Points set title, active, done and open, and couriers
 * set title, count and reward. Fields not passed keep PreviewMarker's defaults.
 */
private fun buildPreviewMarkers(
    couriers: List<PartnerMapCourierDto>,
    points: List<PartnerMapPointDto>
): List<PreviewMarker> {
    return buildList {
        points.forEach {
            add(
                PreviewMarker(
                    lat = it.lat,
                    lng = it.lng,
                    isCourier = false,
                    title = it.title,
                    active = it.activeRequestsCount,
                    done = it.completedTodayCount,
                    open = it.isOpenNow
                )
            )
        }
        couriers.forEach {
            add(
                PreviewMarker(
                    lat = it.lat,
                    lng = it.lng,
                    isCourier = true,
                    title = it.fullName,
                    count = it.activeRequestsCount,
                    reward = it.shiftRewardTokens
                )
            )
        }
    }
}

private data class ProjectedPoint(val x: Double, val y: Double)

// Web Mercator projection normalized to the 0..1 range on both axes.
private fun mercatorPoint(lat: Double, lng: Double): ProjectedPoint {
    /**
     * Latitude is clamped to ±85° because the projection runs to infinity at the poles. At lat=0
     * and lng=0 the result is (0.5, 0.5). At lat 85°, ln(tan+sec) ≈ 3.13, which gives y ≈ 0.0015,
     * near the top.
     */
    val latRad = lat.coerceIn(-85.0, 85.0) * Math.PI / 180.0
    return ProjectedPoint(
        x = (lng + 180.0) / 360.0,
        y = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI) / 2.0
    )
}

/**
 * Draws a courier marker in layers: an offset soft shadow, a white ring, a blue disc, a light
 * inner disc and the letter К. A badge at the upper right shows count, and a pill centred
 * radius+13dp below shows the reward in кр.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawCourierMarker(center: Offset, count: Int, reward: Int) {
    val radius = 20.dp.toPx()
    drawCircle(Color(0x330F172A), radius + 8.dp.toPx(), Offset(center.x + 2.dp.toPx(), center.y + 7.dp.toPx()))
    drawCircle(Color.White, radius + 3.dp.toPx(), center)
    drawCircle(Color(0xFF2563EB), radius, center)
    drawCircle(Color(0xFFDBEAFE), radius * 0.66f, center)
    drawCenteredText("К", center, 15.sp.toPx(), Color(0xFF1D4ED8), true)
    drawBadge(center + Offset(radius * 0.82f, -radius * 0.82f), count.toString(), Color(0xFF111827))
    drawPill(center + Offset(0f, radius + 13.dp.toPx()), "$reward кр.")
}

/**
 * The ring is green when the point is open and red otherwise. The centre letter is the first
 * character of the trimmed title, or Т when the title is blank. The lower-left badge shows active
 * requests, and the lower-right badge shows the count completed today.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawPointMarker(
    center: Offset,
    open: Boolean,
    active: Int,
    done: Int,
    title: String
) {
    val radius = 19.dp.toPx()
    val accent = if (open) Color(0xFF10B981) else Color(0xFFEF4444)
    drawCircle(Color(0x220F172A), radius + 7.dp.toPx(), Offset(center.x + 2.dp.toPx(), center.y + 7.dp.toPx()))
    drawCircle(Color.White, radius + 4.dp.toPx(), center)
    drawCircle(Color(0xFFF8FAFC), radius, center)
    drawCircle(accent, radius + 1.dp.toPx(), center, style = Stroke(width = 4.dp.toPx()))
    drawCenteredText(title.trim().take(1).ifBlank { "Т" }, center, 14.sp.toPx(), Color(0xFF0F172A), true)
    drawBadge(center + Offset(-radius * 0.72f, radius * 0.92f), active.toString(), Color(0xFF2563EB))
    drawBadge(center + Offset(radius * 0.72f, radius * 0.92f), done.toString(), Color(0xFF64748B))
}

/**
 * Draws a 10dp filled circle inside a 2dp white rim, with white bold text. The text is nudged
 * 0.6dp down from the centre.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawBadge(center: Offset, text: String, color: Color) {
    val radius = 10.dp.toPx()
    drawCircle(Color.White, radius + 2.dp.toPx(), center)
    drawCircle(color, radius, center)
    drawCenteredText(text, center + Offset(0f, 0.6.dp.toPx()), 10.sp.toPx(), Color.White, true)
}

/**
 * The Paint here only measures the text, and the drawing itself goes through drawCenteredText. The
 * pill is the text width plus 13dp wide and 18dp tall, and a white outline is drawn 2dp outside it
 * on every side.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawPill(center: Offset, text: String) {
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.WHITE
        textSize = 10.sp.toPx()
        typeface = Typeface.DEFAULT_BOLD
    }
    val textWidth = paint.measureText(text)
    val width = textWidth + 13.dp.toPx()
    val height = 18.dp.toPx()
    // A 999px corner radius is far larger than half the pill height, which gives both pills fully
    // round ends.
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(center.x - width / 2f - 2.dp.toPx(), center.y - height / 2f - 2.dp.toPx()),
        size = Size(width + 4.dp.toPx(), height + 4.dp.toPx()),
        cornerRadius = CornerRadius(999f, 999f)
    )
    drawRoundRect(
        color = Color(0xFF111827),
        topLeft = Offset(center.x - width / 2f, center.y - height / 2f),
        size = Size(width, height),
        cornerRadius = CornerRadius(999f, 999f)
    )
    // The text is centred on a point 3.2dp below the pill's centre.
    drawCenteredText(text, center + Offset(0f, 3.2.dp.toPx()), 10.sp.toPx(), Color.White, true)
}

/**
 * DrawScope has no text call that takes these settings, so the text is drawn on the native canvas
 * with a Paint built on every call. Align.CENTER centres the text horizontally on center.x.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawCenteredText(
    text: String,
    center: Offset,
    textSize: Float,
    color: Color,
    bold: Boolean
) {
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        // The Compose colour's 0..1 float channels are scaled to 0..255 integers for the platform
        // Paint. For example, alpha 1.0 becomes 255.
        this.color = android.graphics.Color.argb(
            (color.alpha * 255).toInt(),
            (color.red * 255).toInt(),
            (color.green * 255).toInt(),
            (color.blue * 255).toInt()
        )
        this.textSize = textSize
        this.textAlign = android.graphics.Paint.Align.CENTER
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    // Ascent is negative and descent is positive. Example: ascent=-10 and descent=3 give
    // baseline=center.y+3.5, which puts the middle of the glyph box on center.y.
    val baseline = center.y - (paint.descent() + paint.ascent()) / 2f
    drawContext.canvas.nativeCanvas.drawText(text, center.x, baseline, paint)
}

/**
 * Builds eight tiles in a fixed order. Each tile's click calls onNavigate with one route, and the
 * tiles hold no other state.
 */
private fun buildNavItems(onNavigate: (PartnerRoute) -> Unit): List<PartnerNavItem> {
    return listOf(
        PartnerNavItem(Icons.Filled.LocalShipping, "Доставки", "История доставок") {
            onNavigate(PartnerRoute.Deliveries)
        },
        PartnerNavItem(Icons.Filled.CalendarMonth, "Плановые", "Будущие заказы") {
            onNavigate(PartnerRoute.PlannedDeliveries)
        },
        PartnerNavItem(Icons.Filled.Storefront, "Точки", "Витрины и точки") {
            onNavigate(PartnerRoute.Points)
        },
        PartnerNavItem(Icons.Filled.PedalBike, "Курьеры", "Ваша команда") {
            onNavigate(PartnerRoute.Couriers)
        },
        PartnerNavItem(Icons.Filled.Assignment, "Задания", "Активные задачи") {
            onNavigate(PartnerRoute.Tasks)
        },
        PartnerNavItem(Icons.Filled.BarChart, "Финансы", "Доходы и расходы") {
            onNavigate(PartnerRoute.Finance)
        },
        PartnerNavItem(Icons.Filled.Percent, "Дивиденды", "Выплаты партнёру") {
            onNavigate(PartnerRoute.Dividends)
        },
        PartnerNavItem(Icons.Filled.Notifications, "Что нового", "Обновления системы") {
            onNavigate(PartnerRoute.Updates)
        }
    )
}
