/*
 * Shared helpers for courier screens: getting an auth repository, working out the current user id,
 * and showing the sign-in-required dialog. resolveUserId prefers a positive explicit id and
 * otherwise reads the stored profile through a repository built from the application context. The
 * dialog sends the user to ProfileActivity or simply closes.
 */
package com.selnenix.vl

import android.content.Intent
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl

object CourierFlowSupport {
    /**
     * Each call builds a new repository instance; it is tied to the application context, not the
     * activity.
     */
    fun authRepository(activity: AppCompatActivity): AuthRepository =
        AuthRepositoryImpl(activity.applicationContext)

    /**
     * Returns 0 when no positive id is available. For example, explicit 0 with a profile id of 7
     * gives 7, and explicit 0 with no profile gives 0.
     */
    fun resolveUserId(activity: AppCompatActivity, explicitUserId: Int): Int {
        if (explicitUserId > 0) return explicitUserId
        return authRepository(activity)
            .getCurrentProfile()
            ?.id
            ?.toInt()
            ?.takeIf { it > 0 }
            ?: 0
    }

    fun showAuthRequiredDialog(activity: AppCompatActivity) {
        // Inflated with no parent because AlertDialog hosts the view through setView.
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_courier_auth_required, null, false)
        dialogView.findViewById<TextView>(R.id.courierAuthDialogTitle).text =
            activity.getString(R.string.courier_auth_required_title)
        dialogView.findViewById<TextView>(R.id.courierAuthDialogMessage).text =
            activity.getString(R.string.courier_auth_required)
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .create()
        // The user can dismiss it with back or by tapping outside, as well as with the close
        // button.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialogView.findViewById<Button>(R.id.courierAuthDialogSecondaryBtn).apply {
            text = activity.getString(R.string.courier_dialog_close)
            setOnClickListener { dialog.dismiss() }
        }
        dialogView.findViewById<Button>(R.id.courierAuthDialogPrimaryBtn).apply {
            text = activity.getString(R.string.courier_open_profile)
            setOnClickListener {
                // Dismisses before launching the profile screen, so the dialog isn't left attached
                // to the activity being covered.
                dialog.dismiss()
                activity.startActivity(Intent(activity, ProfileActivity::class.java))
            }
        }
        dialog.setOnShowListener {
            // Runs on show, once the window exists, and clears the default dialog background so
            // only the custom layout's own background is visible.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog.show()
    }
}
