package com.selnenix.vl.profile.components

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.ui.KupolTopBar
import kotlinx.coroutines.delay

/**
 * T-Bank Checkout в [WebView]. На сценарий "kupol://payment/success/{paymentId}"
 * перехватываем и зовём [onResult] с `true`; на "kupol://payment/fail/{paymentId}" `false`.
 * Кнопка «назад» в шапке вызывает [onCancel].
 *
 * Поведение: загрузка `url` в WebView, перехват навигации для возврата через deep link.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PaymentWebViewScreen(
    url: String,
    onResult: (success: Boolean, paymentId: Int) -> Unit,
    onCancel: () -> Unit
) {
    // Holds the first parsed outcome as (success, paymentId), or null if there is none yet.
    // Nothing here resets it, so links that arrive after one is set are ignored.
    var resultOnce by remember { mutableStateOf<Pair<Boolean, Int>?>(null) }

    // Restarts whenever resultOnce changes, and the initial null run does nothing. If the screen
    // leaves composition during the 3000 ms delay, the coroutine is cancelled and onResult is
    // never called.
    LaunchedEffect(resultOnce) {
        resultOnce?.let { (ok, id) ->
            // Пауза перед возвратом результата.
            delay(3000); onResult(ok, id)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(ProfileColors.screenBackground)
    ) {
        KupolTopBar(
            title = "Оплата",
            subtitle = "Безопасная оплата T-Bank",
            onBack = onCancel
        )

        // Remembered per url, so a new url builds a new factory lambda, which loads that url when
        // AndroidView creates the view.
        val factory: (Context) -> WebView = remember(url) {
            { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            // A null request lets the WebView load the page normally.
                            val u = request?.url ?: return false
                            if (u.scheme == "kupol" && u.host == "payment") {
                                if (resultOnce == null) {
                                    val segs = u.pathSegments
                                    // ["success", "PaymentId"] или ["fail", ...]
                                    val action = segs.getOrNull(0)?.lowercase()
                                    val pid = segs.getOrNull(1)?.toIntOrNull() ?: 0
                                    // The action is lowercased, so "SUCCESS" also matches. Any
                                    // other action leaves resultOnce null, so a later link can
                                    // still set it.
                                    if (action == "success") resultOnce = true to pid
                                    else if (action == "fail") resultOnce = false to pid
                                }
                                return true
                            }
                            // Any other URL, including other kupol hosts, loads in the WebView.
                            return false
                        }
                    }
                    loadUrl(url)
                }
            }
        }
        // weight(1f) gives the WebView all the height left below the top bar.
        AndroidView(
            factory = factory,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .navigationBarsPadding()
        )
    }
}
