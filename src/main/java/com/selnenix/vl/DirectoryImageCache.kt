/*
 * Shows directory images in an ImageView through Glide after turning raw URLs into loadable ones
 * with DirectoryApi.resolveMediaUrl. Both public entry points feed one private loader. When no
 * usable URL remains, that loader cancels the view's Glide request and sets the placeholder
 * directly. Otherwise the placeholder also serves as the loading and error image.
 */
package com.selnenix.vl

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

object DirectoryImageCache {

    fun load(imageView: ImageView, rawUrl: String?, placeholderRes: Int) {
        val resolved = DirectoryApi.resolveMediaUrl(rawUrl)
        loadResolved(imageView, resolved, placeholderRes)
    }

    fun loadWithFallback(imageView: ImageView, primaryRawUrl: String?, fallbackRawUrl: String?, placeholderRes: Int) {
        // The fallback is tried only when the primary resolves to null; a blank primary result
        // still wins and ends in the placeholder.
        val resolved = DirectoryApi.resolveMediaUrl(primaryRawUrl)
            ?: DirectoryApi.resolveMediaUrl(fallbackRawUrl)
        loadResolved(imageView, resolved, placeholderRes)
    }

    private fun loadResolved(imageView: ImageView, resolvedUrl: String?, placeholderRes: Int) {
        if (resolvedUrl.isNullOrBlank()) {
            // Clearing first keeps an earlier request for a reused view from later replacing the
            // placeholder.
            Glide.with(imageView).clear(imageView)
            imageView.setImageResource(placeholderRes)
            return
        }

        Glide.with(imageView)
            .load(resolvedUrl)
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .into(imageView)
    }
}
