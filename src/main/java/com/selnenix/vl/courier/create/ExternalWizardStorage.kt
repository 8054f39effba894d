/*
 * Defines reading, writing and clearing one stored wizard draft, plus producing new keys.
 */
package com.selnenix.vl.courier.create

internal interface ExternalWizardStorage {
    fun readDraft(): ExternalWizardDraft?
    fun writeDraft(draft: ExternalWizardDraft): Boolean
    fun clearDraft(): Boolean
    fun newKey(): String
}
