/*
 * Submits a rating and review text through ErrandsApi and returns its ErrandDto.
 */
package com.selnenix.vl.errands

internal suspend fun reviewErrand(id: Int, rating: Int, clean: String): ErrandDto {
    return ErrandsApi.review(id, rating, clean)
}
