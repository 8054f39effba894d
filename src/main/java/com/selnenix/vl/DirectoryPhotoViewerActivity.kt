package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class DirectoryPhotoViewerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PHOTOS = "photos"
        const val EXTRA_INITIAL_INDEX = "initial_index"
        const val EXTRA_AUTHENTICATED = "authenticated"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Entries are trimmed, blanks dropped and duplicates removed, so indices refer to the
        // cleaned list.
        val photos = intent.getStringArrayListExtra(EXTRA_PHOTOS)
            ?.mapNotNull { it.trim().takeIf { value -> value.isNotBlank() } }
            ?.distinct()
            .orEmpty()

        // Negative values become 0; there is no upper clamp here.
        val initialIndex = intent.getIntExtra(EXTRA_INITIAL_INDEX, 0).coerceAtLeast(0)
        val authenticated = intent.getBooleanExtra(EXTRA_AUTHENTICATED, false)

        setContent {
            PhotoViewerContent(
                photos = photos,
                initialIndex = initialIndex,
                authenticated = authenticated,
                onClose = { finish() }
            )
        }
    }
}
