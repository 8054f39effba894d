/*
 * Holds the whole create-listing form as one immutable value whose defaults describe an empty
 * individual placement with no organization selected; as a data class it compares by value and
 * offers copy.
 */
package com.selnenix.vl.directory.create

import android.net.Uri
import com.selnenix.vl.DirectoryUserOrganizationDto

/**
 * Images are kept two ways: new picks as device Uris, already stored ones as URL strings, and each
 * kind has its own delete flag.
 */
data class CreateListingFormState(
    val placementType: PlacementType = PlacementType.INDIVIDUAL,
    val orgs: List<DirectoryUserOrganizationDto> = emptyList(),
    val selectedOrgId: Int? = null,
    val title: String = "",
    val titleError: String? = null,
    val description: String = "",
    val descriptionError: String? = null,
    val phone: String = "",
    val contactsError: String? = null,
    val telegram: String = "",
    val whatsapp: String = "",
    val address: String = "",
    val workingHours: String = "",
    val website: String = "",
    val websiteError: String? = null,
    val newLogoUri: Uri? = null,
    val newPhotoUris: List<Uri> = emptyList(),
    val existingLogoUrl: String? = null,
    val existingPhotoUrls: List<String> = emptyList(),
    val deleteExistingLogo: Boolean = false,
    val deleteExistingPhotos: Boolean = false,
)
