/*
 * Declares five distinct home entry values; the enum carries no data.
 */
package com.selnenix.vl.home

internal enum class HomeEntry {
    HOME,
    WELCOME,
    LOADING,
    OFFLINE,
    UNAVAILABLE,
}
