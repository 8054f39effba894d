/*
 * getJson throws this when the documents endpoint answers 404.
 */
package com.selnenix.vl

class LegalDocumentsUnavailableException : IllegalStateException(
    "Опубликованный документ или действующий сервисный город не найден."
)
