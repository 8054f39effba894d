/*
 * Shows the signed-in user's own community posts as a paged list, with pull-to-refresh and a
 * load-more button. onCreate reads the cached auth state for the user id and timezone and wires
 * the views. It closes the screen if the id is not positive. loadMyPosts fetches one page on a
 * background thread, then on the UI thread renderPosts adds one row per post, and nextOffset and
 * total decide whether load-more stays visible. The loading flag, changed through setLoading,
 * drops new fetch requests while one is in flight.
 */
package com.selnenix.vl

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState

import java.util.Locale

class CommunityMyPostsActivity : AppCompatActivity() {
    private lateinit var authRepository: AuthRepository
    /**
     * Zero means no usable authorized profile, and onCreate finishes the screen in that case.
     */
    private var userId: Int = 0
    /**
     * Taken from the server's reply as its offset plus the items returned, so a reply at offset 20
     * with 20 items gives 40.
     */
    private var nextOffset = 0
    private var total = 0
    /**
     * Guards loadMyPosts against overlapping requests and is written only by setLoading.
     */
    private var loading = false
    /**
     * Used when the cached profile has no timezone, and passed to MainActivity.formatNewsDate for
     * every post date.
     */
    private var serviceCityTimezone: String = "Europe/Moscow"

    private lateinit var postsList: LinearLayout
    private lateinit var loadingView: ProgressBar
    private lateinit var emptyView: TextView
    private lateinit var errorView: TextView
    private lateinit var loadMoreBtn: Button
    private lateinit var swipeRefresh: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_community_my_posts)
        WindowInsetsHelper.applyToContentRoot(this)

        authRepository = AuthRepositoryImpl(applicationContext)
        // Both resolvers read authRepository's cached state, so they must run after it is
        // assigned.
        userId = resolveUserId()
        serviceCityTimezone = resolveServiceCityTimezone()
        postsList = findViewById(R.id.communityMyPostsList)
        loadingView = findViewById(R.id.communityMyPostsLoading)
        emptyView = findViewById(R.id.communityMyPostsEmpty)
        errorView = findViewById(R.id.communityMyPostsError)
        loadMoreBtn = findViewById(R.id.communityMyPostsLoadMore)
        swipeRefresh = findViewById(R.id.communityMyPostsSwipeRefresh)

        findViewById<View>(R.id.communityMyPostsBack).setOnClickListener { finish() }
        swipeRefresh.setOnRefreshListener { loadMyPosts(reset = true) }
        loadMoreBtn.setOnClickListener { loadMyPosts(false) }

        // Without a positive id there is nothing to fetch, so a toast is shown and the screen
        // closes before any request.
        if (userId <= 0) {
            Toast.makeText(this, getString(R.string.community_auth_required), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        loadMyPosts(true)
    }

    private fun resolveUserId(): Int {
        // Non-positive ids collapse to 0, as does any state other than Authorized.
        return when (val cached = authRepository.getCachedAuthState()) {
            is AuthState.Authorized -> cached.profile.id?.toInt()?.takeIf { it > 0 } ?: 0
            else -> 0
        }
    }

    private fun resolveServiceCityTimezone(): String {
        return when (val cached = authRepository.getCachedAuthState()) {
            is AuthState.Authorized -> cached.profile.serviceCityTimezone.trim().ifBlank {
                "Europe/Moscow"
            }
            else -> "Europe/Moscow"
        }
    }

    private fun setLoading(value: Boolean) {
        loading = value
        loadingView.visibility = if (value) View.VISIBLE else View.GONE
        // Load-more is disabled while loading, and the loading check in loadMyPosts also rejects
        // taps.
        loadMoreBtn.isEnabled = !value
        if (!value) {
            // The refresh spinner is cleared only when loading ends, so a pull that arrives during
            // a fetch keeps spinning until that fetch finishes.
            swipeRefresh.isRefreshing = false
        }
    }

    private fun loadMyPosts(reset: Boolean) {
        if (loading) return
        // Reset clears the rows and counters before the fetch, so stale rows are not shown while
        // it runs.
        if (reset) {
            nextOffset = 0
            total = 0
            postsList.removeAllViews()
            errorView.visibility = View.GONE
            emptyView.visibility = View.GONE
            loadMoreBtn.visibility = View.GONE
        }
        setLoading(true)
        val offset = if (reset) 0 else nextOffset
        // The network call runs on a plain thread, and every view change goes back through
        // runOnUiThread.
        Thread {
            try {
                val response = CommunityApi.fetchMyPosts(userId, PAGE_LIMIT, offset)
                runOnUiThread {
                    // Replacement depends on the requested offset, so any fetch from offset 0
                    // clears the rows before adding new ones.
                    renderPosts(response.items, reset = offset == 0)
                    nextOffset = response.offset + response.items.size
                    total = response.total
                    // Shown only when more posts remain and the page was not empty. With total 45,
                    // a reply at offset 40 with 5 items gives nextOffset 45, so the button hides.
                    // An empty page also hides it, so the same offset is not requested again.
                    loadMoreBtn.visibility = if (nextOffset < total && response.items.isNotEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    // Depends on the rows actually rendered, not on total.
                    emptyView.visibility = if (postsList.childCount == 0) View.VISIBLE else View.GONE
                    errorView.visibility = View.GONE
                    setLoading(false)
                }
            } catch (_: Exception) {
                // On any failure the error text appears only if no rows are shown. Rows already
                // loaded stay, and load-more keeps its visibility.
                runOnUiThread {
                    if (postsList.childCount == 0) {
                        errorView.visibility = View.VISIBLE
                        errorView.text = getString(R.string.community_posts_load_error)
                    }
                    setLoading(false)
                }
            }
        }.start()
    }

    /**
     * With reset, existing rows are dropped first. Each item is then inflated into its own row and
     * appended.
     */
    private fun renderPosts(items: List<CommunityMyPostDto>, reset: Boolean) {
        if (reset) {
            postsList.removeAllViews()
        }
        items.forEach { item ->
            val view = layoutInflater.inflate(R.layout.item_community_my_post, postsList, false)
            val imageCard = view.findViewById<View>(R.id.communityMyPostImageCard)
            val postText = view.findViewById<TextView>(R.id.communityMyPostText)
            val meta = view.findViewById<TextView>(R.id.communityMyPostMeta)
            val status = view.findViewById<TextView>(R.id.communityMyPostStatus)
            val date = view.findViewById<TextView>(R.id.communityMyPostDate)
            val reason = view.findViewById<TextView>(R.id.communityMyPostReason)
            val imagePager = view.findViewById<ViewPager2>(R.id.communityMyPostImagePager)
            val imageIndicator = view.findViewById<TextView>(R.id.communityMyPostImageIndicator)

            postText.text = item.text.ifBlank { getString(R.string.community_post_text_fallback, item.id) }
            // This trimmed, lowercased status picks both the label and the color.
            val statusRaw = item.status.trim().lowercase(Locale.ROOT)
            val statusLabel = mapStatus(statusRaw)
            meta.text = if (item.isAnonymous) {
                getString(R.string.community_post_meta_anonymous, item.id)
            } else {
                getString(R.string.community_post_meta_public)
            }
            status.text = statusLabel
            date.text = MainActivity.formatNewsDate(item.createdAt, serviceCityTimezone)
            // Approved and rejected get their own colors, and every other status, pending
            // included, shares the third.
            status.setTextColor(
                when (statusRaw) {
                    "approved" -> Color.parseColor("#166534")
                    "rejected" -> Color.parseColor("#B42318")
                    else -> Color.parseColor("#1E40AF")
                }
            )
            // The reason is shown only for rejected posts with a real comment. The literal texts
            // null and undefined count as no comment.
            val moderationReason = normalizeNullableText(item.moderationComment)
            if (statusRaw == "rejected" && !moderationReason.isNullOrBlank()) {
                reason.visibility = View.VISIBLE
                reason.text = getString(R.string.community_post_reject_reason, moderationReason)
            } else {
                reason.visibility = View.GONE
            }
            bindPostImage(imageCard, imagePager, imageIndicator, item.imageUrls, item.displayMode)
            postsList.addView(view)
        }
    }

    /**
     * Statuses other than the three known ones are shown as given.
     */
    private fun mapStatus(raw: String): String {
        return when (raw.trim().lowercase(Locale.ROOT)) {
            "approved" -> getString(R.string.community_status_approved)
            "rejected" -> getString(R.string.community_status_rejected)
            "pending" -> getString(R.string.community_status_pending)
            else -> raw
        }
    }

    /**
     * Returns null for null, blank, or the words null or undefined in any letter case. Otherwise
     * it returns the trimmed text.
     */
    private fun normalizeNullableText(raw: String?): String? {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return null
        val lowered = value.lowercase(Locale.ROOT)
        if (lowered == "null" || lowered == "undefined") return null
        return value
    }

    /**
     * The carousel appears only in photo mode with at least one non-blank URL. Otherwise the card
     * is hidden.
     */
    private fun bindPostImage(
        imageCard: View,
        imagePager: ViewPager2,
        imageIndicator: TextView,
        imageUrls: List<String>,
        displayMode: String?
    ) {
        val mode = CommunityPostDisplayMode.normalize(displayMode)
        // Mode is compared after CommunityPostDisplayMode.normalize, and any value other than
        // photo hides the card.
        if (mode != "photo") {
            imageCard.visibility = View.GONE
            return
        }

        // URLs are trimmed and blanks dropped, so a list of only blanks hides the card.
        val normalizedImages = imageUrls
            .map { it.trim() }
            .filter { it.isNotBlank() }

        if (normalizedImages.isEmpty()) {
            imageCard.visibility = View.GONE
            return
        }

        imageCard.visibility = View.VISIBLE
        imagePager.adapter = CommunityImageUrlPagerAdapter(normalizedImages)
        // On each page change the counter shows the position clamped to a valid index plus one.
        // For example, position 2 of 3 images shows 3 of 3.
        imagePager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                imageIndicator.visibility = if (normalizedImages.size > 1) View.VISIBLE else View.GONE
                imageIndicator.text = getString(
                    R.string.community_image_counter,
                    position.coerceIn(0, normalizedImages.lastIndex) + 1,
                    normalizedImages.size
                )
            }
        })
        // The counter starts at the first page and stays hidden when there is a single image.
        imageIndicator.visibility = if (normalizedImages.size > 1) View.VISIBLE else View.GONE
        imageIndicator.text = getString(R.string.community_image_counter, 1, normalizedImages.size)
    }

    companion object {
        /**
         * The page size is sent with each fetch, but nextOffset advances by the items actually
         * returned, not by this value.
         */
        private const val PAGE_LIMIT = 20
    }
}
