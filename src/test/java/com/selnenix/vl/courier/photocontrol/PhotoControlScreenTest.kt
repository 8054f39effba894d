/*
 * Drives the courier photo check screen through the app host and checks both what it shows and
 * what reaches the courier stub backend. `open` builds `PhotoControlViewModel` through its factory
 * for one courier id and composes the screen, with back wired to finishing the activity. The first
 * test goes online so a check exists, then returns two photos from the camera activity. It then
 * sends them and reads the check's JSON back. The second test opens the screen with no check and
 * expects only the notice.
 */
package com.selnenix.vl.courier.photocontrol

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.photocontrol.components.PhotoControlScreen
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.CourierBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The cabinet's photo control route (CourierCabinetRoute.PhotoControl) for a courier the schedule asked for photos. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoControlScreenTest {
    private val host = AppHost()

    /**
     * The view model comes from the activity's `ViewModelProvider`, so it lives as long as that
     * activity. `onBack` finishes the same activity the screen is composed in.
     */
    private fun open(courier: Int) = host.compose { activity ->
        val vm = ViewModelProvider(activity, PhotoControlViewModel.Factory(host.app, courier))[PhotoControlViewModel::class.java]
        PhotoControlScreen(vm = vm, onBack = activity::finish)
    }

    @Test
    fun courierTakesThePhotosAndSendsThem() {
        val courier = host.approvedCourier("79995550721")
        // The day's first going on line asks for the photo check.
        CourierMobileApi.setOnline(courier, true)
        // `single` throws unless going online created exactly one check for this courier. The
        // later assertions read this same JSON object, so they rely on the stub changing it in
        // place.
        val check = CourierBackend.current!!.photoChecks.single { it.getInt("courier_user_id") == courier }
        open(courier)
        host.settle({ "Сделать фото" in it })
        // `n` runs 0 then 1, and after each shot the check must hold `n + 1` files, first 1 and
        // then 2.
        repeat(2) { n ->
            host.tap("Сделать фото")
            // CameraX has no camera here: the camera screen hands back a taken photo as it would.
            val camera = host.activity!!
            // The tap must have brought the camera activity to the front; otherwise the result
            // below would go to the wrong activity.
            assertEquals("com.selnenix.vl.CarpoolLicenseCameraActivity", camera.javaClass.name)
            val photo = File(host.app.cacheDir, "check$n.jpg")
            // A 60x80 solid green bitmap, written as a JPEG at quality 90, gives the upload a real
            // decodable image.
            photo.outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The photo goes back as a content URI string built through the app's FileProvider
            // authority, under the `captured_uri` extra.
            camera.setResult(Activity.RESULT_OK, Intent().putExtra("captured_uri", FileProvider.getUriForFile(host.app, "com.selnenix.vl.fileprovider", photo).toString()))
            camera.finish()
            // The short wait lets the finished camera activity hand its result back before
            // settling on the upload count.
            host.wait(200)
            host.settle({ check.getJSONArray("files").length() == n + 1 })
        }
        host.tap("Отправить")
        // `host.screen()` is the failure message, so a failing run prints what the screen showed.
        assertTrue(host.screen(), "Фотоконтроль на проверке" in host.settle({ "Фотоконтроль на проверке" in it }))
        assertEquals("pending_review", check.getString("status"))
    }

    @Test
    fun withNoCheckAskedTheCourierIsToldNoneIsNeeded() {
        open(host.approvedCourier("79995550722"))
        val screen = host.settle({ "Фотоконтроль сейчас не нужен" in it })
        // Both parts are checked so the screen cannot pass by showing the notice next to the
        // capture button.
        assertTrue(screen, "Фотоконтроль сейчас не нужен" in screen && "Сделать фото" !in screen)
    }
}
