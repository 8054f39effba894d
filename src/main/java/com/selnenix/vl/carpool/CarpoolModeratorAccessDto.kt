package com.selnenix.vl.carpool

/**
 * Доступы модератора/админа к операциям модерации попутчиков.
 */
data class CarpoolModeratorAccessDto(
    val userId: Long,
    val isModerator: Boolean,
    val canApprove: Boolean,
    val isAdmin: Boolean
)
