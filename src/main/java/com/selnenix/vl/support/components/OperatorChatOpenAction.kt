/*
 * A no-argument click action that passes the stored chat's id to onChatClick when invoked.
 */
package com.selnenix.vl.support.components

import com.selnenix.vl.support.SupportChatDto

internal class OperatorChatOpenAction(private val onChatClick: Function1<Int, Unit>, private val chat: SupportChatDto) : Function0<Unit> {
    override fun invoke() {
        this.onChatClick.invoke(this.chat.id)
    }
}
