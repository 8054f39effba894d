/*
 * Shows photos full screen, one per page, that the user can swipe through. The activity reads a
 * list of URLs, a starting index and an authenticated flag from its intent, then cleans the URLs
 * and passes them to PhotoViewerContent. PhotoViewerContent wraps an ImageView for each page. It
 * loads the image through SecureDocumentImageLoader when the flag is set and through
 * DirectoryImageCache otherwise. A close button and a page counter sit over the pager.
 */
package com.selnenix.vl

import android.os.Bundle
import android.widget.ImageView
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.max

class DirectoryPhotoViewerActivity : AppCompatActivity() {

    /**
     * Intent extra keys that callers use to fill in the photo list, starting index and
     * authenticated flag.
     */
    companion object {
        const val EXTRA_PHOTOS = "photos"
        const val EXTRA_INITIAL_INDEX = "initial_index"
        const val EXTRA_AUTHENTICATED = "authenticated"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, so the overlay controls below apply
        // statusBarsPadding to stay clear of the status bar.
        enableEdgeToEdge()

        // Entries are trimmed and blank ones dropped, then duplicates are removed, keeping the
        // first occurrence. A missing extra gives an empty list.
        val photos = intent.getStringArrayListExtra(EXTRA_PHOTOS)
            ?.mapNotNull { it.trim().takeIf { value -> value.isNotBlank() } }
            ?.distinct()
            .orEmpty()

        // Only negative values are clamped here. The upper bound is clamped inside
        // PhotoViewerContent against the list size.
        val initialIndex = intent.getIntExtra(EXTRA_INITIAL_INDEX, 0).coerceAtLeast(0)
        val authenticated = intent.getBooleanExtra(EXTRA_AUTHENTICATED, false)

        setContent {
            PhotoViewerContent(
                urls = photos,
                initialPage = initialIndex,
                secure = authenticated,
                onClose = { finish() }
            )
        }
    }
}

@Composable
private fun PhotoViewerContent(
    urls: List<String>,
    initialPage: Int,
    secure: Boolean,
    onClose: () -> Unit,
) {
    // The pager always has at least one page. With an empty list, n is 1, page 0 gets a null URL
    // from getOrNull, and the loader receives null.
    val n = max(1, urls.size)
    // For example, initialPage 7 with 3 URLs becomes page 2, and -1 would become 0.
    val safePage = initialPage.coerceIn(0, n - 1)
    val pagerState = rememberPagerState(initialPage = safePage, pageCount = { n })
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            val url = urls.getOrNull(page)
            // The loaders take a classic ImageView. The factory creates it once per page, and
            // update runs again on recomposition with the current url and secure values.
            AndroidView(
                factory = { ctx ->
                    ImageView(ctx).apply {
                        // FIT_CENTER shows the whole image at its original aspect ratio.
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { imageView ->
                    if (secure) {
                        SecureDocumentImageLoader.load(imageView, url, R.drawable.img_ad_pharmacy)
                    } else {
                        DirectoryImageCache.load(imageView, url, R.drawable.img_ad_pharmacy)
                    }
                },
            )
        }
        // Modifier order sets the layout. The outer 8dp margin comes first, then a 36dp clickable
        // touch target, then 6dp of inner padding, which leaves the glyph 24dp.
        Icon(
            Icons.Filled.Close,
            contentDescription = "Закрыть",
            tint = Color.White,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(8.dp)
                .size(36.dp)
                .clickable(
                    onClick = onClose,
                )
                .padding(6.dp),
        )
        // A semi-transparent rounded badge in the top-end corner holds the page counter.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(12.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(horizontal = 12.dp, vertical = 5.dp),
        ) {
            // currentPage is zero-based, so the second page is passed as 2, together with the
            // total n.
            Text(
                text = stringResource(
                    R.string.directory_photo_pager_hint,
                    pagerState.currentPage + 1,
                    n,
                ),
                color = Color.White,
                fontSize = 13.sp,
            )
        }
    }
}
