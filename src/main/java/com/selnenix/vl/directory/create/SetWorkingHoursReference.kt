/*
 * Passes each new string unchanged to setWorkingHours on the held view model, one call each time.
 */
package com.selnenix.vl.directory.create

private class SetWorkingHoursReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.setWorkingHours(value)
    }
}
