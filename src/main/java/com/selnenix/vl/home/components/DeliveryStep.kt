/*
 * Lists four delivery stages in declaration order, ACCEPTED through DONE, visible only within this
 * file.
 */
package com.selnenix.vl.home.components

private enum class DeliveryStep {
  ACCEPTED,
  PICKED,
  TRANSIT,
  DONE
}
