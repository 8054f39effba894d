/*
 * Immutable value pairing a file id with its step and a nullable view URL.
 */
package com.selnenix.vl

data class CourierPhotoCheckFileDto(
    val id: Int,
    val step: String,
    val viewUrl: String?,
)
