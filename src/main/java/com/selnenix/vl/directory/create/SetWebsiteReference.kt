/*
 * Passes each new string unchanged to setWebsite on the held view model.
 */
package com.selnenix.vl.directory.create

private class SetWebsiteReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.setWebsite(value)
    }
}
