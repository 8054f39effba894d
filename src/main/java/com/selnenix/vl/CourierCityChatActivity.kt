/*
 * Shows the courier city chat: it resolves a user id, closes without one, then builds a
 * CityChatViewModel through its factory and renders CityChatScreen in ChatTheme. A tapped photo
 * opens DirectoryPhotoViewerActivity with a one-item list. Polling runs only while the activity is
 * resumed; pausing stops it and typing.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.courier.chat.CityChatViewModel
import com.selnenix.vl.courier.chat.components.ChatTheme
import com.selnenix.vl.courier.chat.components.CityChatScreen

class CourierCityChatActivity : AppCompatActivity() {

    /**
     * Stays null when onCreate exits early, so the lifecycle callbacks use safe calls.
     */
    private var vm: CityChatViewModel? = null

    companion object {
        const val EXTRA_USER_ID = "courier_city_chat_user_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The extra defaults to 0 when absent; resolveUserId picks the fallback, and a result of 0
        // or less means no signed-in user.
        val userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        if (userId <= 0) {
            CourierFlowSupport.showAuthRequiredDialog(this)
            finish()
            return
        }
        val factory = CityChatViewModel.Factory(application, userId)
        val courierVm = ViewModelProvider(this, factory)[CityChatViewModel::class.java]
        vm = courierVm
        setContent {
            ChatTheme {
                CityChatScreen(
                    courierVm,
                    ::finish,
                    { url ->
                        startActivity(
                            Intent(this, DirectoryPhotoViewerActivity::class.java)
                                .putStringArrayListExtra("photos", arrayListOf(url))
                                .putExtra("initial_index", 0),
                        )
                    },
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
        vm?.stopTyping()
    }
}
