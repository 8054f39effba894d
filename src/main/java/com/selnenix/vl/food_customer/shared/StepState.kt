/*
 * Module-internal enum giving a step one of three states: done, current or upcoming.
 */
package com.selnenix.vl.food_customer.shared

internal enum class StepState { DONE, CURRENT, UPCOMING }
