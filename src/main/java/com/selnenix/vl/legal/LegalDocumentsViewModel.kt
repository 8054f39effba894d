/*
 * Loads the city's document list and keeps only published entries that have a type and a positive
 * version number, one per type.
 */
package com.selnenix.vl.legal

import com.selnenix.vl.LegalDocumentsApi
import com.selnenix.vl.LegalDocumentsBundleDto

class LegalDocumentsViewModel(private val cityId: Int, private val citySlug: String) : LegalLoader<LegalDocumentsBundleDto>() {
    init { reload() }
    override fun fetch(): LegalDocumentsBundleDto {
        val bundle = LegalDocumentsApi.fetchDocuments(citySlug, cityId)
        // distinctBy keeps the first entry of each type, in server order.
        return bundle.copy(
            documents = bundle.documents
                .filter { it.type.isNotBlank() && it.hasPublishedVersion && it.versionNumber > 0 }
                .distinctBy { it.type },
        )
    }
}
