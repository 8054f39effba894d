/*
 * Exercises the profile flows under AppHost. The first test edits contacts and opens the balance
 * history. The second logs out from the home screen. The third changes the avatar through the
 * camera screen. The logout test also checks, from the bodies the stub backend received, that the
 * push token was registered and then unregistered. The avatar test compares the uploaded bytes
 * with those the media stub stored.
 */
package com.selnenix.vl

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.CommunityMediaBackend
import com.selnenix.vl.stubs.backend.StubBackend
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class ProfileActivityTest {
    private val host = AppHost()

    private fun profile() = Intent().setClassName(host.app, "com.selnenix.vl.ProfileActivity")

    @Test
    fun editContactsAndOpenBalance() {
        host.signIn("79995550401")
        val overview = host.start(profile())
        assertTrue(overview, "Профиль" in overview && "Баланс: 0" in overview)
        host.tap("Контакты и доставка")
        host.tap("Изменить")
        host.type("Email", "ivan@example.org")
        val saved = host.tap("Сохранить")
        assertEquals("/api/mobile/profile/contacts", StubBackend.received.last { it.method == "POST" }.path)
        assertTrue(saved, "ivan@example.org" in saved)
        host.back()
        // The balance line itself is the entry to BalanceHistoryActivity.
        host.tap("Баланс: 0")
        assertEquals("com.selnenix.vl.BalanceHistoryActivity", host.activity!!.javaClass.name)
    }

    @Test
    fun logOutClosesEveryScreenAndLandsOnTheWelcomeScreen() {
        // The profile's guest spinner turns on every frame; frames then run only as the test's clock moves.
        ShadowChoreographer.setPaused(true)
        host.signIn("79995550403")
        host.start(Intent(host.app, MainActivity::class.java))
        // FCM hands the install its token; the app registers it for the signed-in account.
        val token = host.newToken()
        // An update prompt covers the home screen at start, and it is dismissed through the
        // topmost "Позже" before the profile tab is tapped.
        host.settle({ "Доступно обновление" in it })
        host.tapTop("Позже")
        // single() also fails if the token was registered more than once.
        assertEquals(token, JSONObject(StubBackend.received.single { it.path == "/api/mobile/push-tokens/register" }.body).getString("token"))
        // Held so that after logout the test can check that these screens are finishing and that a
        // new MainActivity replaced them.
        val home = host.activity!!
        host.tap("[Профиль]")
        val profile = host.activity!!
        host.scroll()
        host.tap("Выйти из аккаунта")
        // The cookies are cleared first; then the welcome screen starts afresh and the old screens close.
        host.settle({ "Доступно обновление" in it })
        // The new MainActivity shows the update prompt again, so it is dismissed before the
        // welcome text is read.
        val welcome = host.tapTop("Позже")
        assertTrue(welcome, "Добро пожаловать!" in welcome && "Продолжить" in welcome)
        assertTrue(host.activity is MainActivity && host.activity !== home)
        assertTrue(home.isFinishing && profile.isFinishing)
        assertTrue(AuthRepositoryImpl(host.app).getCachedAuthState() !is AuthState.Authorized)
        // The same token is unregistered, exactly once.
        assertEquals(token, JSONObject(StubBackend.received.single { it.path == "/api/mobile/push-tokens/unregister" }.body).getString("token"))
    }

    @Test
    fun avatarFromTheCameraIsUploaded() {
        host.signIn("79995550402")
        host.start(profile())
        host.tap("[Изменить фото]")
        // CameraX has no camera here: the camera screen hands back a taken photo as it would.
        val camera = host.activity!!
        assertEquals("com.selnenix.vl.ProfileAvatarCameraActivity", camera.javaClass.name)
        // 2048 bytes, each index wrapped to a byte, so the upload can be compared byte for byte.
        val photo = File(host.app.cacheDir, "avatar_test.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The photo goes back as a content Uri from the app's FileProvider authority, in the
        // captured_uri extra.
        camera.setResult(Activity.RESULT_OK, Intent().putExtra("captured_uri", FileProvider.getUriForFile(host.app, "com.selnenix.vl.fileprovider", photo).toString()))
        camera.finish()
        host.wait(200)
        assertEquals("/api/mobile/profile/avatar", StubBackend.received.last { it.method == "POST" }.path)
        val avatar = AuthRepositoryImpl(host.app).getCurrentProfile().avatarUrl.orEmpty()
        // The avatar URL, stripped of the media host prefix, is the key under which
        // CommunityMediaBackend holds the uploaded file.
        assertArrayEquals(photo.readBytes(), CommunityMediaBackend.current!!.files.getValue(avatar.removePrefix("https://media.example")))

        // Allowed the camera, CameraX starts from the manifest's config; with no camera here the screen closes with its message.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        host.tap("[Изменить фото]")
        // Waits for any toast to appear, then checks that it is the camera failure message.
        host.settle({ ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Не удалось запустить камеру", ShadowToast.getTextOfLatestToast())
    }
}
