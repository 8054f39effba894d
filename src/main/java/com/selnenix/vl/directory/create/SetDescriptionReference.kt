/*
 * Passes each new string unchanged to setDescription on the held view model, one call each time.
 */
package com.selnenix.vl.directory.create

private class SetDescriptionReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.setDescription(value)
    }
}
