/*
 * Handles a deep link whose path is d/<token>. It validates the token, reports the open in the
 * background, then opens that token's https details page in WebViewActivity and closes itself. It
 * shows no UI of its own, and an invalid link simply closes it.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlin.text.Regex

class DeliveryLinkActivity : Activity() {

    private companion object {
        /**
         * Six to sixteen ASCII letters or digits: "Ab12Cd" passes, while "ab" and "ab-12" fail.
         */
        private val TOKEN_PATTERN = Regex("^[A-Za-z0-9]{6,16}$")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        val token = extractToken(uri)
        if (token == null) {
            finish()
            return
        }

        // The instance is discarded and any failure is swallowed, so the link always goes on to
        // open.
        try {
            AuthRepositoryImpl(applicationContext)
        } catch (_: Throwable) {
        }

        // The report is not awaited and its errors are dropped, so the page opens even when the
        // call fails.
        Thread {
            try {
                CourierMobileApi.reportShareLinkOpen(token)
            } catch (_: Throwable) {
            }
        }.start()

        val url = Uri.Builder()
            .scheme("https")
            .authority("delivery-app.example")
            .appendPath("d")
            .appendPath(token)
            .appendQueryParameter("src", "app")
            .build()
            .toString()

        startActivity(WebViewActivity.newIntent(this, url, "Подробности доставки"))
        // Finishing here keeps this pass-through activity off the back stack.
        finish()
    }

    private fun extractToken(uri: Uri?): String? {
        val parts = uri?.pathSegments ?: return null
        if (parts.size != 2 || parts[0] != "d") return null
        val token = parts[1]
        return if (TOKEN_PATTERN.matches(token)) token else null
    }
}
