/*
 * Bundles a wizard state with its user, point, creation time and request key.
 */
package com.selnenix.vl.courier.create

data class ExternalWizardDraft(
    val userId: Int,
    val pointId: Int,
    val createdAt: Long,
    val requestKey: String,
    val state: ExternalOrderWizardState
)
