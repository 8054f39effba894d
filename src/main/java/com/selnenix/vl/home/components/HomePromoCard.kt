/*
 * Draws a tappable promo banner: the banner image with an ad label pinned to its top-right corner.
 * A tap on a food_point banner calls onClick at once. Any other target first opens a
 * leave-confirmation dialog, and onClick runs only after the user confirms. The card also tells
 * the caller whether the image loaded and whether at least half of it is on screen.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.home.HomeBannerDto
import com.selnenix.vl.home.HomeC

@Composable
fun HomePromoCard(
    banner: HomeBannerDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onImageLoaded: (Boolean) -> Unit = {},
    onVisibilityChanged: (Boolean) -> Unit = {},
    onDialogVisibleChanged: (Boolean) -> Unit = {},
) {
    val darkTheme = isSystemInDarkTheme()
    // Remembered only while this card stays in composition, so a dialog that is open is lost if
    // the card is removed.
    var showLeaveDialog by remember { mutableStateOf(false) }

    // Both dialog buttons clear the flag and report false, so the caller's dialog-visibility state
    // matches the local flag; only confirm then calls onClick.
    if (showLeaveDialog) {
        HomePromoLeaveDialog(
            onConfirm = {
                showLeaveDialog = false
                onDialogVisibleChanged(false)
                onClick()
            },
            onDismiss = {
                showLeaveDialog = false
                onDialogVisibleChanged(false)
            },
        )
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = if (darkTheme) 0.dp else 2.dp,
                shape = RoundedCornerShape(20.dp),
            )
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable {
                // Only this exact string skips the dialog; every other target type asks first.
                if (banner.targetType == "food_point") {
                    onClick()
                } else {
                    // The caller is notified before the local flag opens the dialog, in the same
                    // click handler.
                    onDialogVisibleChanged(true)
                    showLeaveDialog = true
                }
            }
            .padding(12.dp),
    ) {
        // If resolveMediaUrl returns null, the raw imageUrl is used as the model unchanged; the
        // placeholder drawable also stands in on error.
        AsyncImage(
            model = NewsApi.resolveMediaUrl(banner.imageUrl) ?: banner.imageUrl,
            contentDescription = banner.title,
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    val bounds = coordinates.boundsInWindow()
                    // boundsInWindow is clipped to the window, so a 300x200 image with 100 px on
                    // screen gives 30000 of 60000, exactly half, which counts as visible.
                    val totalArea = coordinates.size.width.toFloat() * coordinates.size.height.toFloat()
                    val visibleArea = bounds.width * bounds.height
                    // A zero-sized image always reports false, which avoids treating 0 >= 0 as
                    // visible.
                    val fullyVisible = totalArea > 0f && visibleArea >= totalArea * 0.5f
                    // Runs on every layout or position change, so the caller can receive the same
                    // value many times in a row.
                    onVisibilityChanged(fullyVisible)
                }
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Fit,
            placeholder = painterResource(id = R.drawable.img_ad_pharmacy),
            error = painterResource(id = R.drawable.img_ad_pharmacy),
            onSuccess = { onImageLoaded(true) },
            onError = { onImageLoaded(false) },
        )
        // The ad label's rounded corners line up with the image's 12 dp top-right corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .wrapContentWidth()
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 12.dp, bottomStart = 10.dp, bottomEnd = 0.dp))
                .background(HomeC.card.copy(alpha = 0.85f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            Text(
                text = "Реклама",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = HomeC.textSecondary,
            )
        }
    }
}
