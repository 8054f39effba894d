/*
 * Pairs an integer user id with a boolean flag for partner-admin access.
 */
package com.selnenix.vl

data class PartnerAdminAccessDto(val userId: Int, val allowPartnerAdmin: Boolean)
