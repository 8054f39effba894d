/*
 * Renders a tappable bottom bar that shows three organization finance figures (balance, credit
 * limit and debt) from one finance DTO. Each figure goes through formatTokens, which turns a
 * missing value into a dash and clamps negatives to zero. FinanceSegment stacks a label above a
 * crystal icon and the value, and FinanceDivider separates the segments. The debt value turns the
 * negative-amount color only when it is above zero.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.FoodSellerOrganizationFinanceDto
import com.selnenix.vl.R

import java.text.NumberFormat
import java.util.Locale

/**
 * A null dto is allowed: every segment then shows a dash, and the debt keeps the primary color.
 */
@Composable
fun StorefrontFinanceBar(
    dto: FoodSellerOrganizationFinanceDto?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = StorefrontColors.cardBackground,
    ) {
        // The click handler sits on the inner Column, so a tap on the top divider, the padding or
        // any segment runs onClick.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HorizontalDivider(color = StorefrontColors.cardBorder)
            // navigationBarsPadding adds the system navigation bar inset, which keeps the values
            // above that bar when it overlaps the content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each segment has weight 1f, so the row's width is split into equal thirds
                // whatever the text length.
                FinanceSegment(
                    label = stringResource(R.string.food_seller_storefront_finance_balance),
                    value = formatTokens(dto?.tokens),
                    modifier = Modifier.weight(1f),
                )
                FinanceDivider()
                FinanceSegment(
                    label = stringResource(R.string.food_seller_storefront_finance_credit_limit),
                    value = formatTokens(dto?.postpayLimit),
                    modifier = Modifier.weight(1f),
                )
                FinanceDivider()
                FinanceSegment(
                    label = stringResource(R.string.food_seller_storefront_finance_debt),
                    value = formatTokens(dto?.postpayDebt),
                    modifier = Modifier.weight(1f),
                    color = if ((dto?.postpayDebt ?: 0) > 0) {
                        StorefrontColors.amountNegative
                    } else {
                        StorefrontColors.textPrimary
                    },
                )
            }
        }
    }
}

/**
 * A fixed 28dp height keeps the divider from stretching to the row's full height.
 */
@Composable
private fun FinanceDivider() {
    VerticalDivider(
        modifier = Modifier.height(28.dp),
        color = StorefrontColors.cardBorder,
    )
}

/**
 * The color parameter tints only the value text; the label always uses the secondary text color.
 */
@Composable
private fun FinanceSegment(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: androidx.compose.ui.graphics.Color = StorefrontColors.textPrimary,
) {
    Column(
        modifier = modifier.padding(horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = StorefrontColors.textSecondary,
            fontSize = 11.sp,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.height(3.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Color.Unspecified keeps the drawable's own colors, and the null content description
            // lets screen readers skip the decorative icon.
            Icon(
                painter = painterResource(id = R.drawable.ic_crystal),
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = androidx.compose.ui.graphics.Color.Unspecified,
            )
            Spacer(modifier = Modifier.size(4.dp))
            Text(
                text = value,
                color = color,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Groups thousands by Russian locale rules whatever the device locale, so 1234567 becomes 1 234
 * 567 with a space-like separator, and -5 becomes 0.
 */
private fun formatTokens(value: Int?): String {
    if (value == null) return "—"
    return NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"))
        .format(value.coerceAtLeast(0))
}
