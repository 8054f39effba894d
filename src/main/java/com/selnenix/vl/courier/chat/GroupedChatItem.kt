/*
 * Defines the row kinds of the city chat list, each with a listKey that gives it a stable identity
 * in the list.
 */
package com.selnenix.vl.courier.chat

import com.selnenix.vl.CourierCityChatMessageDto

sealed interface GroupedChatItem {
    val listKey: String

    data class DateSeparator(val dateLabel: String) : GroupedChatItem {
        override val listKey = "date_$dateLabel"
    }

    data class UnreadSeparator(val unreadCount: Int) : GroupedChatItem {
        /**
         * The key stays the same whatever the count, so updating the unread count keeps the row's
         * identity.
         */
        override val listKey = "unread_separator"
    }

    data class CityMessage(
        val message: CourierCityChatMessageDto,
        val startsGroup: Boolean,
        val endsGroup: Boolean,
        val isOptimistic: Boolean,
        /** Сообщение состоит только из эмодзи. */
        val emojiOnly: Boolean,
        /** Количество эмодзи для [emojiOnly]. */
        val emojiCount: Int,
    ) : GroupedChatItem {
        /**
         * Optimistic and confirmed messages use different prefixes, so id 5 gives the keys opt_5
         * and msg_5, and these cannot clash.
         */
        override val listKey =
            if (isOptimistic) {
                "opt_${message.id}"
            } else {
                "msg_${message.id}"
            }
    }
}
