/*
 * Passes each new string unchanged to setPhone on the held view model.
 */
package com.selnenix.vl.directory.create

private class SetPhoneReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.setPhone(value)
    }
}
