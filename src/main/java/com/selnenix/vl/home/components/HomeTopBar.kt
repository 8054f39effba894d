/*
 * Draws the home screen header as one row over a brand gradient that also fills the area behind
 * the status bar. The row holds a logo, a text column that grows to fill the free width, a login
 * link or a notification bell, and an avatar button. Nothing is remembered between recompositions:
 * every value comes in as a parameter, and taps go out through the two callbacks. Both the login
 * link and the avatar call onAvatarClick.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.R
import com.selnenix.vl.home.HomeBrand

/**
 * White is used for primary header text and icons; the muted variant at 82% alpha is used for the
 * smaller greeting and city lines.
 */
private val OnHeader = Color.White
private val OnHeaderMuted = Color.White.copy(alpha = 0.82f)

@Composable
fun HomeTopBar(
    greetingText: String,
    cityText: String,
    avatarUrl: String?,
    notificationCount: Int,
    showLogin: Boolean,
    onAvatarClick: () -> Unit,
    onNotificationClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // "Greeting, Name" is shown as a small greeting line above the name
    val parts = greetingText.split(", ", limit = 2)
    // With limit 2, "Hello, Anna, Smith" splits into "Hello" and "Anna, Smith", so the name keeps
    // any later commas. Text with no ", " becomes the whole name, and the greeting is empty.
    val name = if (parts.size >= 2) parts[1] else greetingText
    val greeting = if (parts.size >= 2) parts[0] else ""

    // The background comes before the insets padding, so the gradient also paints the status bar
    // area. The 60dp height applies to the content below that inset, so the total height is the
    // inset plus 60dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(HomeBrand.headerGradient())
            .windowInsetsPadding(WindowInsets.statusBars)
            .height(60.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo has a null content description, so accessibility services skip it.
        Image(
            painter = painterResource(R.drawable.icon_kupol_1024),
            contentDescription = null,
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives this column all width not used by the fixed-size items. Long text is
        // then cut with an ellipsis instead of pushing the buttons off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // This line is left out when the split finds no greeting part, so the name becomes the
            // top line.
            if (greeting.isNotBlank()) {
                Text(
                    text = greeting,
                    color = OnHeaderMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Text(
                text = name,
                color = OnHeader,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A blank city omits the third line entirely rather than leaving an empty gap.
            if (cityText.isNotBlank()) {
                Text(
                    text = cityText,
                    color = OnHeaderMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        // Signed-out users see a login link in place of the bell. It uses the avatar callback, so
        // both targets lead to the same action.
        if (showLogin) {
            Text(
                text = "Войти →",
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onAvatarClick)
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                color = OnHeader,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onNotificationClick),
                contentAlignment = Alignment.Center,
            ) {
                // The filled bell is used only for a positive count. Zero or negative counts show
                // the outlined bell and no badge.
                Icon(
                    imageVector = if (notificationCount > 0) Icons.Filled.Notifications else Icons.Outlined.NotificationsNone,
                    contentDescription = "Уведомления",
                    modifier = Modifier.size(24.dp),
                    tint = OnHeader,
                )
                if (notificationCount > 0) {
                    // The badge is pinned to the top-end corner of the 44dp bell box. The padding
                    // moves it in so it sits over the icon's edge.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 6.dp, end = 4.dp)
                            .size(18.dp)
                            .background(MaterialTheme.colorScheme.error, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts above 99 are capped, so 150 shows "99+" and 42 shows "42". This
                        // keeps the label short enough for the 18dp circle.
                        Text(
                            text = if (notificationCount > 99) "99+" else notificationCount.toString(),
                            color = MaterialTheme.colorScheme.onError,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.width(4.dp))
        // The avatar button is shown in both signed-in and signed-out states, next to either the
        // bell or the login link.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(onClick = onAvatarClick),
            contentAlignment = Alignment.Center,
        ) {
            // A non-null URL is loaded by Coil. It shows the placeholder drawable while loading
            // and again if loading fails. A null URL shows the local guest drawable instead.
            if (avatarUrl != null) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = "Профиль",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape),
                    placeholder = painterResource(R.drawable.img_avatar_placeholder),
                    error = painterResource(R.drawable.img_avatar_placeholder),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.ic_avatar_guest),
                    contentDescription = "Профиль",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
