/*
 * Tests a directory listing's detail screen as its owner sees it. The draft's fields and status
 * are shown, and the route and call actions hand geo and tel intents to outside apps. Editing the
 * title saves it and reloads the same screen, still as a draft, which fetchMyListings confirms.
 * Both tests sign in the same phone and create their own draft through DirectoryApi.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class DirectoryDetailActivityTest {
    private val host = AppHost()

    @Test
    fun ownerOpensTheDraftAndEditsIt() {
        val owner = host.signIn("79001120002").id!!.toInt()
        val id = DirectoryApi.createListingDraft(owner, JSONObject().put("title", "Электрик Олег").put("description", "Проводка под ключ").put("phone", "+79005556677").put("address", "Светланская, 1").put("category_id", 1)).id

        val detail = host.start(Intent(host.app, DirectoryDetailActivity::class.java).putExtra(DirectoryDetailActivity.EXTRA_LISTING_ID, id).putExtra(DirectoryDetailActivity.EXTRA_VIEWER_USER_ID, owner))
        assertTrue(detail, "Электрик Олег" in detail && "Проводка под ключ" in detail && "Телефон: +79005556677" in detail && "Статус: Черновик" in detail)
        host.tap("Маршрут")
        // The geo URI carries 0,0 as coordinates and the stored address as the query.
        assertEquals("geo" to "0,0?q=Светланская, 1", host.outside.last().data!!.let { it.scheme to it.schemeSpecificPart })

        host.tap("Редактировать")
        host.settle({ "Сохранить" in it })
        // The title field is found by its current text, and the text is replaced.
        host.type("Электрик Олег", "Электрик Олег и сын")
        host.tap("Сохранить")
        val reloaded = host.settle({ "Электрик Олег и сын" in it })
        // After the edit the app is back on the detail activity, not the edit form, and the status
        // is still draft.
        assertTrue(reloaded, host.activity is DirectoryDetailActivity && "Статус: Черновик" in reloaded)
        // single asserts the owner has exactly one listing.
        assertEquals("Электрик Олег и сын", DirectoryApi.fetchMyListings(owner).single().title)
    }

    @Test
    fun callOpensTheDialerWithTheListingsNumber() {
        val owner = host.signIn("79001120002").id!!.toInt()
        val id = DirectoryApi.createListingDraft(owner, JSONObject().put("title", "Электрик Олег").put("phone", "+79005556677").put("category_id", 1)).id
        host.start(Intent(host.app, DirectoryDetailActivity::class.java).putExtra(DirectoryDetailActivity.EXTRA_LISTING_ID, id).putExtra(DirectoryDetailActivity.EXTRA_VIEWER_USER_ID, owner))
        host.tap("Позвонить")
        // The dialed number is the stored phone without its plus sign.
        assertEquals("tel" to "79005556677", host.outside.last().data!!.let { it.scheme to it.schemeSpecificPart })
    }
}
