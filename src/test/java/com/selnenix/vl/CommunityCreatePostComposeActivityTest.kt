/*
 * Tests the post composer twice: a resident posts formatted text with two cropped photos
 * anonymously, and a moderator publishes a pinned official post with a push. pickAndCrop answers
 * the gallery request that the activity just sent out with a generated PNG, then applies the crop
 * screen. The checks read the JSON bodies from the stub log and the stored image bytes from the
 * media backend.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.CommunityMediaBackend
import com.selnenix.vl.stubs.backend.StubBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap create, compress and decode work on real pixels, which the
 * size check after the crop depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityCreatePostComposeActivityTest {
    private val host = AppHost()

    /** Answers the photo picker with a new [width]x[height] photo, then applies the crop screen. */
    private fun pickAndCrop(width: Int, height: Int): String {
        host.tap("Галерея")
        val photo = File(host.app.cacheDir, "picked_${width}x$height.png")
        // A solid red bitmap of the requested size is written as PNG at quality 100.
        photo.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // removeLast takes the most recent outgoing intent, the picker started by tapping Галерея,
        // and delivers RESULT_OK with the file's URI as its result.
        shadowOf(host.activity).receiveResult(host.outside.removeLast(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // A zero wait runs the pending work so that the crop activity is showing before the
        // assertion.
        host.wait(0)
        assertTrue(host.activity is CommunityCropActivity)
        return host.tap(host.app.getString(R.string.community_crop_apply))
    }

    @Test
    fun residentPostsFormattedTextWithCroppedPhotosAnonymously() {
        host.signIn("79001112244")
        host.start(Intent(host.app, CommunityCreatePostComposeActivity::class.java))
        val empty = host.tap("Опубликовать")
        // Publishing with neither text nor photos is refused with a message instead of sending a
        // request.
        assertTrue(empty, "Напишите текст или добавьте фото" in empty)

        host.type("Текст поста", "Нашли щенка у Золотого моста")
        host.tap("B Жирный")
        // With bold switched on, the emoji inserted after the typed text is wrapped in ** markers,
        // while the earlier text stays plain, as the expected text below shows.
        host.tap("👍")
        pickAndCrop(400, 300)
        val two = pickAndCrop(300, 600)
        // The photo counter reads 2 / 5 after the second photo is cropped.
        assertTrue(two, "2 / 5" in two)
        host.tap("Анонимно")
        host.tap("Опубликовать")

        // A successful publish finishes the activity, so the host has none left.
        assertTrue(host.activity == null)
        val uploads = StubBackend.received.filter { it.path.endsWith("/posts/upload-image") }
        assertEquals(2, uploads.size)
        val post = StubBackend.received.last { it.method == "POST" && it.path.endsWith("/posts") }.json()
        assertEquals("Нашли щенка у Золотого моста**👍**", post.getString("text"))
        assertEquals(2, post.getJSONArray("image_urls").length())
        assertTrue(post.getBoolean("is_anonymous"))
        // Each photo was cut to a square before it was sent.
        val stored = post.getJSONArray("image_urls").let { urls -> (0 until urls.length()).map { CommunityMediaBackend.current!!.files.getValue(urls.getString(it).removePrefix("https://media.example")) } }
        // Both crops come out at 300x300: a 400x300 photo and a 300x600 photo are each cut to a
        // square on their shorter side.
        assertEquals(listOf(300 to 300, 300 to 300), stored.map { BitmapFactory.decodeByteArray(it, 0, it.size).let { b -> b.width to b.height } })
    }

    @Test
    fun moderatorPublishesPinnedOfficialPostWithPush() {
        host.signInModerator()
        host.start(Intent(host.app, CommunityCreatePostComposeActivity::class.java))
        host.tap("Официальная публикация")
        host.type("Текст поста", "С 9:00 до 12:00 перекрыта Светланская")
        val noTitle = host.tap("Опубликовать")
        // An official post without a title is refused with a message.
        assertTrue(noTitle, "Укажите заголовок официального поста" in noTitle)
        host.type("Заголовок", "Перекрытие движения")
        host.tap("Внимание")
        host.tap("Закрепить")
        host.tap("Отправить push жителям")
        host.tap("Опубликовать")

        val post = StubBackend.received.last { it.path.endsWith("/posts/official") }.json()
        assertEquals("Перекрытие движения", post.getString("title"))
        // The category chip Внимание is sent as alert.
        assertEquals("alert", post.getString("category"))
        assertTrue(post.getBoolean("is_pinned") && post.getBoolean("send_push"))
        // The feed's badge names the category as the form offered it.
        val feed = host.start(Intent(host.app, CommunityComposeActivity::class.java))
        // The new post's badge appears before its title in the feed.
        assertTrue(feed, feed.indexOf("Внимание") in 0 until feed.indexOf("Перекрытие движения"))
    }
}
