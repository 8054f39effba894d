/*
 * Thrown when a fetched document's version differs from the expected one.
 */
package com.selnenix.vl.legal

class LegalVersionChangedException : IllegalStateException(
    "Версия документа изменилась. Вернитесь к списку или регистрации и обновите документы перед подтверждением.",
)
