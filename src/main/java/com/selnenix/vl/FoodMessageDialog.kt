/*
 * Builds and shows a dialog from a custom layout with a title, a message, a positive button and an
 * optional negative button. Each button dismisses the dialog before running its own callback, if
 * one was given. The single cancelable flag controls both back-press and outside-touch dismissal.
 * The window background is set to transparent when the dialog is shown, so the background comes
 * from the inflated layout. The dialog is shown before it is returned, and the caller can dismiss
 * it later.
 */
package com.selnenix.vl

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object FoodMessageDialog {
    fun show(activity: AppCompatActivity, title: String, message: String, positiveLabel: String, negativeLabel: String? = null, cancelable: Boolean = true, onPositive: (() -> Unit)? = null, onNegative: (() -> Unit)? = null): AlertDialog {
        val content = LayoutInflater.from(activity).inflate(R.layout.dialog_food_message, null, false)
        content.findViewById<TextView>(R.id.foodDialogTitle).text = title
        content.findViewById<TextView>(R.id.foodDialogMessage).text = message
        val negativeButton = content.findViewById<Button>(R.id.foodDialogNegativeBtn)
        val positiveButton = content.findViewById<Button>(R.id.foodDialogPositiveBtn)
        val dialog = AlertDialog.Builder(activity).setView(content).create()
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(cancelable)
        positiveButton.text = positiveLabel
        positiveButton.setOnClickListener {
            dialog.dismiss()
            onPositive?.invoke()
        }
        // A label of only whitespace also hides the negative button, and then onNegative can never
        // be invoked.
        if (negativeLabel.isNullOrBlank()) {
            negativeButton.visibility = View.GONE
        } else {
            negativeButton.visibility = View.VISIBLE
            negativeButton.text = negativeLabel
            negativeButton.setOnClickListener {
                dialog.dismiss()
                onNegative?.invoke()
            }
        }
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog.show()
        return dialog
    }
}
