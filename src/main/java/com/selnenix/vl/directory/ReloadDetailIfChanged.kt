/*
 * Reloads the detail view model whenever the directory_listing_changed flag arrives as true.
 */
package com.selnenix.vl.directory

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

internal fun reloadDetailIfChanged(
    vm: DirectoryDetailViewModel,
    entry: NavBackStackEntry,
    changed: State<Boolean>
) {
    if (changed.value) {
        vm.reload()
        // Resetting the flag keeps one change from causing repeated reloads.
        entry.savedStateHandle["directory_listing_changed"] = false
    }
}
