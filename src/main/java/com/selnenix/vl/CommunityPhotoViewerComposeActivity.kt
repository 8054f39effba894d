/*
 * Shows photo URLs full screen from a chosen start position. The companion's intent factory packs
 * the URLs and start index as extras, and onCreate reads them back, drops blank URLs, clamps the
 * index and passes both to the Compose viewer, with finish as the back action.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

/** Полноэкранный просмотр фото сообщества на Compose. */
class CommunityPhotoViewerComposeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // Blank entries are removed before the index is clamped, so the index counts positions in
        // this filtered list rather than in the list given to the factory.
        val urls = intent.getStringArrayListExtra(EXTRA_URLS).orEmpty().filter { it.isNotBlank() }
        // Clamps to the last valid position, for example index 5 with 3 URLs gives 2; with no URLs
        // the upper bound becomes 0.
        val index = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, (urls.size - 1).coerceAtLeast(0))
        setContent {
            CommunityComposeSharedTheme {
                CommunityPhotoViewerScreen(
                    imageUrls = urls,
                    initialIndex = index,
                    onBack = ::finish,
                )
            }
        }
    }

    companion object {
        private const val EXTRA_URLS = "community_photo_urls"
        private const val EXTRA_INDEX = "community_photo_index"

        fun intent(activity: Activity, urls: List<String>, startIndex: Int): Intent =
            Intent(activity, CommunityPhotoViewerComposeActivity::class.java)
                .putStringArrayListExtra(EXTRA_URLS, ArrayList(urls))
                .putExtra(EXTRA_INDEX, startIndex)
    }
}
