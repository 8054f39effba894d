package com.selnenix.vl.home.components

/** One tile of the home grid: its label, the bundled icon, and the server's icon when it has one. */
internal data class TileSpec(val label: String, val iconRes: Int, val iconUrl: String?)
