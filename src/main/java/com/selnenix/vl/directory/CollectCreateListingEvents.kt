/*
 * Turns one-shot events from the create-listing view model into user feedback and navigation. Each
 * of the three success outcomes shows a long toast, flags the previous back stack entry with
 * directory_listing_changed so that screen can reload, then pops back. A failure only shows its
 * message and leaves the user on the form.
 */
package com.selnenix.vl.directory

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import com.selnenix.vl.R
import com.selnenix.vl.directory.create.DirectoryCreateListingEvent
import com.selnenix.vl.directory.create.DirectoryCreateListingViewModel
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectCreateListingEvents(
    vm: DirectoryCreateListingViewModel,
    context: Context,
    navController: NavHostController
) {
    // collectLatest would cancel an unfinished handler when a newer event arrives, but no branch
    // suspends, so each one runs to completion.
    vm.events.collectLatest { event ->
        when (event) {
            is DirectoryCreateListingEvent.Success -> {
                Toast.makeText(
                    context,
                    context.getString(R.string.directory_draft_saved_success),
                    Toast.LENGTH_LONG
                ).show()
                // The flag is written before popBackStack because only then is the earlier screen
                // still the previous entry.
                navController.previousBackStackEntry?.savedStateHandle
                    ?.set("directory_listing_changed", true)
                navController.popBackStack()
            }
            is DirectoryCreateListingEvent.OfficialPublished -> {
                Toast.makeText(
                    context,
                    "Опубликовано в справочнике",
                    Toast.LENGTH_LONG
                ).show()
                navController.previousBackStackEntry?.savedStateHandle
                    ?.set("directory_listing_changed", true)
                navController.popBackStack()
            }
            is DirectoryCreateListingEvent.ChangesSentToModeration -> {
                Toast.makeText(
                    context,
                    "Изменения отправлены на модерацию",
                    Toast.LENGTH_LONG
                ).show()
                navController.previousBackStackEntry?.savedStateHandle
                    ?.set("directory_listing_changed", true)
                navController.popBackStack()
            }
            is DirectoryCreateListingEvent.Failure -> {
                Toast.makeText(context, event.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
