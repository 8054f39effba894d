/*
 * Turns a post's raw display-mode string into one of four known modes and picks the drawable to
 * show for it.
 */
package com.selnenix.vl

object CommunityPostDisplayMode {
    const val PHOTO = "photo"
    const val PLACEHOLDER_STANDARD = "placeholder_standard"
    const val PLACEHOLDER_ALERT = "placeholder_alert"
    const val PLACEHOLDER_SEARCH = "placeholder_search"

    /**
     * Matching trims and lowercases, so " Placeholder_Alert " gives PLACEHOLDER_ALERT; null or
     * unknown values give PHOTO.
     */
    fun normalize(raw: String?): String {
        return when (raw?.trim()?.lowercase()) {
            PLACEHOLDER_STANDARD -> PLACEHOLDER_STANDARD
            PLACEHOLDER_ALERT -> PLACEHOLDER_ALERT
            PLACEHOLDER_SEARCH -> PLACEHOLDER_SEARCH
            else -> PHOTO
        }
    }

    /**
     * Any image wins over the mode; without one, PHOTO and standard both fall back to the standard
     * placeholder.
     */
    fun resolveDrawable(displayModeRaw: String?, hasImage: Boolean): Int {
        if (hasImage) return R.drawable.img_news_1
        return when (normalize(displayModeRaw)) {
            PLACEHOLDER_ALERT -> R.drawable.bg_community_placeholder_alert
            PLACEHOLDER_SEARCH -> R.drawable.bg_community_placeholder_search
            else -> R.drawable.bg_community_placeholder_standard
        }
    }
}
