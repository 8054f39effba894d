/*
 * Delegates to the moderation queue view model's loadQueueAndAccess, returning nothing.
 */
package com.selnenix.vl.directory

import com.selnenix.vl.directory.moderation.DirectoryModerationQueueViewModel

internal fun loadModerationQueue(vm: DirectoryModerationQueueViewModel) {
    vm.loadQueueAndAccess()
}
