/*
 * Shows the signed-in user's own community posts. It renders the Compose screen from the view
 * model's state. Back finishes the activity, refresh and load-more go to the view model, and photo
 * taps open the photo viewer at the tapped index.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

class CommunityMyPostsComposeActivity : AppCompatActivity() {
    /**
     * viewModels() keeps this instance across configuration changes, so rotating does not rerun
     * the init load.
     */
    private val viewModel: CommunityMyPostsComposeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyCommunitySystemBars(this)

        setContent {
            CommunityComposeSharedTheme {
                CommunityMyPostsScreen(
                    state = viewModel.uiState,
                    onBackClick = ::finish,
                    onRefreshClick = viewModel::refresh,
                    onLoadMoreClick = viewModel::loadMore,
                    onPhotoClick = { images, index ->
                        startActivity(CommunityPhotoViewerComposeActivity.intent(this, images, index))
                    }
                )
            }
        }
    }
}
