package com.selnenix.vl.home

/** Settings used by the banner carousel. */
data class BannerCarouselSettings(
    val autoPlay: Boolean = true,
    val intervalSeconds: Int = 10,
    val transition: String = "left",
    val durationMs: Int = 350,
    val manualSwipe: Boolean = true,
    val indicators: Boolean = true,
    val pauseOnInteraction: Boolean = true,
    val order: String = "sequential",
)
