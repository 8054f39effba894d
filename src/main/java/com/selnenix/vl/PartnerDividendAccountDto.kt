/*
 * Describes an account by integer id plus nullable name and account type strings.
 */
package com.selnenix.vl

data class PartnerDividendAccountDto(val id: Int, val name: String?, val accountType: String?)
