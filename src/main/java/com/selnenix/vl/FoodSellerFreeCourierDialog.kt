/*
 * Opens a separate activity for a free courier call, passing the user, the organization and a
 * free-courier-only flag as intent extras.
 */
package com.selnenix.vl

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

/** Открывает окно вызова свободного курьера для организации; при неположительных id ничего не делает. */
object FoodSellerFreeCourierDialog {

    fun show(activity: AppCompatActivity, userId: Int, organizationId: Int, organizationName: String) {
        // An id of zero or below opens nothing; for example, userId 0 returns at once.
        if (userId <= 0 || organizationId <= 0) return
        // The receiving activity can read these values only under these exact key strings, so
        // renaming a key here breaks the hand-off; the boolean flag is always true.
        activity.startActivity(
            Intent(activity, FoodSellerFreeCourierDialogActivity::class.java)
                .putExtra("food_user_id", userId)
                .putExtra("food_organization_id", organizationId)
                .putExtra("food_organization_name", organizationName)
                .putExtra("food_seller_dialog_only_free_courier_call", true),
        )
    }
}
