/*
 * Holds the photo control screen state and derives whether submission is allowed.
 */
package com.selnenix.vl.courier.photocontrol

import com.selnenix.vl.CourierPhotoCheckDto

data class PhotoControlUiState(
  val loading: Boolean = true,
  val error: String? = null,
  val check: CourierPhotoCheckDto? = null,
  val steps: List<PhotoControlStepState> = emptyList(),
  val submitting: Boolean = false,
) {
  /**
   * Needs a required check, at least one step, every step uploaded with none still uploading, and
   * no submit running.
   */
  val canSubmit: Boolean
    get() = check?.status == "required" && steps.isNotEmpty() && steps.all { it.uploaded && !it.uploading } && !submitting
}
