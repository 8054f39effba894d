package com.selnenix.vl.courier.rental

import com.selnenix.vl.BikeRentalBikeDto
import com.selnenix.vl.BikeRentalRentalDto
import com.selnenix.vl.RentalCategoryDto

/** UI state of the rental hub. [Content] carries the bikes + the courier's rentals + the category catalog. */
sealed interface RentalHubState {
    data object Loading : RentalHubState

    data class Error(val message: String) : RentalHubState

    /**
     * All three lists arrive together, and any of them may be empty.
     */
    data class Content(
        val bikes: List<BikeRentalBikeDto>,
        val rentals: List<BikeRentalRentalDto>,
        val categories: List<RentalCategoryDto>,
    ) : RentalHubState
}
