/*
 * Turns submit on the held view model into a no-argument callback.
 */
package com.selnenix.vl.directory.create

private class SubmitReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.submit()
    }
}
