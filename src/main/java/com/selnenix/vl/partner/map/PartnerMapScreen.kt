/*
 * Shows server-provided map HTML in a WebView, under a line with three counts from
 * PartnerMapViewModel. Loading starts once when the screen enters composition and again on each
 * press of the refresh button. Each new html string in the state is pushed into the WebView, with
 * an error line above it and a spinner during the first load.
 */
package com.selnenix.vl.partner.map

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerScreenHeader

/** The full-screen online map: couriers on line and points, with the three counts above it. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PartnerMapScreen(viewModel: PartnerMapViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.load() }
    Scaffold(
        topBar = { PartnerScreenHeader("Карта онлайн", onBack = onBack, actions = { IconButton(onClick = viewModel::load, content = refreshIconContent) }) },
        containerColor = PartnerColors.screenBackground,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(
                "Курьеров онлайн: ${state.couriersOnline} · Точек: ${state.pointsCount} · Активных заявок: ${state.activeRequests}",
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), color = PartnerColors.textSecondary, fontSize = 13.sp,
            )
            state.errorMessage?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = PartnerColors.error, fontSize = 13.sp) }
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // The WebView is created once by factory, with JavaScript on and a WebViewClient
                // set so pages load inside it. update runs on every recomposition.
                AndroidView(
                    factory = { context -> WebView(context).apply { settings.javaScriptEnabled = true; webViewClient = WebViewClient() } },
                    modifier = Modifier.fillMaxSize(),
                    update = { web ->
                        val html = state.html
                        if (!html.isNullOrBlank() && web.tag != html) {
                            // The tag remembers the last html loaded, so a recomposition with the
                            // same string skips reloading and the map is not reset. Null or blank
                            // html leaves the current page in place.
                            web.tag = html
                            // Loads the string as a text/html page in UTF-8 under a fixed base
                            // URL, against which relative references in the page resolve, with no
                            // history URL.
                            web.loadDataWithBaseURL("https://partner-app.example/", html, "text/html", "UTF-8", null)
                        }
                    },
                )
                // The spinner shows only before any html exists, so during a refresh the old map
                // stays visible without it.
                if (state.isLoading && state.html == null) CircularProgressIndicator(color = PartnerColors.info)
            }
        }
    }
}
