/*
 * Loads document images into an ImageView through Glide, with the app's mobile headers on every
 * request. Credentials are attached only for HTTPS portal URLs, as the access token and a web
 * session cookie. Raw values are made absolute first, and anything unusable shows the placeholder.
 * Nothing is kept in Glide's disk or memory cache.
 */
package com.selnenix.vl

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.net.URI

object SecureDocumentImageLoader {
    fun load(imageView: ImageView, rawUrl: String?, placeholderRes: Int) {
        val context = imageView.context
        val model = buildGlideModel(context, rawUrl)
        // The pending request is cleared first so that a reused view doesn't go on to show an
        // earlier image.
        if (model == null) {
            Glide.with(imageView).clear(imageView)
            imageView.setImageResource(placeholderRes)
            return
        }
        Glide.with(imageView)
            .load(model)
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .dontAnimate()
            .into(imageView)
    }

    fun buildGlideModel(context: Context, rawUrl: String?): GlideUrl? {
        val absoluteUrl = toAbsoluteUrl(rawUrl) ?: return null
        val authRepository = AuthRepositoryImpl(context.applicationContext)
        val headers = LazyHeaders.Builder()
            .addHeader("X-Selnenix-Mobile-App", "android-webview")
            .addHeader("X-Selnenix-Mobile-Version", "1.5.75")
            .addHeader("X-Selnenix-Mobile-Version-Code", "10575")

        // Plain http and other hosts get only the mobile headers, never the token or the cookie.
        if (isPortalHttpsUrl(absoluteUrl)) {
            authRepository.getAccessToken()?.let { token ->
                headers.addHeader("Authorization", "Bearer $token")
            }
            resolveWebSessionCookie(authRepository)?.let { cookie ->
                headers.addHeader("Cookie", cookie)
            }
        }

        return GlideUrl(absoluteUrl, headers.build())
    }

    private fun isPortalHttpsUrl(url: String): Boolean {
        // A URL that can't be parsed gives false, and so does a null host, because the nullable
        // equals returns false.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("portal.example", ignoreCase = true)
    }

    fun toAbsoluteUrl(rawUrl: String?): String? {
        val clean = rawUrl?.trim().orEmpty()
        if (clean.isBlank() || clean.equals("null", ignoreCase = true)) return null
        return when {
            clean.startsWith("http://") || clean.startsWith("https://") -> clean
            clean.startsWith("/") -> "https://portal.example$clean"
            else -> "https://portal.example/$clean"
        }
    }
}
