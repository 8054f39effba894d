/*
 * Passes each new string unchanged to setAddress on the held view model.
 */
package com.selnenix.vl.directory.create

private class SetAddressReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.setAddress(value)
    }
}
