/*
 * Holds the organization form fields plus the error, busy and saved flags that the edit screen
 * renders as one snapshot.
 */
package com.selnenix.vl.organization.edit

internal data class OrganizationEditUiState(
    val isEditMode: Boolean = false,
    val name: String = "",
    val inn: String = "",
    val ogrn: String = "",
    val address: String = "",
    val directorFio: String = "",
    val error: String? = null,
    val isBusy: Boolean = false,
    val saved: Boolean = false,
)
