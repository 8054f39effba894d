/*
 * Loads one legal document for a city and rejects any response that is unpublished, empty, of
 * another type or of a version other than the expected one.
 */
package com.selnenix.vl.legal

import com.selnenix.vl.LegalDocumentDetailDto
import com.selnenix.vl.LegalDocumentsApi
import com.selnenix.vl.LegalDocumentsUnavailableException

class LegalDocumentViewModel(private val type: String, private val cityId: Int, private val citySlug: String, private val expectedVersionId: Int, private val expectedVersionNumber: Int) : LegalLoader<LegalDocumentDetailDto>() {
    init { reload() }
    override fun fetch(): LegalDocumentDetailDto {
        if (type.isBlank()) throw LegalDocumentsUnavailableException()
        val document = LegalDocumentsApi.fetchDocument(type, citySlug, cityId)
        if (document.type != type) error("Неверный тип документа в ответе сервера")
        if (!document.hasPublishedVersion || document.versionNumber <= 0 || document.renderedText.isBlank()) throw LegalDocumentsUnavailableException()
        // A zero or negative expected id or number skips its check; for example, an expected
        // number of 3 against a served 4 throws.
        if ((expectedVersionId > 0 && expectedVersionId != document.versionId) || (expectedVersionNumber > 0 && expectedVersionNumber != document.versionNumber)) throw LegalVersionChangedException()
        return document
    }
}
