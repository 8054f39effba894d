/*
 * Passes each new string unchanged to setTelegram on the held view model.
 */
package com.selnenix.vl.directory.create

private class SetTelegramReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.setTelegram(value)
    }
}
