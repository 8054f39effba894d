/*
 * Chooses how KppDateFilterState.normalized computes its from and to.
 */
package com.selnenix.vl.kpp

enum class KppFilterMode { TODAY, WEEK, MONTH, PERIOD }
