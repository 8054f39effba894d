/*
 * Asks the view model to load the bike with this id.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.courier.rental.RentalViewModel

internal fun startRentalBikeLoad(vm: RentalViewModel, bikeId: Int) {
    vm.loadBike(bikeId)
}
