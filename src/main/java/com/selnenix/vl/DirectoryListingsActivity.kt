package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.directory.DirectoryRoute
import com.selnenix.vl.directory.components.DirectoryTheme
import com.selnenix.vl.directory.directoryGraph
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first

/**
 * The listings of one directory category for the View screens, as routes of the directory graph:
 * the categories screen opens it with the category's id and name, a draft's detail with
 * edit_listing_id for the edit form. It closes when the graph has nothing left to show.
 */
class DirectoryListingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val categoryId = intent.getIntExtra("category_id", 0)
        val editListingId = intent.getIntExtra("edit_listing_id", 0)
        val start: DirectoryRoute = if (editListingId > 0) {
            // The detail offers editing only to its signed-in owner, so the cached profile is there.
            val userId = (AuthRepositoryImpl(applicationContext).cachedAuthState as? AuthState.Authorized)?.profile?.id?.toInt() ?: 0
            DirectoryRoute.CreateListing(categoryId, subcategoryId = 0, userId = userId, editListingId = editListingId)
        } else {
            DirectoryRoute.Listings(categoryId, intent.getStringExtra("category_name").orEmpty())
        }
        setContent {
            DirectoryTheme {
                val nav = rememberNavController()
                // The edit form pops itself when saved or closed; with it the graph is empty.
                LaunchedEffect(nav) {
                    nav.currentBackStack.dropWhile { it.isEmpty() }.first { it.isEmpty() }
                    finish()
                }
                NavHost(nav, startDestination = start) { directoryGraph(nav, onExitDomain = ::finish) }
            }
        }
    }
}
