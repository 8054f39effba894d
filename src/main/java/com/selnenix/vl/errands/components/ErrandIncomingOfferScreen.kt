/*
 * Renders an incoming errand offer from the view model's state flow as a full-screen column with a
 * header showing a countdown, then a card with the reward, route text and acceptance fee, and an
 * optional embedded route map. Each emission of vm.state recomposes the layout, so the countdown
 * label, loading spinner and banners follow the view model without any local state. While
 * state.errand is null, the header and card fall back to fallbackTitle and fallbackBody, and the
 * map is skipped. The screen takes no action on the offer itself: its two buttons only pass the
 * errand id to onOpenDetails or call onDismiss, leaving navigation to the caller.
 */
package com.selnenix.vl.errands.components

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.CourierRouteMapHtml
import com.selnenix.vl.courier.components.CourierInfoBanner
import com.selnenix.vl.courier.components.CourierPrimaryButton
import com.selnenix.vl.courier.components.CourierSecondaryButton
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandIncomingOfferViewModel

/**
 * The caller owns navigation: onOpenDetails receives the errand id taken from state, and onDismiss
 * is passed straight to the close button.
 */
@Composable
fun ErrandIncomingOfferScreen(
    vm: ErrandIncomingOfferViewModel,
    onOpenDetails: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Collecting the flow here makes every new state, including each countdown tick, recompose the
    // screen.
    val state by vm.state.collectAsState()
    ErrandsTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ErrandsColors.screenBackground)
                .safeDrawingPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no errand loaded yet, the header shows fallbackTitle instead of a
                    // public code.
                    Text(
                        text = state.errand?.publicCode ?: state.fallbackTitle,
                        color = ErrandsColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = ErrandsColors.tonalSurface
                    ) {
                        // Once isExpired is set, the chip switches to a fixed label in the error
                        // colour and stops showing secondsLeft.
                        Text(
                            text = if (state.isExpired) "Время вышло" else "${state.secondsLeft} с",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (state.isExpired) ErrandsColors.errorText else ErrandsColors.accent,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                CourierSectionCard {
                    // The reward is divided by 100 before display; without an errand, this line
                    // shows fallbackTitle, the same string as the header.
                    Text(
                        text = state.errand?.let { "${it.rewardKopecks / 100} ₽" } ?: state.fallbackTitle,
                        color = ErrandsColors.accent,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Capped at three lines with an ellipsis, so long addresses cannot push the
                    // buttons off screen.
                    Text(
                        text = state.errand?.let { "${it.pickupAddress} → ${it.dropoffAddress}" } ?: state.fallbackBody,
                        color = ErrandsColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3
                    )
                    // Shown only when a description exists and contains non-whitespace text; an
                    // empty or blank one adds neither the spacer nor the text.
                    state.errand?.description?.takeIf { it.isNotBlank() }?.let { description ->
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = description,
                            color = ErrandsColors.textSecondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                    // The fee line appears only once an errand is present, so there is no fallback
                    // text for it.
                    state.errand?.let { errand ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Комиссия за принятие: ${errand.acceptanceFeeTokens} 💎",
                            color = ErrandsColors.textSecondary,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                    // The spinner sits inside the card below the offer details and is independent
                    // of whether errand is present.
                    if (state.loading) {
                        Spacer(modifier = Modifier.height(10.dp))
                        CircularProgressIndicator(modifier = Modifier.height(20.dp))
                    }
                }
                // The error banner and the taken-by-other banner can appear together, because the
                // two checks are separate.
                state.error?.let {
                    CourierInfoBanner(text = it, isError = true, icon = Icons.Default.ErrorOutline)
                }
                if (state.takenByOther) {
                    CourierInfoBanner(
                        text = "Поручение уже забрал другой курьер",
                        icon = Icons.Default.Bolt
                    )
                }
                // The route map is shown only when both latitudes are real numbers
                state.errand?.takeIf { it.pickupLat.isFinite() && it.dropoffLat.isFinite() }?.let { errand ->
                    val html = CourierRouteMapHtml.build(
                        errand.pickupLat,
                        errand.pickupLng,
                        errand.dropoffLat,
                        errand.dropoffLng,
                        errand.dropoffAddress,
                        null,
                        true
                    )
                    // The fixed 220 dp height and rounded clip bound the WebView, which would
                    // otherwise size itself to its content.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp)
                            .clip(RoundedCornerShape(18.dp))
                    ) {
                        // The factory builds the WebView once; update loads the page and runs
                        // again on recomposition, reloading it when given a new html string.
                        AndroidView(
                            factory = { context ->
                                WebView(context).apply {
                                    // The generated map page is loaded as HTML with scripts, so
                                    // JavaScript and DOM storage are switched on before loading.
                                    settings.javaScriptEnabled = true
                                    settings.domStorageEnabled = true
                                    // A plain WebViewClient keeps page navigation inside this view
                                    // rather than handing links to an external browser.
                                    webViewClient = WebViewClient()
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            update = { webView ->
                                webView.loadDataWithBaseURL(
                                    "file:///android_asset/",
                                    html,
                                    "text/html",
                                    "utf-8",
                                    null
                                )
                            }
                        )
                    }
                }
                // Disabled when errandId is zero or negative, or once another courier has taken
                // the errand; the click reads errandId from the latest composed state.
                CourierPrimaryButton(
                    text = "Подробно",
                    onClick = { onOpenDetails(state.errandId) },
                    enabled = state.errandId > 0 && !state.takenByOther
                )
                // Closing is always available, even after expiry or when the errand was taken.
                CourierSecondaryButton(text = "Закрыть", onClick = onDismiss)
            }
        }
    }
}
