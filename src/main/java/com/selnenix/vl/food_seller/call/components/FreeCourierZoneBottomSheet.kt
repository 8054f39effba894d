/*
 * Shows a full-height modal sheet listing courier zones as radio rows, with each row's price text
 * and optional crystal icon worked out by formatFreeCourierZonePrice from the shared price, error
 * and base-price inputs. Tapping a row only reports the zone id through onSelect. The sheet keeps
 * no selection of its own, so the highlight moves only when the caller passes a new
 * selectedZoneId. Zones with boundary GeoJSON get a map button that stores the zone in local
 * previewZone state. While that state is non-null, an AlertDialog drawn after the sheet renders
 * the boundary in a WebView. Closing the dialog clears previewZone and leaves the sheet open,
 * while closing the sheet calls onDismiss.
 */
package com.selnenix.vl.food_seller.call.components

import android.graphics.Color
import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.CourierZoneBoundaryMapHtml
import com.selnenix.vl.FoodSellerCourierZoneDto
import com.selnenix.vl.PartnerMapTileCache
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.call.formatFreeCourierZonePrice

/**
 * zoneFitLabel defaults to returning null for every id, so callers that omit it get no fit line
 * under any zone.
 */
@Composable
fun FreeCourierZoneBottomSheet(
    zones: List<FoodSellerCourierZoneDto>,
    selectedZoneId: Int?,
    zonePriceMap: Map<Int, Int>,
    zoneErrorMap: Map<Int, Boolean>,
    basePriceTokens: Int?,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    zoneFitLabel: (Int) -> String? = { null }
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Holds the zone whose boundary map is being previewed. It is remembered across recompositions
    // but resets when this composable leaves composition.
    var previewZone by remember { mutableStateOf<FoodSellerCourierZoneDto?>(null) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = FreeCourierColors.cardBackground
    ) {
        Column(modifier = Modifier.navigationBarsPadding()) {
            Text(
                text = "Выберите зону доставки",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = FreeCourierColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            HorizontalDivider(color = FreeCourierColors.cardBorder)
            LazyColumn {
                // Rows are keyed by zone id, so ids must be unique within zones, because
                // LazyColumn rejects duplicate keys.
                items(zones, key = { it.id }) { zone ->
                    val selected = zone.id == selectedZoneId
                    // The result is used as given: its text goes into the price label, and
                    // showCrystalIcon decides whether the icon follows it.
                    val display = formatFreeCourierZonePrice(zone.id, zonePriceMap, zoneErrorMap, basePriceTokens)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(zone.id) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio's own onClick repeats the row's handler, so a tap landing on
                        // the radio itself still selects the zone.
                        RadioButton(
                            selected = selected,
                            onClick = { onSelect(zone.id) },
                            colors = RadioButtonDefaults.colors(selectedColor = FreeCourierColors.primaryBlue)
                        )
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // A blank title such as "  " falls back to the default-zone label.
                            Text(
                                text = zone.title.ifBlank { "Зона по умолчанию" },
                                color = if (selected) FreeCourierColors.primaryBlue else FreeCourierColors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                            )
                            // The description line appears only when it is non-blank after
                            // trimming, so a null or "  " description hides it. The `!!` below is
                            // therefore reached only with a non-null value.
                            if (zone.description?.trim().orEmpty().isNotBlank()) {
                                Text(
                                    text = zone.description!!.trim(),
                                    color = FreeCourierColors.textSecondary,
                                    fontSize = 12.sp,
                                    maxLines = 2
                                )
                            }
                            // The label is queried per zone on every composition of the row; a
                            // null or blank result shows nothing.
                            val fitLabel = zoneFitLabel(zone.id)
                            if (!fitLabel.isNullOrBlank()) {
                                Text(
                                    text = fitLabel,
                                    color = FreeCourierColors.primaryBlue,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = display.text,
                                color = FreeCourierColors.textSecondary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            if (display.showCrystalIcon) {
                                Spacer(Modifier.width(4.dp))
                                Icon(
                                    painter = painterResource(R.drawable.ic_crystal),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = FreeCourierColors.crystalPurple
                                )
                            }
                            // The map button is offered only when the zone has non-blank boundary
                            // data, so the dialog is never opened for a zone without it.
                            if (!zone.boundaryGeoJson.isNullOrBlank()) {
                                Spacer(Modifier.width(8.dp))
                                // Setting previewZone opens the dialog further down while the
                                // sheet stays open underneath.
                                TextButton(onClick = { previewZone = zone }) {
                                    Text(
                                        text = "Карта",
                                        color = FreeCourierColors.primaryBlue,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    }
                    HorizontalDivider(color = FreeCourierColors.cardBorder)
                }
                item {
                    // A trailing spacer adds room after the last zone's divider.
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
    // The delegated state is copied into a local val so that it smart-casts to non-null inside the
    // dialog lambdas.
    val zone = previewZone
    if (zone != null) {
        // The dialog is composed outside the sheet's content, so it can appear over the sheet;
        // both its dismiss paths just clear previewZone.
        AlertDialog(
            onDismissRequest = { previewZone = null },
            confirmButton = {
                TextButton(onClick = { previewZone = null }) {
                    Text("ОК", color = FreeCourierColors.primaryBlue, fontWeight = FontWeight.SemiBold)
                }
            },
            title = {
                Text(
                    text = zone.title.ifBlank { "Зона доставки" },
                    color = FreeCourierColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            text = {
                val html = CourierZoneBoundaryMapHtml.build(
                    boundaryGeoJson = zone.boundaryGeoJson.orEmpty(),
                    title = zone.title
                )
                AndroidView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(360.dp),
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // The factory runs only when the WebView is created, and there is no
                            // update block, so the HTML built above is loaded once per dialog
                            // opening.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            @Suppress("DEPRECATION")
                            settings.allowFileAccess = true
                            // Overscroll effects are turned off so dragging the map past its edges
                            // shows no glow or stretch.
                            overScrollMode = WebView.OVER_SCROLL_NEVER
                            setBackgroundColor(Color.parseColor("#EAF1F8"))
                            // Page loading and resource requests go through the client supplied by
                            // PartnerMapTileCache.webViewClient for this context.
                            webViewClient = PartnerMapTileCache.webViewClient(ctx)
                            // Using the asset folder as the base URL makes relative references
                            // inside the generated HTML resolve against the app's assets. The null
                            // history URL leaves no back entry.
                            loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
                        }
                    }
                )
            },
            containerColor = FreeCourierColors.cardBackground
        )
    }
}
