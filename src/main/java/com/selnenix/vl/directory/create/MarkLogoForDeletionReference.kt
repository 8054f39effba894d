/*
 * Turns markLogoForDeletion on the held view model into a no-argument callback.
 */
package com.selnenix.vl.directory.create

private class MarkLogoForDeletionReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.markLogoForDeletion()
    }
}
