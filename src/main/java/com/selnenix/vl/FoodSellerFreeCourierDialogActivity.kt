/*
 * Hosts the free-courier call screen for one user and organization, driven by
 * FreeCourierViewModel. onCreate checks the ids and initializes the view model before setting
 * content. Whenever the window regains focus, the clipboard text is passed to the view model.
 */
package com.selnenix.vl

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.selnenix.vl.food_seller.call.FreeCourierViewModel
import com.selnenix.vl.food_seller.call.components.FreeCourierCallScreen
import com.selnenix.vl.food_seller.call.components.FreeCourierCallTheme
import kotlin.ranges.coerceAtLeast

/**
 * Диалог вызова свободного курьера.
 * Закрывается сразу, если в intent нет положительных food_user_id и food_organization_id.
 */
class FoodSellerFreeCourierDialogActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_DIALOG_ONLY_FREE_COURIER_CALL = "food_seller_dialog_only_free_courier_call"
    }

    private val vm: FreeCourierViewModel by viewModels()

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reading waits for focus because Android gives clipboard contents only to the focused
        // app. The delayed read is posted on the UI thread.
        if (hasFocus) window.decorView.postDelayed({ readClipboardIntoIndicator() }, 250L)
    }

    private fun readClipboardIntoIndicator() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // A missing manager, an empty clip or a null item all become an empty string, so the view
        // model always gets text.
        val text = clipboard?.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(this)
            ?.toString()
            ?.trim()
            .orEmpty()
        vm.refreshClipboardIndicator(text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing extra defaults to 0 and negatives become 0, so either case (for example -5)
        // fails the check below.
        val uid = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        val oid = intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        if (uid <= 0 || oid <= 0) {
            finish()
            return
        }
        vm.init(uid, oid)

        setContent {
            FreeCourierCallTheme {
                FreeCourierCallScreen(vm, { finish() })
            }
        }
    }
}
