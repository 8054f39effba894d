/*
 * Sealed set of outcomes a create-listing flow can report, so a when over them can be exhaustive.
 */
package com.selnenix.vl.directory.create

sealed interface DirectoryCreateListingEvent {
    data object Success : DirectoryCreateListingEvent
    data object OfficialPublished : DirectoryCreateListingEvent
    data object ChangesSentToModeration : DirectoryCreateListingEvent
    /**
     * Only this outcome carries data, the message text.
     */
    data class Failure(val message: String) : DirectoryCreateListingEvent
}
