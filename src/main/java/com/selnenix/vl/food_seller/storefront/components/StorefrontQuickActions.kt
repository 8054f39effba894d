/*
 * Renders a storefront card of quick navigation actions. The card has two equal-width tiles at the
 * top, followed by a list of rows separated by dividers. StorefrontQuickActions hands each
 * callback to exactly one tile or row and forwards the two badge counts to the news and
 * notifications rows. BigTile and ActionRow are private building blocks, and RowDivider is public.
 * No state is kept here: recomposing with new counts or callbacks simply redraws the badges and
 * click targets.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

/**
 * Each click only invokes the matching lambda. The badge counts pass through unchanged, and
 * ActionRow decides whether a badge appears. The order of calls below is the on-screen order of
 * the tiles and rows.
 */
@Composable
fun StorefrontQuickActions(
    newsBadgeCount: Int,
    notificationsBadgeCount: Int,
    onCourier: () -> Unit,
    onDeliveries: () -> Unit,
    onProducts: () -> Unit,
    onOrders: () -> Unit,
    onNews: () -> Unit,
    onQrAds: () -> Unit,
    onNotifications: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SectionCard(modifier = modifier) {
        SectionLabel(stringResource(R.string.food_seller_storefront_quick_actions))
        Spacer(Modifier.height(12.dp))
        // Both tiles carry weight(1f), so they split the width left after the 12dp gap equally.
        // Alignment.Top keeps their tops level if one title needs more height.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            BigTile(
                iconRes = R.drawable.ic_quick_courier_call,
                title = stringResource(R.string.food_seller_courier_call_short),
                backgroundColor = StorefrontColors.tileCourier,
                onClick = onCourier,
                modifier = Modifier.weight(1f),
            )
            BigTile(
                iconRes = R.drawable.ic_quick_deliveries,
                title = stringResource(R.string.food_seller_deliveries_list_short),
                backgroundColor = StorefrontColors.tileDeliveries,
                onClick = onDeliveries,
                modifier = Modifier.weight(1f),
            )
        }
        // The gap is small because ActionRow adds its own 10dp vertical padding above its content.
        Spacer(Modifier.height(6.dp))
        ActionRow(
            iconRes = R.drawable.ic_quick_products,
            title = stringResource(R.string.food_seller_products_short),
            subtitle = stringResource(R.string.food_seller_storefront_products_summary),
            onClick = onProducts,
        )
        // A divider sits between each pair of rows, but none follows the last row.
        RowDivider()
        ActionRow(
            iconRes = R.drawable.ic_quick_orders,
            title = stringResource(R.string.food_seller_orders_short),
            subtitle = stringResource(R.string.food_seller_storefront_orders_summary),
            onClick = onOrders,
        )
        RowDivider()
        // The badge appears only when newsBadgeCount is above zero.
        ActionRow(
            iconRes = R.drawable.ic_tile_news,
            title = stringResource(R.string.food_seller_news_short),
            subtitle = stringResource(R.string.food_seller_storefront_news_summary),
            onClick = onNews,
            badgeCount = newsBadgeCount,
        )
        RowDivider()
        // Like the news row, this row shows notificationsBadgeCount only when it is positive.
        ActionRow(
            iconRes = R.drawable.ic_tile_news,
            title = "Уведомления",
            subtitle = "События заказов, каталога и доступа",
            onClick = onNotifications,
            badgeCount = notificationsBadgeCount,
        )
        RowDivider()
        ActionRow(
            iconRes = R.drawable.ic_quick_products,
            title = "Настройки",
            subtitle = "Профиль, витрина и уведомления",
            onClick = onSettings,
        )
        RowDivider()
        ActionRow(
            iconRes = R.drawable.ic_quick_qr_ads,
            title = stringResource(R.string.food_seller_qr_ads_short),
            subtitle = stringResource(R.string.food_seller_storefront_qr_ads_summary),
            onClick = onQrAds,
        )
    }
}

/**
 * The modifier order matters. Clip comes before background, so the fill follows the rounded shape.
 * The border reuses the same shape. Clickable sits after clip, so the ripple stays inside the
 * corners. Padding comes last, so the whole padded tile responds to taps.
 */
@Composable
private fun BigTile(
    iconRes: Int,
    title: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape: Shape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(backgroundColor)
            .border(1.dp, StorefrontColors.tileBorder, shape)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Color.Unspecified keeps the drawable's own colors. The description is null because the
        // title text beside it labels the tile.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(38.dp),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = title,
            color = StorefrontColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun RowDivider() {
    // The 48dp start inset equals ActionRow's 36dp icon plus its 12dp spacer. This lines the
    // divider up with the row's text column.
    HorizontalDivider(
        modifier = Modifier.padding(start = 48.dp),
        color = StorefrontColors.cardBorder,
    )
}

@Composable
private fun ActionRow(
    iconRes: Int,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    badgeCount: Int = 0,
) {
    // Clickable precedes padding, so the touch area includes the 10dp vertical padding. heightIn
    // keeps each row at least 60dp tall even when the text is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 60.dp)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.size(12.dp))
        // weight(1f) lets the text column absorb all spare width, which pushes the badge and
        // chevron to the end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = StorefrontColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = StorefrontColors.textSecondary,
                fontSize = 12.sp,
            )
        }
        // A zero or negative count hides both the badge and its trailing spacer, so the chevron
        // moves right up to the text column.
        if (badgeCount > 0) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(StorefrontColors.error)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                // For example, 7 shows "7", 99 shows "99", and 100 or more shows "99+". This keeps
                // the pill narrow.
                Text(
                    text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                    color = MaterialTheme.colorScheme.onError,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.size(8.dp))
        }
        // The chevron is tinted with textHint, while the other icons keep their drawable colors.
        Icon(
            painter = painterResource(R.drawable.baseline_chevron_right_24),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = StorefrontColors.textHint,
        )
    }
}
