/*
 * Carries the chosen Home entry and a cover-working-screen flag defaulting to false.
 */
package com.selnenix.vl.home

internal data class HomeAccessDecision(
    val entry: HomeEntry,
    val coverWorkingScreen: Boolean = false
)
