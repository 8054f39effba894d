/*
 * Pairs a list of image URL strings with one selected index.
 */
package com.selnenix.vl.news.detail.components

internal data class FullscreenGallery(
    val imageUrls: List<String>,
    val selectedIndex: Int
)
