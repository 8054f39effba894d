/*
 * Turns one-off events from the directory detail screen into Android side effects such as starting
 * the dialer, browser, maps or share sheet, showing toasts, and going back. Each event arrives
 * through emit, is matched by type, and is handled there and then. Every activity launch is
 * wrapped so that a missing handler app shows a short toast instead of crashing. Event types
 * handled elsewhere fall through the else branch and do nothing.
 */
package com.selnenix.vl.directory.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.selnenix.vl.directory.DirectoryDetailEvent
import kotlinx.coroutines.flow.FlowCollector

internal class DirectoryDetailEventCollector(
    private val context: Context,
    private val onBack: () -> Unit
) : FlowCollector<DirectoryDetailEvent> {
    /**
     * Runs once per event from the flow being collected, in arrival order; each branch returns
     * after its side effect.
     */
    override suspend fun emit(value: DirectoryDetailEvent) {
        when (value) {
            is DirectoryDetailEvent.OpenDialer -> {
                // ACTION_DIAL only fills in the dialer with the number, so no call permission is
                // needed; the phone value is put after "tel:" exactly as given.
                val intent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:${value.phone}")
                )
                // Startup fails with ActivityNotFoundException when no installed app handles the
                // intent; the toast is what the user sees then.
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Не удалось открыть дозвон", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            is DirectoryDetailEvent.OpenUrl -> {
                // The URL string is parsed unchanged, so only a scheme that some installed app can
                // open will launch.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(value.url)
                )
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            is DirectoryDetailEvent.OpenRoute -> {
                // The address is used directly as a URI for ACTION_VIEW with no prefix added, so
                // it opens only if it already forms a URI that a maps or other viewer app handles.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(value.address)
                )
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Не удалось открыть карту", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            is DirectoryDetailEvent.ShowToast -> {
                // Shows the view model's own message text, with the longer duration because this
                // text comes from the caller.
                Toast.makeText(context, value.message, Toast.LENGTH_LONG).show()
            }

            is DirectoryDetailEvent.ShareText -> {
                // Shares as plain text, so any app that takes text/plain can be offered the card's
                // text through EXTRA_TEXT.
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, value.text)
                }
                try {
                    // Wrapping the send intent in a chooser makes the system show the picker each
                    // time rather than reusing a default app.
                    context.startActivity(
                        Intent.createChooser(
                            sendIntent,
                            "Поделиться карточкой"
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        context,
                        "Нет приложения, чтобы поделиться",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            is DirectoryDetailEvent.DraftDeleted -> {
                // The screen leaves once its draft is gone, so it does not stay open on a deleted
                // card.
                onBack()
            }
            // The photo viewer is opened by collectDetailEvents; the tariff and renew dialogs are
            // shown from uiState.
            else -> Unit
        }
    }
}
