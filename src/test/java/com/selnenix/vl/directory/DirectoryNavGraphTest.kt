/*
 * Runs the directory routes inside a bare nav host and checks what the screens show and what
 * reaches the stub backend. `open` composes a `NavHost` that starts at the given `DirectoryRoute`
 * and waits for a text. `draft` signs a resident in and creates a listing draft through
 * `DirectoryApi`. Tests then submit, approve or edit it through the API or the UI. Outside
 * intents, toasts and the requests recorded by `StubBackend` give the results that the screen does
 * not show.
 */
package com.selnenix.vl.directory

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.pickPictures
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.signInModerator
import com.selnenix.vl.stubs.backend.StubBackend
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The directory routes (AppRoute.Directory) as MainActivity's nav host shows them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class DirectoryNavGraphTest {
    private val host = AppHost()

    private fun open(start: DirectoryRoute, until: String): String {
        host.compose { activity ->
            val nav = rememberNavController()
            // The graph's finish callback is the activity's `finish`, so leaving the graph ends
            // the hosted activity.
            NavHost(nav, startDestination = start) { directoryGraph(nav, activity::finish) }
        }
        // The settled screen text is returned, so callers can assert on the first screen they see.
        return host.settle({ until in it })
    }

    /** A listing of the resident [phone], submitted with the first tariff; returns (owner id, listing id). */
    private fun draft(phone: String, title: String): Pair<Int, Int> {
        // `signIn` gives the user id as a string, and the directory API takes it as an Int.
        val owner = host.signIn(phone).id!!.toInt()
        val payload = JSONObject().put("title", title).put("description", "Замена труб и смесителей").put("phone", "+79001234567").put("address", "Светланская, 1").put("category_id", 1)
        // Only the draft is created here; submitting it is left to each test.
        return owner to DirectoryApi.createListingDraft(owner, payload).id
    }

    private fun listing(id: Int) = DirectoryApi.fetchListingDetail(id, 0)

    @Test
    fun residentFindsAListingAndCallsIt() {
        // The draft is submitted with tariff 1 and approved, so it is active before another
        // resident signs in to look.
        val (owner, id) = draft("79001110001", "Сантехник Пётр")
        DirectoryApi.submitListing(id, owner, 1)
        DirectoryApi.approveModerationListing(id, 1)
        host.signIn("79001110002")

        open(DirectoryRoute.Categories, "Ремонт и стройка")
        // `tap` returns the screen text after the tap, so the list can be checked without settling
        // again.
        val list = host.tap("Ремонт и стройка")
        assertTrue(list, "Сантехник Пётр" in list && "Электрика" in list)
        val detail = host.tap("Сантехник Пётр")
        assertTrue(detail, "Замена труб и смесителей" in detail)
        host.tap("Позвонить")

        // Calling starts a dial intent outside the app. The click is also reported to the backend
        // at the listing's `call-click` path.
        assertEquals(Intent.ACTION_DIAL, host.outside.last().action)
        assertTrue(StubBackend.received.any { it.path == "/api/mobile/directory/listings/$id/call-click" })
        host.tap("Маршрут")
        val route = host.outside.last().data!!
        // The route is a geo URI with 0,0 coordinates and the address as its query.
        assertEquals("geo" to "0,0?q=Светланская, 1", route.scheme to route.schemeSpecificPart)
    }

    @Test
    fun residentCreatesADraft() {
        val user = host.signIn("79001110003").id!!.toInt()
        open(DirectoryRoute.CreateListing(categoryId = 1, subcategoryId = 2, userId = user, editListingId = 0), "Новая карточка")
        host.tap("Сохранить")
        // Saving the empty form must show the title error and send no POST to the directory host.
        assertTrue(host.screen(), "Введите название" in host.screen() && StubBackend.received.none { it.host == "directory-api.example" && it.method == "POST" })

        host.type("Название", "Электрик Олег")
        host.type("Описание", "Проводка под ключ")
        host.type("Телефон", "+79005556677")
        host.tap("Добавить фото")
        // `pickPictures` answers the open picker; the first pick supplies the listing photos and
        // the second the logo.
        host.pickPictures()
        host.tap("Логотип")
        host.pickPictures()
        // Confirming the logo pick; the existing comment below counts the logo as cropped.
        host.tap("Готово")
        host.tap("Сохранить")

        assertEquals("Черновик сохранён", ShadowToast.getTextOfLatestToast())
        val mine = DirectoryApi.fetchMyListings(user).single()
        assertEquals("Электрик Олег" to "draft", mine.title to mine.status)
        // The subcategory comes from the route's `subcategoryId = 2`, with no choice made on
        // screen.
        assertEquals(2, mine.subcategoryId)
        // The three picked photos and the cropped logo went up with it.
        assertEquals(3 to true, DirectoryApi.fetchListingDetail(mine.id, user).let { it.photoUrls.size to (it.logoUrl != null) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPortraitPhotoGoesUpUpright() {
        val user = host.signIn("79001110004").id!!.toInt()
        open(DirectoryRoute.CreateListing(categoryId = 1, subcategoryId = 2, userId = user, editListingId = 0), "Новая карточка")
        host.type("Название", "Сантехник Иван")
        host.type("Описание", "Замена смесителей")
        host.type("Телефон", "+79005556678")
        host.tap("Добавить фото")
        host.pickPictures()
        // The picked 480x360 pictures are portrait photos whose camera stored the turn in EXIF only.
        File(host.app.cacheDir, "picker").listFiles()!!.forEach { ExifInterface(it).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() } }
        host.tap("Сохранить")
        val url = DirectoryApi.fetchListingDetail(DirectoryApi.fetchMyListings(user).single().id, user).photoUrls.first()
        val sent = URL(url).openStream().use { it.readBytes() }
        // Orientation 6 is a 90° turn, so a stored 480x360 picture must arrive 360 wide and 480
        // tall once the turn is applied before upload.
        assertEquals(360 to 480, BitmapFactory.decodeByteArray(sent, 0, sent.size).let { it.width to it.height })
    }

    @Test
    fun ownerPlacesAListingForTheirOrganization() {
        // The seeded account that may keep organizations, with one made in its profile (the seeded bakery is organization 1).
        host.signInModerator()
        AuthRepositoryImpl(host.app).createOrganization(AuthRepository.OrganizationDraft("ООО Тёплый дом", inn = "2540000000"))
        // The route's `userId = 1` matches the owner id later passed to `fetchMyListings`.
        open(DirectoryRoute.CreateListing(categoryId = 1, subcategoryId = 2, userId = 1, editListingId = 0), "Новая карточка")
        host.tap("Организация")
        host.tap("ООО Тёплый дом")
        host.type("Название", "Тёплый дом: отопление")
        host.type("Описание", "Монтаж котлов")
        host.type("Телефон", "+79005556600")
        host.tap("Сохранить")

        val placed = DirectoryApi.fetchMyListings(1).single()
        assertEquals("organization" to 2, placed.placementType to placed.organizationId)
    }

    @Test
    fun ownerSubmitsTheDraftWithATariff() {
        val (owner, id) = draft("79001110004", "Мастер Иван")
        open(DirectoryRoute.MyListings, "Мастер Иван")
        host.tap("Мастер Иван")
        host.tap("На модерацию")
        // The button label names the tariff; the request body checked below shows which id it
        // sends.
        host.tap("Месяц с продвижением · 30 дн. · 900 кристаллов")

        host.settle({ "На модерации" in it })
        // `last` picks the newest submit request for this listing and reads `tariff_id` from its
        // JSON body.
        assertEquals(2, StubBackend.received.last { it.path.endsWith("/listings/$id/submit") }.json().getInt("tariff_id"))
        assertEquals("on_moderation", DirectoryApi.fetchMyListings(owner).single().status)
    }

    @Test
    fun moderatorApprovesAndRejects() {
        val (owner, first) = draft("79001110005", "Ремонт окон")
        // A second draft with no address, so the moderation queue holds two listings.
        val second = DirectoryApi.createListingDraft(owner, JSONObject().put("title", "Кредиты без отказа").put("description", "…").put("phone", "1").put("category_id", 1)).id
        DirectoryApi.submitListing(first, owner, 1)
        DirectoryApi.submitListing(second, owner, 1)
        host.signInModerator()

        open(DirectoryRoute.Moderation(0), "Ремонт окон")
        host.tap("Ремонт окон")
        host.tap("Одобрить")
        // Approving moves the first listing from moderation to `active`.
        assertEquals("active", listing(first).status)

        host.settle({ "Кредиты без отказа" in it })
        host.tap("Кредиты без отказа")
        host.tap("Отклонить")
        // Rejecting with an empty reason only shows a toast; the listing stays in moderation until
        // a reason is typed.
        assertEquals("Укажите причину отклонения", ShadowToast.getTextOfLatestToast())
        host.type("Причина отклонения", "Запрещённая реклама")
        host.tap("Отклонить")
        val rejected = DirectoryApi.fetchMyListings(owner).single { it.id == second }
        // A rejected listing goes back to `draft`, and the reason is stored as its moderation
        // comment.
        assertEquals("draft" to "Запрещённая реклама", rejected.status to rejected.moderationComment)
    }
}
