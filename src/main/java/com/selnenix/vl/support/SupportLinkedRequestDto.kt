/*
 * Identifies a linked request by id, with optional public code and status.
 */
package com.selnenix.vl.support

data class SupportLinkedRequestDto(
  val id: Int,
  val publicCode: String?,
  val status: String?,
)
