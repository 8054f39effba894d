/*
 * Drives the seller's product list and product form for the bakery. The tests cover search,
 * creating a product with a gallery photo, decimal commas in nutrition values, and photo
 * orientation. Each created product is checked through the last POST to the seller products
 * endpoint received by the stub backend, and uploaded photos through the stub media backend.
 */
package com.selnenix.vl

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.pickPictures
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.CommunityMediaBackend
import com.selnenix.vl.stubs.backend.StubBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FoodSellerProductsActivityTest {
    private val host = AppHost()

    /**
     * Signs in as the bakery owner and opens the product list, returning the screen text.
     */
    private fun openProducts(): String {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        return host.start(Intent(host.app, FoodSellerProductsActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
    }

    @Test
    fun sellerSeesProductsByCategoryAndSearches() {
        val list = openProducts()
        // Each category header shows its product count and status.
        assertTrue(list, listOf("Пекарня «Колосок»", "Выпечка · 2 тов. · активна", "Круассан").all { it in list })
        val found = host.type("Поиск", "капу")
        // The search term also narrows the category headers, so only the drinks category with one
        // product remains.
        assertTrue(found, "Напитки · 1 тов. · активна" in found && "Капучино" in found && "Круассан" !in found)
    }

    @Test
    fun sellerCreatesAProductThatShowsInTheList() {
        openProducts()
        val form = host.tap("+ Товар")
        assertTrue(form, host.activity is FoodSellerProductFormActivity && "Новый товар" in form)
        host.tap("Создать товар")
        // Submitting the empty form shows the missing-name message instead of creating a product.
        assertTrue(host.screen(), "Укажите название товара" in host.screen())
        host.type("Название", "Багет")
        val priced = host.type("Цена, ₽", "90")
        // At a price of 90, the form shows that the seller gets 90 roubles.
        assertTrue(priced, "вы получите 90 ₽" in priced)
        host.tap("Галерея")
        host.pickPictures()
        val list = host.tap("Создать товар")
        assertTrue(list, host.activity is FoodSellerProductsActivity && "Багет" in list)
        val sent = StubBackend.received.last { it.method == "POST" && it.path.endsWith("/api/seller/food/products") }.json()
        // The product is sent with price 90 and category 1.
        assertEquals(listOf(90, 1), listOf(sent.getInt("price"), sent.getInt("category_id")))
        // The gallery photo, uploaded first, is the product's.
        assertTrue(sent.getString("image_url"), CommunityMediaBackend.current!!.files.keys.any { sent.getString("image_url").endsWith(it) })
    }

    @Test
    fun aDecimalCommaInNutritionReachesTheServer() {
        openProducts()
        host.tap("+ Товар")
        host.type("Название", "Багет")
        host.type("Цена, ₽", "90")
        // The calorie value is typed with a comma as the decimal separator.
        host.type("Ккал", "12,5")
        host.tap("Создать товар")
        val sent = StubBackend.received.last { it.method == "POST" && it.path.endsWith("/api/seller/food/products") }.json()
        // The comma value arrives as the number 12.5.
        assertEquals(12.5, sent.getDouble("calories"), 0.0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPortraitCameraPhotoIsUploadedUpright() {
        openProducts()
        host.tap("+ Товар")
        host.type("Название", "Багет")
        host.type("Цена, ₽", "90")
        host.tap("Галерея")
        host.pickPictures()
        // The picked 480x360 picture is a portrait photo whose camera stored the turn in EXIF only.
        File(host.app.cacheDir, "picker").listFiles()!!.forEach { ExifInterface(it).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() } }
        host.tap("Создать товар")
        val url = StubBackend.received.last { it.method == "POST" && it.path.endsWith("/api/seller/food/products") }.json().getString("image_url")
        val uploaded = CommunityMediaBackend.current!!.files.entries.single { url.endsWith(it.key) }.value
        // Width and height are swapped from 480 by 360 to 360 by 480, so the pixels were rotated
        // before upload.
        assertEquals(360 to 480, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size).let { it.width to it.height })
    }
}
