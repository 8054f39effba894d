/*
 * Starts the moderation detail view model's load and returns nothing.
 */
package com.selnenix.vl.directory

import com.selnenix.vl.directory.moderation.DirectoryModerationDetailViewModel

internal fun loadModerationDetail(vm: DirectoryModerationDetailViewModel) {
    vm.load()
}
