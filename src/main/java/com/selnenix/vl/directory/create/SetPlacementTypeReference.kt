/*
 * Passes each chosen PlacementType unchanged to setPlacementType on the held view model, one call
 * each time.
 */
package com.selnenix.vl.directory.create

private class SetPlacementTypeReference(
    private val receiver: DirectoryCreateListingViewModel,
) : Function1<PlacementType, Unit> {
    override fun invoke(type: PlacementType) {
        receiver.setPlacementType(type)
    }
}
