/*
 * Opens the chat for one delivery request. It reads the user, request, chat kind and optional
 * focus message from the launching intent, shows the auth dialog and closes when either id is
 * missing, then builds a RequestChatViewModel through its factory and hands it to the Compose
 * screen. Polling on that model follows the resume and pause lifecycle.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.courier.chat.RequestChatViewModel
import com.selnenix.vl.courier.chat.components.ChatTheme
import com.selnenix.vl.courier.chat.components.RequestChatScreen

class CourierRequestChatActivity : AppCompatActivity() {
    /**
     * Nullable because onCreate can finish before the model is created, in which case the resume
     * and pause callbacks skip polling.
     */
    private var vm: RequestChatViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val currentUserId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        val requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0).coerceAtLeast(0)
        // A missing or blank kind falls back to recipient, so an empty extra becomes "recipient".
        val chatKind = intent.getStringExtra(EXTRA_CHAT_KIND).orEmpty().ifBlank { CHAT_KIND_RECIPIENT }
        // Zero or negative ids mean there is no message to focus, so the factory receives null.
        val focusMessageId = intent.getIntExtra(EXTRA_FOCUS_MESSAGE_ID, 0).takeIf { it > 0 }
        // Negative request ids were coerced to 0 above, so this check rejects them too.
        if (currentUserId <= 0 || requestId <= 0) {
            CourierFlowSupport.showAuthRequiredDialog(this)
            finish()
            return
        }

        val model = ViewModelProvider(
            this,
            RequestChatViewModel.Factory(
                application = application,
                userId = currentUserId,
                requestId = requestId,
                chatKind = chatKind,
                focusMessageId = focusMessageId
            )
        ).get(RequestChatViewModel::class.java)
        vm = model

        setContent {
            ChatTheme {
                RequestChatScreen(
                    controller = model,
                    onBack = ::finish
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        vm?.startPolling()
    }

    override fun onPause() {
        super.onPause()
        vm?.stopPolling()
    }

    companion object {
        const val EXTRA_USER_ID = "courier_chat_user_id"
        const val EXTRA_REQUEST_ID = "courier_chat_request_id"
        const val EXTRA_CHAT_KIND = "courier_chat_kind"
        const val EXTRA_FOCUS_MESSAGE_ID = "courier_chat_focus_message_id"

        const val CHAT_KIND_RECIPIENT = "recipient"
        const val CHAT_KIND_STOREFRONT = "storefront"
    }
}
