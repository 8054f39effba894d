/*
 * Renders a home-screen card for a seller's storefront: a header with title and subtitle, three
 * order-count stats, and a tappable row with the free courier count. HomeStorefrontCard holds no
 * state of its own. The caller owns the selected organization id, the loading flag and the picker
 * visibility, and every tap is passed back through a callback. When showPicker is set and there
 * are at least two choices, the card also composes StorefrontPickerDialog. The dialog sends
 * selection and dismissal to onStorefrontSelected and onPickerDismiss, so the caller must clear
 * showPicker to close it.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.FoodSellerHomeStorefrontBannerDto
import com.selnenix.vl.FoodSellerHomeStorefrontChoiceDto
import com.selnenix.vl.R
import com.selnenix.vl.home.HomeC

@Composable
fun HomeStorefrontCard(
    banner: FoodSellerHomeStorefrontBannerDto,
    choices: List<FoodSellerHomeStorefrontChoiceDto>,
    selectedOrgId: Int?,
    isLoading: Boolean,
    showPicker: Boolean,
    onCardClick: () -> Unit,
    onDeliveriesClick: () -> Unit,
    onSwitchClick: () -> Unit,
    onStorefrontSelected: (Int) -> Unit,
    onPickerDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolves selectedOrgId against choices. The result is null when the id is null or has no
    // match, for example id 7 with choices 3 and 5, and then the title and subtitle use their
    // fallbacks.
    val selected = selectedOrgId?.let { id -> choices.find { it.organizationId == id } }

    // This uses the same two-or-more condition as the "Сменить" link at 104. With a single choice,
    // a true showPicker composes nothing.
    if (showPicker && choices.size > 1) {
        StorefrontPickerDialog(
            choices = choices,
            selectedOrgId = selectedOrgId,
            onSelect = onStorefrontSelected,
            onDismiss = onPickerDismiss,
        )
    }

    // The title comes first from the banner, then from the selected choice, then from a fixed
    // fallback. Blank strings count as missing, so a banner title of "  " falls through to the
    // next source.
    val title = banner.storefrontTitle?.takeIf { it.isNotBlank() }
        ?: selected?.storefrontTitle?.takeIf { it.isNotBlank() }
        ?: "Моя точка"
    // Loading is checked first, so the loading text replaces the organization name even when a
    // selection is known.
    val subtitle = when {
        isLoading -> "Загрузка…"
        // The == true comparison turns a null selection or a null name into false, so those cases
        // reach the fallback.
        selected?.organizationName?.isNotBlank() == true -> selected.organizationName
        else -> "Торговая точка"
    }
    val cardShape = RoundedCornerShape(20.dp)
    val isDarkTheme = isSystemInDarkTheme()
    val cardElevation = if (isDarkTheme) 0.dp else 2.dp

    // The modifier order matters. Shadow comes before clip so the shadow is drawn outside the
    // clipped shape. Clip comes before background and clickable so both fill the rounded shape.
    // Padding comes last, so it sits inside the background and is part of the tappable area.
    val cardModifier = modifier
        .fillMaxWidth()
        .shadow(elevation = cardElevation, shape = cardShape)
        .clip(cardShape)
        .background(MaterialTheme.colorScheme.surface)
        .clickable(onClick = onCardClick)
        .padding(16.dp)

    Column(modifier = cardModifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left over, which pushes the switch
            // link to the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = HomeC.textPrimary,
                )
                Text(
                    text = subtitle,
                    fontSize = 13.sp,
                    color = HomeC.textSecondary,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            if (choices.size > 1) {
                // The padding is applied after clickable, so it enlarges the link's touch target
                // rather than shrinking it.
                Text(
                    text = "Сменить",
                    color = HomeC.textLink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onSwitchClick)
                        .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // While loading, each stat shows an ellipsis instead of the banner's count.
            StorefrontStat("Новые", if (isLoading) "…" else banner.newCount.toString())
            StorefrontStat("Готовятся", if (isLoading) "…" else banner.preparingCount.toString())
            StorefrontStat("Доставка", if (isLoading) "…" else banner.deliveryCount.toString())
        }

        Spacer(modifier = Modifier.height(14.dp))

        // This row has its own clickable, nested inside the card's. A tap here goes to
        // onDeliveriesClick, not to onCardClick.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(HomeC.fieldBg)
                .clickable(onClick = onDeliveriesClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_quick_courier_call),
                contentDescription = null,
                tint = HomeC.textSecondary,
                modifier = Modifier.size(20.dp),
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) pushes the count and the chevron to the end of the row.
            Text(
                text = "Свободных курьеров:",
                fontSize = 13.sp,
                color = HomeC.textSecondary,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = if (isLoading) "…" else banner.freeCourierCallsCount.toString(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = HomeC.textPrimary,
            )
            Icon(
                painter = painterResource(R.drawable.baseline_chevron_right_24),
                contentDescription = null,
                tint = HomeC.textHint,
                modifier = Modifier
                    .size(18.dp)
                    .padding(start = 4.dp),
            )
        }
    }
}

/**
 * Lays out one label above its bold value, centered horizontally. The parent row's SpaceEvenly
 * spaces the three stats.
 */
@Composable
private fun StorefrontStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            fontSize = 13.sp,
            color = HomeC.textSecondary,
        )
        Text(
            text = value,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = HomeC.textPrimary,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

@Composable
private fun StorefrontPickerDialog(
    choices: List<FoodSellerHomeStorefrontChoiceDto>,
    selectedOrgId: Int?,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // confirmButton is empty because tapping a row is the selection. onSelect only reports the
    // organization id and does not dismiss the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена")
            }
        },
        title = { Text("Выберите торговую точку") },
        text = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.45f).dp)
                    .testTag("storefront-picker-list"),
            ) {
                // Items are keyed by organizationId. LazyColumn requires unique keys, so choices
                // must not repeat an organization id.
                items(
                    count = choices.size,
                    key = { choices[it].organizationId },
                ) { index ->
                    val c = choices[index]
                    // An active and open choice shows "Открыта", an active but not open choice
                    // shows "Закрыта", and an inactive choice shows "Неактивна" whatever isOpen
                    // is.
                    val status = when {
                        c.isActive && c.isOpen -> "Открыта"
                        c.isActive -> "Закрыта"
                        else -> "Неактивна"
                    }
                    // The whole entry is one click target. Its test tag embeds the organization
                    // id, so tests can address a single choice.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(c.organizationId) }
                            .testTag("storefront-choice-${c.organizationId}")
                            .padding(vertical = 12.dp),
                    ) {
                        Text(
                            text = c.storefrontTitle?.takeIf { it.isNotBlank() } ?: "Торговая точка",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        // A null organization name renders as an empty text line.
                        Text(
                            text = c.organizationName.orEmpty(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        // Only the entry whose id equals selectedOrgId gets the marker. A null
                        // selectedOrgId marks no entry.
                        val selectedTag = if (selectedOrgId == c.organizationId) " · Выбрана" else ""
                        Text(
                            text = status + selectedTag,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}
