/*
 * Walks a courier through the bike rental screens: choosing a bike, starting a paid rental with
 * photos, and returning it. Each screen is built directly with a fresh `RentalViewModel`, and
 * `showRoute` swaps in the next screen. Navigation callbacks store the ids they receive in locals,
 * which later steps reuse. `takePhotos` plays the system camera for each of four shots. The
 * rental's status in `BikeRentalBackend` is the source of truth for the assertions.
 */
package com.selnenix.vl.courier.rental.components

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.rental.RentalViewModel
import com.selnenix.vl.courier.showRoute
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.BikeRentalBackend
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class RentalScreenTest {
    private val host = AppHost()

    /** Four shots: each tap opens the system camera, which writes a JPEG into the app's file and answers OK. */
    private fun takePhotos(button: String) = repeat(4) {
        host.tap(button)
        // Removing the newest launched outside intent means each of the four turns works on its
        // own camera request, and none is left over for the next call.
        val camera = host.outside.removeAt(host.outside.lastIndex)
        // The app decides where the photo goes through `EXTRA_OUTPUT`, so the test writes to the
        // same file name under `cacheDir/bike-rental`.
        val target = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(File(host.app.cacheDir, "bike-rental"), target.lastPathSegment!!).writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3))
        // The result carries no data `Intent`, because the photo is already in the output file.
        shadowOf(host.activity).receiveResult(camera, Activity.RESULT_OK, null)
        host.settle()
    }

    /**
     * `single` fails if the backend holds no rental or more than one, so this test must start from
     * an empty rental list.
     */
    private fun rental() = BikeRentalBackend.current!!.rentals.single()

    @Test
    fun courierTakesAFreeBikeWithPhotosAndReturnsIt() {
        val id = host.approvedCourier("79995550604")
        // Camera permission is granted up front, so tapping the photo button goes straight to the
        // camera intent.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        var start = 0
        // Only the third callback is captured; it receives the id of the bike the courier chose to
        // take.
        host.showRoute { RentalScreen(RentalViewModel(host.app, id), {}, { start = it }, {}, {}) }
        val hub = host.settle(until = { "Stels Navigator 700" in it })
        assertTrue(hub, "Kugoo Kirin M4" in hub && "Велосипеды · 1" in hub)
        host.tap("Велосипеды · 1")
        host.tap("Взять")
        // 1 is then passed as the bike id to the start screen below.
        assertEquals(1, start)

        host.showRoute { RentalStartScreen(RentalViewModel(host.app, id), 1, {}) }
        host.settle(until = { "Оплатить и взять" in it })
        takePhotos("Добавить фото")
        host.tap("Оплатить и взять")
        // The wait ends once the backend marks the rental ACTIVE after payment, not when the
        // screen changes.
        host.settle(until = { rental().getString("status") == "ACTIVE" })
        assertEquals("ACTIVE", rental().getString("status"))

        var returning = 0
        // The fifth callback receives the rental id when the courier starts a return.
        host.showRoute { RentalScreen(RentalViewModel(host.app, id), {}, {}, {}, { returning = it }) }
        val active = host.settle(until = { "Текущая аренда" in it })
        // The return time in the phone's zone, as the start screen showed the period.
        val end = OffsetDateTime.parse(rental().getString("planned_end_at")).atZoneSameInstant(ZoneId.systemDefault())
        assertTrue(active, "В аренде до ${end.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))}" in active)
        host.tap("Завершить и вернуть")
        // The return flow must be opened for the backend's own rental id.
        assertEquals(rental().getInt("id"), returning)
        host.showRoute { RentalReturnScreen(RentalViewModel(host.app, id), returning, {}) }
        takePhotos("Добавить фото")
        host.tap("Подтвердить возврат")
        // The return counts as done only when the backend status turns to RETURNED after the
        // return photos are confirmed.
        host.settle(until = { rental().getString("status") == "RETURNED" })
        assertEquals("RETURNED", rental().getString("status"))
    }
}
