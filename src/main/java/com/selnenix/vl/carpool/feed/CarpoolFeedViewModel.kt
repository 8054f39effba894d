package com.selnenix.vl.carpool.feed

/**
 * Stored values are found by exact name, so renaming one loses earlier saved values.
 */
private const val PREFS = "carpool_prefs"

private const val PREF_SECTION = "section"

private const val PREF_FEED_TAB = "feed_tab"
