/*
 * Shows the comments for one community post, taking the post id, text, author and an optional
 * comment to focus from intent extras and handing them to the view model before any UI is set. The
 * Compose screen renders the view model's uiState and passes each user action back to a view model
 * method. While the activity is resumed, a main-thread handler refreshes the comments on a fixed
 * interval. The send callback marks the activity result as OK.
 */
package com.selnenix.vl

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay

class CommunityPostCommentsComposeActivity : AppCompatActivity() {
    private val viewModel: CommunityPostCommentsComposeViewModel by viewModels()

    private val autoRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Each run refreshes and then posts itself again, so a single post keeps the loop going until
     * removeCallbacks stops it.
     */
    private val autoRefreshRunnable = object : Runnable {
        override fun run() {
            viewModel.refresh()
            autoRefreshHandler.postDelayed(this, COMMENTS_REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyCommunitySystemBars(this)

        val postId = intent.getIntExtra(EXTRA_POST_ID, 0)
        val postText = intent.getStringExtra(EXTRA_POST_TEXT).orEmpty()
        val postAuthor = intent.getStringExtra(EXTRA_POST_AUTHOR).orEmpty()
        // Any non-positive id, including a missing extra, reaches configure as 0.
        val focusCommentId = intent.getIntExtra(EXTRA_FOCUS_COMMENT_ID, 0).takeIf { it > 0 } ?: 0

        viewModel.configure(postId, postText, postAuthor, focusCommentId)

        setContent {
            CommunityComposeSharedTheme {
                // Count a post view only if the screen is still resumed after a short delay.
                LaunchedEffect(postId) {
                    // A missing post id defaults to 0, so nothing is tracked for it.
                    if (postId <= 0) return@LaunchedEffect
                    delay(2000L)
                    // Checked after the delay, so leaving or pausing within two seconds records no
                    // view.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        CommunityViewTracker.enqueue(applicationContext, postId, "post")
                    }
                }
                val uiState = viewModel.uiState

                CommunityCommentsScreen(
                    uiState = uiState,
                    onBack = ::finish,
                    onRetry = viewModel::refresh,
                    onDraftChange = viewModel::setDraft,
                    onEmojiClick = viewModel::appendDraft,
                    onFocusConsumed = viewModel::consumeFocus,
                    onSend = {
                        viewModel.sendComment {
                            setResult(RESULT_OK)
                        }
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps repeated resumes from starting a second loop; the first refresh
        // comes after one full interval, not at once.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
        autoRefreshHandler.postDelayed(autoRefreshRunnable, COMMENTS_REFRESH_MS)
    }

    override fun onPause() {
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
        super.onPause()
    }

    companion object {
        private const val COMMENTS_REFRESH_MS = 18_000L
        const val EXTRA_POST_ID = "community_post_id"
        const val EXTRA_POST_TEXT = "community_post_text"
        const val EXTRA_POST_AUTHOR = "community_post_author"
        const val EXTRA_FOCUS_COMMENT_ID = "community_focus_comment_id"
    }
}
