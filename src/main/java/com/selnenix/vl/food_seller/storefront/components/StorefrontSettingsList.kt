/*
 * Shows a card of four tappable storefront setting rows, each of which passes a fixed
 * StorefrontSheet value to the caller's onOpenSheet callback, so opening the sheet is left to the
 * caller. StorefrontSettingsList places a section label above the rows and puts dividers between
 * them, while the private SettingRow draws each row as an icon, a title and subtitle column, and a
 * trailing chevron.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.food_seller.storefront.StorefrontSheet

/**
 * The modifier is applied only to the outer card, not to the rows. Row order on screen is Basics,
 * Delivery, Manage, Schedule.
 */
@Composable
fun StorefrontSettingsList(
    onOpenSheet: (StorefrontSheet) -> Unit,
    modifier: Modifier = Modifier,
) {
    SectionCard(modifier = modifier) {
        SectionLabel(text = stringResource(R.string.food_seller_storefront_settings_title))
        Spacer(Modifier.height(6.dp))
        SettingRow(
            iconRes = R.drawable.ic_quick_storefront_basics,
            title = stringResource(R.string.food_seller_storefront_basics),
            subtitle = stringResource(R.string.food_seller_storefront_basics_hint),
            onClick = { onOpenSheet(StorefrontSheet.Basics) }
        )
        // Dividers go only between rows, so four rows get three dividers and none follows the last
        // row.
        RowDivider()
        SettingRow(
            iconRes = R.drawable.ic_quick_storefront_delivery,
            title = stringResource(R.string.food_seller_storefront_delivery),
            subtitle = stringResource(R.string.food_seller_storefront_delivery_hint),
            onClick = { onOpenSheet(StorefrontSheet.Delivery) }
        )
        RowDivider()
        SettingRow(
            iconRes = R.drawable.ic_quick_storefront_manage,
            title = stringResource(R.string.food_seller_storefront_manage),
            subtitle = stringResource(R.string.food_seller_storefront_manage_hint),
            onClick = { onOpenSheet(StorefrontSheet.Manage) }
        )
        RowDivider()
        SettingRow(
            iconRes = R.drawable.ic_quick_storefront_schedule,
            title = stringResource(R.string.food_seller_storefront_schedule_title),
            subtitle = stringResource(R.string.food_seller_storefront_schedule_hint),
            onClick = { onOpenSheet(StorefrontSheet.Schedule) }
        )
    }
}

/**
 * Draws one row that is clickable across its full width. It shows text and icons only and keeps no
 * state.
 */
@Composable
private fun SettingRow(
    iconRes: Int,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // Because clickable comes before heightIn and padding, the touch and ripple area includes the
    // vertical padding. The minimum height of 56dp covers the padding too, so 56 minus 2 × 10
    // leaves at least 36dp for content, which matches the icon size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = Color.Unspecified
        )
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the text column all the leftover width, which pushes the chevron to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = StorefrontColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = subtitle,
                color = StorefrontColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
        Icon(
            painter = painterResource(R.drawable.baseline_chevron_right_24),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = StorefrontColors.textHint
        )
    }
}
