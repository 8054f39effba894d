/*
 * Shows a single image full screen, using a URL taken from the launching intent, and closes when
 * the image or the back control is tapped. resolveImageUrl passes local URIs through unchanged and
 * sends other URLs to NewsApi. The authenticated extra decides whether SecureDocumentImageLoader
 * or plain Glide loads the image, and both use the same placeholder drawable.
 */
package com.selnenix.vl

import android.os.Bundle
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

class CarpoolImageViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_carpool_image_viewer)
        WindowInsetsHelper.applyToContentRoot(this)

        val image = findViewById<ImageView>(R.id.carpoolImageViewerImage)
        val back = findViewById<ImageView>(R.id.carpoolImageViewerBack)
        // If the extra is missing, this becomes an empty string, so resolveImageUrl always
        // receives a non-null value.
        val rawUrlExtra = intent.getStringExtra(EXTRA_IMAGE_URL).orEmpty()
        val resolvedUrl = resolveImageUrl(rawUrlExtra)
        val authenticated = intent.getBooleanExtra(EXTRA_AUTHENTICATED, false)

        if (authenticated) {
            SecureDocumentImageLoader.load(image, resolvedUrl, R.drawable.img_ad_pharmacy)
        } else {
            Glide.with(this)
                .load(resolvedUrl)
                .placeholder(R.drawable.img_ad_pharmacy)
                .error(R.drawable.img_ad_pharmacy)
                .dontAnimate()
                .into(image)
        }

        back.setOnClickListener { finish() }
        image.setOnClickListener { finish() }
    }

    private fun resolveImageUrl(raw: String): String {
        val trimmed = raw.trim()
        // Content, file and resource URIs are matched without regard to case and are returned as
        // given, without going through NewsApi.
        if (trimmed.startsWith("content://", ignoreCase = true) ||
            trimmed.startsWith("file://", ignoreCase = true) ||
            trimmed.startsWith("android.resource://", ignoreCase = true)
        ) {
            return trimmed
        }
        // A null result from NewsApi becomes an empty string.
        return NewsApi.resolveMediaUrl(trimmed).orEmpty()
    }

    companion object {
        const val EXTRA_AUTHENTICATED = "authenticated"
        const val EXTRA_IMAGE_URL = "image_url"
    }
}
