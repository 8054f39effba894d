/*
 * The in-app browser of WebViewActivity: a top bar with the title (or the page's own title) and
 * the page, with JavaScript, storage and the shared cookie store, so portal pages open with the
 * session the app put there. Back goes back in the page's history first, then leaves. A file the
 * page answers with goes to the system's downloads.
 */
package com.selnenix.vl

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.ui.KupolTopBar

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(url: String, title: String, onBack: () -> Unit) {
    var webView by remember { mutableStateOf<WebView?>(null) }
    var pageTitle by remember { mutableStateOf("") }
    var progress by remember { mutableStateOf(0) }
    val back = { webView?.takeIf { it.canGoBack() }?.goBack() ?: onBack() }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize()) {
        KupolTopBar(title = title.ifBlank { pageTitle }, onBack = back)
        if (progress < 100) LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
        Box(Modifier.fillMaxSize()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        webViewClient = WebViewClient()
                        // An address that answers with a file (the pass PDF) is handed to the system's
                        // downloads, with the session cookie the page would have sent.
                        setDownloadListener { fileUrl, userAgent, disposition, mimeType, _ ->
                            context.getSystemService(DownloadManager::class.java).enqueue(
                                DownloadManager.Request(Uri.parse(fileUrl))
                                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(fileUrl))
                                    .addRequestHeader("User-Agent", userAgent)
                                    .setMimeType(mimeType)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(fileUrl, disposition, mimeType))
                            )
                        }
                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView, newProgress: Int) { progress = newProgress }
                            override fun onReceivedTitle(view: WebView, title: String?) { pageTitle = title.orEmpty() }
                        }
                        loadUrl(url)
                        webView = this
                    }
                },
            )
        }
    }
}
