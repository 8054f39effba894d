/*
 * Describes one job destination: a caption and address are required, while the title and hint may
 * be null.
 */
package com.selnenix.vl.courier

data class JobDestination(
    val caption: String,
    val title: String?,
    val address: String,
    val addressHidden: Boolean,
    val hint: String?,
)
