/*
 * Checks that an approved directory listing appears under its category. A listing draft is
 * created, submitted and approved through DirectoryApi. The categories screen is then opened and
 * the repair category tapped.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class DirectoryCategoriesActivityTest {
    private val host = AppHost()

    @Test
    fun residentOpensACategoryAndItsListings() {
        val owner = host.signIn("79001120001").id!!.toInt()
        val id = DirectoryApi.createListingDraft(owner, JSONObject().put("title", "Плиточник Сергей").put("description", "Ванные под ключ").put("phone", "+79001234567").put("category_id", 1)).id
        // The draft passes submission and moderation approval before any screen loads, so the list
        // sees its final state.
        DirectoryApi.submitListing(id, owner, 1)
        DirectoryApi.approveModerationListing(id, 1)

        val categories = host.start(Intent(host.app, DirectoryCategoriesActivity::class.java))
        assertTrue(categories, "Ремонт и стройка" in categories && "Городские службы" in categories)
        host.tap("Ремонт и стройка")
        // Listings load after the tap, so the test settles until the new title appears.
        val listings = host.settle({ "Плиточник Сергей" in it })
        // Besides the new listing, the page must also show the text 'Электрика'.
        assertTrue(listings, "Плиточник Сергей" in listings && "Электрика" in listings)
    }
}
