/*
 * Data holder pairing an organization's numeric id with its non-null name.
 */
package com.selnenix.vl

data class KppOrganizationDto(
    val id: Int,
    val name: String
)
