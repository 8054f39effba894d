/*
 * Renders the free-courier delivery-zone card from a FreeCourierUiState, choosing one of two
 * layouts by state.automaticZone. The automatic layout derives a zone title, a price line and an
 * optional retry button entirely from the state's loading, coordinate and error fields. The manual
 * layout shows a tappable header that calls onZoneClick, then the selected zone's description and
 * price, then fit, error and resolution notes and an animated zoneError line. The card holds no
 * state of its own, so every value is recomputed from state on each recomposition. Price, label
 * and warning text come from the imported freeCourierZone helpers.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.food_seller.call.FreeCourierUiState
import com.selnenix.vl.food_seller.call.formatFreeCourierZonePrice
import com.selnenix.vl.food_seller.call.freeCourierZoneFitLabel
import com.selnenix.vl.food_seller.call.freeCourierZonePriceErrorText
import com.selnenix.vl.food_seller.call.freeCourierZoneResolutionWarning

/**
 * Callers own all state and react through the two callbacks; onRetryClick defaults to a no-op, so
 * the retry button does nothing unless a handler is passed.
 */
@Composable
fun FreeCourierZoneCard(
    state: FreeCourierUiState,
    onZoneClick: () -> Unit,
    modifier: Modifier = Modifier,
    onRetryClick: () -> Unit = {}
) {
    // Both branches wrap the same FreeCourierCard with identical outer padding; only the inner
    // content differs.
    if (state.automaticZone) {
        FreeCourierCard(
            modifier = modifier
                .padding(horizontal = 14.dp)
                .padding(top = 8.dp)
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                // While a quote is loading the title is a placeholder even if a zone is already
                // selected; otherwise a null selectedZone falls back to the undetermined-zone
                // text.
                val zoneTitle = when {
                    state.isZoneQuoteLoading -> "Определяем зону…"
                    else -> state.selectedZone?.title ?: "Зона не определена"
                }

                Text(
                    zoneTitle,
                    color = FreeCourierColors.textPrimary,
                    fontWeight = FontWeight.SemiBold
                )

                Text(
                    "Определена автоматически",
                    color = FreeCourierColors.textSecondary,
                    fontSize = 12.sp
                )

                // The error text is picked by precedence: a general zoneError wins first. Next
                // comes a per-zone preview error, when zoneErrorMap marks the selected id true.
                // Last is a generic failure message, when coordinates exist, loading has finished
                // and selectedZonePriceTokens is still null. A null result means there is no
                // error. Example: zoneError is null and zoneErrorMap["z1"] is true for
                // selectedZoneId "z1", which yields
                // freeCourierZonePriceErrorText(zonePreviewErrors["z1"]).
                val priceText = state.zoneError
                    ?: state.selectedZoneId
                        ?.takeIf { state.zoneErrorMap[it] == true }
                        ?.let { freeCourierZonePriceErrorText(state.zonePreviewErrors[it]) }
                    ?: if (state.hasDeliveryCoordinates && !state.isZoneQuoteLoading &&
                        state.selectedZonePriceTokens == null
                    ) {
                        "Не удалось рассчитать стоимость для этой точки"
                    } else {
                        null
                    }

                // Missing coordinates and loading outrank any error, so an error stays hidden
                // until a point exists and the quote has finished. The else branch is reached only
                // with coordinates, no loading and a null priceText. By the third fallback above,
                // that means the token count is non-null there. Example: with 120 tokens the line
                // reads "from 120 💎".
                val finalPriceText = when {
                    !state.hasDeliveryCoordinates -> "Укажите точку доставки для расчёта стоимости"
                    state.isZoneQuoteLoading -> "Рассчитываем стоимость…"
                    priceText != null -> priceText
                    else -> "Стоимость доставки от ${state.selectedZonePriceTokens} 💎"
                }

                // This is the same three-part condition that guards the retry button below, so red
                // price text and the retry button always appear together; change both if either
                // changes.
                val priceColor = if (priceText != null && state.hasDeliveryCoordinates && !state.isZoneQuoteLoading) {
                    FreeCourierColors.error
                } else {
                    FreeCourierColors.textPrimary
                }

                Text(
                    finalPriceText,
                    color = priceColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )

                if (priceText != null && state.hasDeliveryCoordinates && !state.isZoneQuoteLoading) {
                    // The retry button is disabled while state.isBusy is true, but it stays
                    // visible.
                    TextButton(onClick = onRetryClick, enabled = !state.isBusy) {
                        ComposableSingletonsFreeCourierZoneCard.retryCalculationButtonLabel(this)
                    }
                }
            }
        }
    } else {
        FreeCourierCard(
            modifier = modifier
                .padding(horizontal = 14.dp)
                .padding(top = 8.dp)
        ) {
            Column {
                // The header row is the tap target for choosing a zone. Clipping before clickable
                // keeps the ripple inside the card's rounded top corners. The row is clickable
                // only when zones exist and the state is not busy.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                        .clickable(
                            enabled = !state.automaticZone && state.zones.isNotEmpty() && !state.isBusy,
                            onClick = onZoneClick
                        )
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            if (state.automaticZone) "Зона определена автоматически" else "Зона доставки",
                            color = FreeCourierColors.textHint,
                            fontSize = 11.sp
                        )

                        // With no zones, the "no active zones" text wins even if selectedZone is
                        // set. A blank zone title falls back to the default-zone label. The text
                        // turns red whenever zoneError is set.
                        Text(
                            when {
                                state.zones.isEmpty() -> "Нет активных зон"
                                state.selectedZone != null ->
                                    state.selectedZone!!.title.ifBlank { "Зона по умолчанию" }
                                state.automaticZone -> "Укажите точку доставки"
                                else -> "Выберите зону"
                            },
                            color = if (state.zoneError != null) FreeCourierColors.error else FreeCourierColors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    // The expand arrow marks the row as opening a picker, and it is hidden when
                    // there is nothing to pick.
                    if (state.zones.isNotEmpty() && !state.automaticZone) {
                        Icon(
                            Icons.Default.ExpandMore,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = FreeCourierColors.textSecondary
                        )
                    }
                }

                // The whole description-and-price block is skipped when no zone is selected.
                state.selectedZone?.let { zone ->
                    val description = zone.description?.trim().orEmpty()
                    // formatFreeCourierZonePrice combines the zone id, the price and error maps
                    // and the base price into display text plus a showCrystalIcon flag, both used
                    // below.
                    val priceDisplay = formatFreeCourierZonePrice(
                        zone.id,
                        state.zonePriceMap,
                        state.zoneErrorMap,
                        if (state.automaticZone) null else state.zoneBasePriceTokens
                    )

                    if (description.isNotBlank()) {
                        HorizontalDivider(color = FreeCourierColors.cardBorder)
                    } else {
                        HorizontalDivider(color = FreeCourierColors.cardBorder)
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A description takes the free width, capped at two lines, with an 8dp gap
                        // before the price. Without one, a weighted Spacer pushes the price to the
                        // right edge.
                        if (description.isNotBlank()) {
                            Text(
                                description,
                                modifier = Modifier.weight(1f),
                                color = FreeCourierColors.textSecondary,
                                fontSize = 12.sp,
                                maxLines = 2
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        } else {
                            Spacer(modifier = Modifier.weight(1f))
                        }

                        // A 14dp spinner replaces the price text and icon while a quote is
                        // loading.
                        if (state.isZoneQuoteLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                strokeWidth = 1.5.dp
                            )
                        } else {
                            val priceLabelPrefix = if (state.automaticZone) "Стоимость доставки от " else ""
                            Text(
                                priceLabelPrefix + priceDisplay.text,
                                color = FreeCourierColors.textSecondary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )

                            // The crystal icon and its 4dp gap are drawn only when the formatter
                            // sets showCrystalIcon.
                            if (priceDisplay.showCrystalIcon) {
                                Spacer(modifier = Modifier.width(4.dp))
                                Icon(
                                    painter = painterResource(R.drawable.ic_crystal),
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = FreeCourierColors.crystalPurple
                                )
                            }
                        }
                    }
                }

                // fitLabel is null when no zone is selected, so no fit note is shown.
                val fitLabel = state.selectedZoneId?.let {
                    freeCourierZoneFitLabel(
                        it,
                        state.zoneAddressFit,
                        state.zoneResolution
                    )
                }

                // This is the same per-zone error lookup as in the automatic layout, but without
                // zoneError precedence, because zoneError gets its own animated line at the
                // bottom.
                val errorText = state.selectedZoneId
                    ?.takeIf { state.zoneErrorMap[it] == true }
                    ?.let { errorZoneId ->
                        freeCourierZonePriceErrorText(state.zonePreviewErrors[errorZoneId])
                    }

                // The resolution warning depends only on zoneResolution, so it can show even with
                // no zone selected.
                val resolutionText = freeCourierZoneResolutionWarning(state.zoneResolution)

                // listOfNotNull drops absent notes, so zero to three lines render, always in the
                // order fit, error, resolution, each with its own colour.
                listOfNotNull(
                    fitLabel?.let { it to FreeCourierColors.primaryBlue },
                    errorText?.let { it to FreeCourierColors.textSecondary },
                    resolutionText?.let { it to FreeCourierColors.error }
                ).forEach { (text, color) ->
                    Text(
                        text,
                        modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 6.dp),
                        color = color,
                        fontSize = 11.sp
                    )
                }

                // AnimatedVisibility keeps composing its content during fadeOut after zoneError
                // turns null. The empty-string fallback keeps Text valid for that frame span.
                AnimatedVisibility(
                    visible = state.zoneError != null,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Text(
                        state.zoneError ?: "",
                        modifier = Modifier.padding(start = 14.dp, bottom = 8.dp),
                        color = FreeCourierColors.error,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
