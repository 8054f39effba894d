/*
 * Carries the resolved service city and its parsed document list.
 */
package com.selnenix.vl

data class LegalDocumentsBundleDto(
    val serviceCityName: String,
    val serviceCitySlug: String,
    val documents: List<LegalDocumentDto>,
    val serviceCityId: Int = 0
)
