/*
 * Plain data class for one module's text, icon, target, enabled state and order.
 */
package com.selnenix.vl.home

data class HomeModuleDto(
    val key: String,
    val title: String,
    val iconKey: String,
    val iconUrl: String?,
    val screenKey: String,
    val targetUrl: String?,
    val enabled: Boolean,
    val disabledMessage: String?,
    val order: Int,
)
