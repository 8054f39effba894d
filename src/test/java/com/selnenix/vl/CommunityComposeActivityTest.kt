/*
 * Drives the community feed activity under Robolectric against a stub backend, and checks two
 * things: the feed's screen text and the requests the stub records. Every test starts with
 * openFeed. It wipes the invite and view-tracker state that an earlier test on the same JVM may
 * have left, signs a resident in and returns the feed once it has loaded. calls narrows the stub's
 * request log to one method and one path under the community API, so each test can count exactly
 * what the app sent. nodes and tapTwiceQuickly go below the host's tap to fire a click action
 * twice before the app settles, which exercises the feed's guards against repeated taps.
 */
package com.selnenix.vl

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.Call
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The screen qualifier gives every test a 411dp by 1800dp screen, so the feed lays out against
 * that height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class CommunityComposeActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own AppHost.
     */
    private val host = AppHost()

    /**
     * Returns the screen text once it shows both the title and the pinned label. An openPostId of
     * 0, the default, adds no extra, and any positive id is passed as EXTRA_OPEN_POST_ID.
     */
    private fun openFeed(openPostId: Int = 0): String {
        // What an earlier test on this JVM left in the app's preferences: the invite's show times and views counted.
        host.app.getSharedPreferences("community_channel_invite", 0).edit().clear().commit()
        CommunityViewTracker.clear(host.app)
        // ...and a 30 s retry that an earlier test's looper dropped but the tracker still counts as scheduled.
        ReflectionHelpers.setStaticField(CommunityViewTracker::class.java, "retryScheduled", false)
        // The feed is opened signed in as one fixed resident, so likes, views and clicks are all
        // sent for the same account.
        host.signIn("79995550202")
        val intent = Intent(host.app, CommunityComposeActivity::class.java)
        if (openPostId > 0) intent.putExtra(CommunityComposeActivity.EXTRA_OPEN_POST_ID, openPostId)
        host.start(intent)
        // Waiting for both labels means callers get a loaded feed rather than a loading state.
        return host.settle({ "Сообщество" in it && "Закреплено" in it })
    }

    /**
     * Host, method and path must all match, and the path is compared exactly, so a POST and a
     * DELETE on the same likes path are counted apart and query parameters play no part.
     */
    private fun calls(method: String, path: String): List<Call> =
        StubBackend.received.filter { it.host == "community.example" && it.method == method && it.path == "/api/mobile/community$path" }

    /** The merged semantics of the feed, for what AppHost has no word for: two taps before the app answers the first. */
    private fun nodes(): List<SemanticsNode> {
        // A depth-first walk that returns the first view in the tree that is a ViewRootForTest,
        // which is the Compose host whose semantics owner holds the feed.
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Flattens the semantics tree in pre-order, with the root first, so the first match below
        // is the topmost card in tree order.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // Fails with a null-pointer error if no activity is showing or the window holds no Compose
        // root.
        return all(find(host.activity!!.window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }

    /**
     * Picks the first clickable node whose text equals the label exactly, or whose content
     * descriptions include it. Both clicks run before settle, so the second lands while the first
     * is still being handled, and the screen text after settling is returned.
     */
    private fun tapTwiceQuickly(label: String): String {
        val node = nodes().first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                    label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
        }
        // The action is invoked directly, with no looper pass in between, which the host's own tap
        // would not allow.
        repeat(2) { node.config[SemanticsActions.OnClick].action!!() }
        return host.settle()
    }

    @Test
    fun feedShowsPinnedOfficialPromotedPostsAndTheInviteAndPagesOn() {
        val feed = openFeed()
        // The new-post button, the invite, the pinned official post, its category badge and the
        // promoted post's label line must all be on the first screen.
        assertTrue(feed, listOf("Новый пост", "Канал «Владивосток сегодня» в MAX", "Отключение воды 18 декабря", "ЖКХ", "Реклама. ООО «Здоровье» · ИНН 2536000000 · erid: 2VtzqwERID1").all { it in feed })
        // Order check: the pinned post comes before the ordinary post, which comes before the
        // promoted one. A missing title gives indexOf -1, and the comparisons then fail.
        assertTrue(feed, feed.indexOf("Отключение воды") < feed.indexOf("Закат над Золотым мостом") && feed.indexOf("Закат над") < feed.indexOf("Скидка 15%"))
        // The promoted post's picture is asked of the media host.
        assertTrue(StubBackend.received.any { it.host == "media.example" && it.path == "/uploads/ads/pharmacy.png" })
        // Opening the feed sends exactly one invite event, and its kind is impression. single
        // fails on zero events or on several.
        assertEquals("impression", calls("POST", "/channel-invite/event").single().json().getString("kind"))
        // Post 4 is not on the first page, so its later appearance proves that a second page was
        // loaded.
        assertFalse(feed, "Кто знает, до скольки работает паромная касса" in feed)
        val dismissed = host.tap("[Скрыть приглашение]")
        assertFalse(dismissed, "Канал «Владивосток сегодня» в MAX" in dismissed)

        // Two large scrolls reach the end. The offsets 0 then 20 show that the second page starts
        // after 20 items and that it is asked for only once, although the end was reached twice.
        host.scroll(1_000_000)
        val end = host.scroll(1_000_000)
        assertTrue(end, "Кто знает, до скольки работает паромная касса на Русский?" in end)
        assertEquals(listOf("0", "20"), calls("GET", "/feed").map { it.query["offset"] })
    }

    @Test
    fun pushOpensItsPostFirstAndAPostThatIsGoneLeavesTheFeedAsItIs() {
        // A push for post 4 puts that post above the pinned one. Using `in 0 until` also requires
        // the post to be on screen at all.
        val pushed = openFeed(openPostId = 4)
        assertTrue(pushed, pushed.indexOf("Кто знает, до скольки работает паромная касса") in 0 until pushed.indexOf("Отключение воды"))
        // The feed request made for the push carries the post id in around_post_id.
        assertEquals("4", calls("GET", "/feed").first { "around_post_id" in it.query }.query["around_post_id"])

        host.back()
        // Id 999 is not among the stub's posts, so this start checks the fallback.
        val gone = host.start(Intent(host.app, CommunityComposeActivity::class.java).putExtra(CommunityComposeActivity.EXTRA_OPEN_POST_ID, 999))
        // An unknown post gives the ordinary feed, with no error text and without post 4 on top.
        assertTrue(gone, "Отключение воды 18 декабря" in gone && "Не удалось" !in gone && "паромная касса" !in gone)
    }

    @Test
    fun likeAndUnlikePosts() {
        openFeed()
        // The first clickable node labelled Нравится is post 1's, because it is first in tree
        // order.
        tapTwiceQuickly("Нравится")
        assertEquals("a second tap while the like is sent does nothing", 1, calls("POST", "/posts/1/likes").size)
        // After post 1 is liked, its control becomes Убрать лайк, so the first Нравится control is
        // now post 3's, as the path below confirms.
        host.tap("[Нравится]")
        assertEquals(1, calls("POST", "/posts/3/likes").size)
        host.tap("[Убрать лайк]")
        assertEquals(1, calls("DELETE", "/posts/1/likes").size)
        val refreshed = host.tap("[Обновить]")
        // After a refresh, a liked state still shows on a card between the ordinary post and the
        // promoted one, so likes survive a reload from the server.
        assertTrue(refreshed, refreshed.indexOf("[Убрать лайк]") in refreshed.indexOf("Закат над") until refreshed.indexOf("Скидка 15%"))
    }

    @Test
    fun callToActionRecordsTheClickAndOpensTheLink() {
        openFeed()
        // The double tap sends one click and the plain tap a second, which is why both assertions
        // below expect two entries.
        tapTwiceQuickly("Подробнее")
        host.tap("Подробнее")
        // Both click events name post 2, the promoted post, and each opened link carries its own
        // attr_id (at1, then at2), one per recorded click.
        assertEquals(listOf(2, 2), calls("POST", "/analytics/clicks").map { it.json().getJSONArray("events").getJSONObject(0).getInt("post_id") })
        assertEquals(
            listOf("https://apteka.example/promo?attr_id=at1", "https://apteka.example/promo?attr_id=at2"),
            host.outside.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString },
        )
    }

    @Test
    fun viewsAreSentInOneBatchAndNotCountedTwice() {
        // Flattens the post ids of every views batch in order and keeps duplicates, so a view sent
        // twice shows up as a count of 2.
        fun viewed() = calls("POST", "/analytics/views").flatMap { batch ->
            batch.json().getJSONArray("events").let { e -> (0 until e.length()).map { e.getJSONObject(it).getInt("post_id") } }
        }
        openFeed()
        // A card counts after 1.5 s on screen (a real-time delay); what the first batch missed goes on its 30 s retry.
        host.settle({ viewed().containsAll(listOf(1, 2, 3)) })
        // Waits 31 s of clock time, past the 30 s retry, so a retry that sends again would be
        // caught below.
        host.wait(31_000)
        // Each of posts 1, 2 and 3 is counted exactly once across all batches.
        assertEquals(viewed().toString(), listOf(1, 1, 1), listOf(1, 2, 3).map { id -> viewed().count { it == id } })

        host.back()
        host.start(Intent(host.app, CommunityComposeActivity::class.java))
        // The condition is never true, so settle runs the full 2.5 s, past the 1.5 s on-screen
        // threshold, giving a second visit the chance to send views.
        val again = host.settle({ false }, timeoutMs = 2500)
        // No new view events appear on the second visit, and the card shows its read count of 1
        // from the server.
        assertEquals(listOf(1, 1, 1), listOf(1, 2, 3).map { id -> viewed().count { it == id } })
        assertTrue(again, "читали 1" in again)
    }

    @Test
    fun videoPlaysInlineAndFullScreenAndBackLeavesFullScreen() {
        openFeed()
        // Inline play is proven by the expand control appearing, and full screen by the exit and
        // close controls.
        val inline = host.tap("[Воспроизвести видео]")
        assertTrue(inline, "[Развернуть видео]" in inline)
        val full = host.tap("[Развернуть видео]")
        assertTrue(full, "[Выйти из полноэкранного режима]" in full && "[Закрыть видео]" in full)
        // Media3 plays the stored clip; its watch record reaches the server in the 6 s analytics batch.
        host.settle({ calls("POST", "/analytics/videos").isNotEmpty() })
        // The first video record belongs to post 3 and names video v1.
        val record = calls("POST", "/analytics/videos").first().json().getJSONArray("events").getJSONObject(0)
        assertEquals(listOf(3, "v1"), listOf(record.getInt("post_id"), record.getString("video_id")))
        val back = host.back()
        // Back leaves full screen but stays in the feed activity, with the inline player and the
        // feed still showing.
        assertTrue(back, host.activity is CommunityComposeActivity && "[Развернуть видео]" in back && "Закат над Золотым мостом" in back)
    }
}
