package com.selnenix.vl.courier.chat.components

import androidx.compose.runtime.MutableState

/**
 * Only ever sets visibility to true; calling it again changes nothing.
 */
internal suspend fun RevealRequestChat(requestChatVisible: MutableState<Boolean>) {
    requestChatVisible.value = true
}
