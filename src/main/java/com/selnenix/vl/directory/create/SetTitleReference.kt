/*
 * Passes each new string unchanged to setTitle on the held view model.
 */
package com.selnenix.vl.directory.create

private class SetTitleReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.setTitle(value)
    }
}
