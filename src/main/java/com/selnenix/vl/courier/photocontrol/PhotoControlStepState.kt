package com.selnenix.vl.courier.photocontrol

import android.net.Uri

/**
 * Tracks one photo step's capture, upload progress, completion and any error.
 */
data class PhotoControlStepState(
  val step: String,
  val localUri: Uri? = null,
  val uploading: Boolean = false,
  val uploaded: Boolean = false,
  val error: String? = null,
)
