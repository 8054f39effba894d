/*
 * Holds role flags, open and unread chat counts, optional working-hours text and an attachment
 * switch.
 */
package com.selnenix.vl.support

data class SupportMeDto(
    val role: String,
    val isAdmin: Boolean,
    val isOperator: Boolean,
    val openChats: Int,
    val unreadCount: Int,
    val workingHoursText: String?,
    val allowAttachments: Boolean
)
