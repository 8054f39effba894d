package com.selnenix.vl.errands

/** Чат поручения. */
data class ErrandChatDto(
    val closed: Boolean,
    val messages: List<ErrandMessageDto>,
)
