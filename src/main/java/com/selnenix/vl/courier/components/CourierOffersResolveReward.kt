/*
 * Wraps the view model's reward lookup as a plain function value, so callers can resolve an item's
 * minimum reward without holding the view model.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.courier.CourierOffersViewModel

class CourierOffersResolveReward(private val viewModel: CourierOffersViewModel) : (CourierRequestSummaryDto) -> Int {
    override fun invoke(item: CourierRequestSummaryDto): Int {
        return viewModel.resolveRewardMinTokens(item)
    }
}
