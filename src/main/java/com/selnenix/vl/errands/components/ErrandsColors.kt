/*
 * Maps the errand screens' colour roles onto the courier palette, so errand UI follows the courier
 * theme. Each property is a composable getter that reads CourierColors at call time, so it can be
 * read only inside composition. The two status functions pick a matching text and container colour
 * from the status string, and the chat entries supply the bubble colours.
 */
package com.selnenix.vl.errands.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.selnenix.vl.courier.components.CourierColors

/** Filled star of ratings (the courier stats colour). */
val StarActive = Color(0xFFF6B90A)

object ErrandsColors {
    val textPrimary @Composable get() = CourierColors.textPrimary
    val textSecondary @Composable get() = CourierColors.textSecondary
    val textHint @Composable get() = CourierColors.textHint
    val screenBackground @Composable get() = CourierColors.screenBackground
    val accent @Composable get() = CourierColors.info


    val tonalSurface @Composable get() = CourierColors.tonalSurface
    val tonalSurfaceLow @Composable get() = CourierColors.tonalSurfaceLow
    val warningContainer @Composable get() = CourierColors.warningContainer
    val warningText @Composable get() = CourierColors.warningText
    val errorText @Composable get() = CourierColors.errorText

    // Branch order matters: exact completed first, then any status starting with canceled or equal
    // to expired, then published; anything else, unknown strings included, gets the transit
    // colour, so "canceled_by_client" yields errorText.
    @Composable
    fun statusText(status: String): Color =
        when {
            status == "completed" -> CourierColors.successText
            status.startsWith("canceled") || status == "expired" -> CourierColors.errorText
            status == "published" -> CourierColors.infoText
            else -> CourierColors.transitText
        }

    // Uses the same branch order as statusText, so a badge's text and background always come from
    // one group.
    @Composable
    fun statusContainer(status: String): Color =
        when {
            status == "completed" -> CourierColors.successContainer
            status.startsWith("canceled") || status == "expired" -> CourierColors.errorContainer
            status == "published" -> CourierColors.infoContainer
            else -> CourierColors.transitContainer
        }

    // Chat — отдельная палитра: пузыри диалога, не статусные плашки.
    val ownBubble @Composable get() = CourierColors.infoContainer


    val ownBubbleText @Composable get() = CourierColors.infoText

    val otherBubble @Composable get() = CourierColors.tonalSurface
    val otherBubbleText @Composable get() = MaterialTheme.colorScheme.onSurface
}
