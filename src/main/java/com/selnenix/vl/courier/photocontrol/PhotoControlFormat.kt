/*
 * Turns a courier photo check into a countdown and maps each photo step to its title, hint and
 * camera document type. Remaining time is measured on the server's clock, and formatCountdown
 * shows it as minutes and seconds.
 */
package com.selnenix.vl.courier.photocontrol

import com.selnenix.vl.CourierPhotoCheckDto
import com.selnenix.vl.R

import java.time.Instant

/**
 * Returns null unless the check is required and has a parseable deadline, and a negative result
 * means the deadline has passed.
 */
internal fun photoCheckRemainingMs(check: CourierPhotoCheckDto, nowDeviceMs: Long = System.currentTimeMillis()): Long? {
  if (check.status != "required") return null
  val deadline = check.deadlineAt ?: return null
  val deadlineMs = runCatching { Instant.parse(deadline).toEpochMilli() }.getOrNull() ?: return null
  // Shifts device time by the check's offset so it is compared with the deadline on the server's
  // clock.
  val nowServerMs = nowDeviceMs + check.serverClockOffsetMs
  return deadlineMs - nowServerMs
}

internal fun formatCountdown(remainingMs: Long): String {
  // Negative values clamp to zero and partial seconds drop, so 125900 ms gives 125 s and shows
  // 2:05.
  val totalSec = (remainingMs.coerceAtLeast(0) / 1000L)
  val min = totalSec / 60
  val sec = totalSec % 60
  return String.format("%d:%02d", min, sec)
}

internal fun photoStepTitleRes(step: String, transportType: String?): Int = when (step) {
  "selfie" -> R.string.photo_control_step_selfie
  "bag" -> R.string.photo_control_step_bag
  else -> when (transportType) {
    "car" -> R.string.photo_control_step_car
    "bicycle" -> R.string.photo_control_step_bicycle
    else -> R.string.photo_control_step_transport
  }
}

internal fun photoStepHintRes(step: String, transportType: String?): Int = when (step) {
  "selfie" -> R.string.photo_control_step_selfie_hint
  "bag" -> R.string.photo_control_step_bag_hint
  else -> when (transportType) {
    "car" -> R.string.photo_control_step_car_hint
    "bicycle" -> R.string.photo_control_step_bicycle_hint
    else -> R.string.photo_control_step_bicycle_hint
  }
}

internal fun photoStepCameraDocType(step: String, transportType: String?): String = when (step) {
  "selfie" -> "photo_control_selfie"
  "bag" -> "photo_control_bag"
  else -> when (transportType) {
    "car" -> "photo_control_car"
    "bicycle" -> "photo_control_bicycle"
    else -> "photo_control_bicycle"
  }
}
