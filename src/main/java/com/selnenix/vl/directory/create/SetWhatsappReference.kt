/*
 * Passes each new string unchanged to setWhatsapp on the held view model.
 */
package com.selnenix.vl.directory.create

private class SetWhatsappReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.setWhatsapp(value)
    }
}
