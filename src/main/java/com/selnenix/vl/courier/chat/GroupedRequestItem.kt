/*
 * Defines the row kinds of the request chat list: date separators and messages carrying author
 * label, time visibility and group-edge flags.
 */
package com.selnenix.vl.courier.chat

import com.selnenix.vl.CourierRequestChatMessageDto

sealed interface GroupedRequestItem {
    val listKey: String

    data class DateSeparator(val dateLabel: String) : GroupedRequestItem {
        override val listKey = "date_$dateLabel"
    }

    data class RequestMessage(
        val message: CourierRequestChatMessageDto,
        /** Подпись автора или null. */
        val authorLabel: String?,
        /** Показывать ли метку времени. */
        val showTime: Boolean,
        val startsGroup: Boolean,
        val endsGroup: Boolean,
    ) : GroupedRequestItem {
        /**
         * Keyed by message id alone, while date rows use the date_ prefix, so the two kinds never
         * share a key.
         */
        override val listKey = "msg_${message.id}"
    }
}
