/*
 * Lays out the home modules as a grid of square-ish tiles, three to a row. Each module is turned
 * into a TileSpec holding its label and icon, and those specs are drawn row by row by HomeTile.
 * onModuleClick is a factory: it is called with each module during composition and returns that
 * tile's tap handler. HomeTile keeps its own pressed state, which drives a spring scale animation,
 * and it routes taps and long presses to the latest handlers it was given.
 */
package com.selnenix.vl.home.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.R
import com.selnenix.vl.home.HomeModuleDto

@Composable
fun HomeTileGrid(
    modules: List<HomeModuleDto>,
    onModuleClick: (HomeModuleDto) -> () -> Unit,
    onCommunityHold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // tiles is built index for index from modules, so the two lists can be read with the same
    // index below.
    val tiles = modules.map { dto ->
        TileSpec(
            label = dto.title,
            iconRes = iconResFor(dto.iconKey, dto.screenKey),
            iconUrl = dto.iconUrl,
        )
    }
    // Three tiles per row
    val rows = (tiles.size + 2) / 3

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // rows is a ceiling division by three, so 7 modules give (7 + 2) / 3 = 3 rows, and the
        // last row holds one tile and two spacers.
        repeat(rows) { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(3) { col ->
                    val index = row * 3 + col
                    if (index < tiles.size) {
                        val dto = modules[index]
                        val spec = tiles[index]
                        // onModuleClick runs on every recomposition of this row, so it should be
                        // cheap and free of side effects.
                        val onClick = onModuleClick(dto)
                        // Only the tile whose screenKey is "community_feed" gets a long-press
                        // handler; a null here turns off long-press detection in HomeTile.
                        val onLongClick = if (dto.screenKey == "community_feed") onCommunityHold else null
                        HomeTile(
                            spec = spec,
                            onClick = onClick,
                            onLongClick = onLongClick,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        // Weighted spacers fill the empty slots, so tiles in a short last row keep
                        // the same width as tiles in full rows.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            // The vertical gap goes only between rows, so no space is left after the last one.
            if (row < rows - 1) {
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

@androidx.annotation.DrawableRes
private fun iconResFor(iconKey: String, screenKey: String): Int {
    // The iconKey wins when it is not blank, otherwise the screenKey is used, both lowercased for
    // matching. For example, a blank iconKey with screenKey "Food_Home" gives "food_home" and the
    // food icon. Unmatched keys fall back to the support icon.
    val key = iconKey.lowercase().ifBlank { screenKey.lowercase() }
    return when (key) {
        "community", "support", "community_feed", "support_home" -> R.drawable.ic_tile_support
        "food", "food_home" -> R.drawable.ic_tile_food
        "carpool", "carpool_home" -> R.drawable.ic_tile_carpool
        "checkpoint", "kpp", "checkpoint_application" -> R.drawable.ic_tile_kpp
        "courier", "courier_request", "errands", "errands_home" -> R.drawable.ic_tile_courier
        "directory", "directory_home" -> R.drawable.ic_tile_news
        else -> R.drawable.ic_tile_support
    }
}

@Composable
private fun HomeTile(
    spec: TileSpec,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Set by onPress in the gesture block while a finger is down, and it drives the scale target.
    var pressed by remember { mutableStateOf(false) }
    // The tile eases to 95% while held and springs back on release; a damping ratio below 1 lets
    // it overshoot a little before settling.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.95f else 1f,
        animationSpec = spring(
            dampingRatio = 0.65f,
            stiffness = 450f,
        ),
        label = "tile_scale",
    )
    val isDark = isSystemInDarkTheme()
    // Dark theme draws no shadow at all; light theme lifts the tile by 3dp.
    val tileElevation = if (isDark) 0.dp else 3.dp
    val shadowAmbient = Color(0x22101727)
    val shadowSpot = Color(0x33101727)
    // The gesture block outlives recompositions, so it reads the handlers of the module now shown.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)

    Box(
        modifier = modifier
            .aspectRatio(0.8f)
            .graphicsLayer {
                // Scaling inside graphicsLayer changes only how the tile is drawn, not its
                // measured size, so neighbouring tiles do not shift while it animates.
                scaleX = scale
                scaleY = scale
            }
            .shadow(
                elevation = tileElevation,
                shape = RoundedCornerShape(24.dp),
                ambientColor = shadowAmbient,
                spotColor = shadowSpot,
            )
            .clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surface)
            .pointerInput(onLongClick != null) {
                // The pointerInput key restarts this block only when long-press support appears or
                // goes away, because onLongPress is fixed when detection starts. Changes to the
                // handlers themselves are read through the updated-state values. tryAwaitRelease
                // returns on release or on cancel, so pressed is reset in both cases.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                    onTap = { currentOnClick() },
                    onLongPress = onLongClick?.let { { _: Offset -> currentOnLongClick?.invoke() } },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weight lets the icon take whatever height the label does not need, so tiles with
            // one-line and two-line labels keep the same outer size.
            val iconModifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
            // A non-blank remote URL is loaded asynchronously, and the bundled icon from
            // iconResFor is shown while it loads and if it fails.
            if (!spec.iconUrl.isNullOrBlank()) {
                AsyncImage(
                    model = spec.iconUrl,
                    contentDescription = spec.label,
                    modifier = iconModifier,
                    placeholder = painterResource(spec.iconRes),
                    error = painterResource(spec.iconRes),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Image(
                    painter = painterResource(spec.iconRes),
                    contentDescription = spec.label,
                    modifier = iconModifier,
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Long labels wrap to at most two centred lines and end in an ellipsis past that.
            Text(
                text = spec.label,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
