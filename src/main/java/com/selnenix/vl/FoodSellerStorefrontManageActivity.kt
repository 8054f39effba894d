/*
 * Lets a seller switch a storefront's active and open flags for one organization, using the user
 * and organization ids passed in the launching intent. onCreate wires the views and calls
 * loadStorefront, which fetches the storefront on a background thread and posts the result back to
 * the UI thread. If the server returns none, a local draft is used instead. onSaveClick sends the
 * loaded or draft storefront back with only the two checkbox values changed, then closes the
 * screen on success. The storefront field carries state from load to save, and setBusy locks the
 * controls while a request runs.
 */
package com.selnenix.vl

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class FoodSellerStorefrontManageActivity : AppCompatActivity() {
    private var userId: Int = 0
    private var organizationId: Int = 0
    private var organizationName: String = ""
    /**
     * Null until a load succeeds, and every field except the two flags is taken from it when
     * saving.
     */
    private var storefront: FoodSellerStorefrontDto? = null

    private lateinit var activeCheckbox: CheckBox
    private lateinit var openCheckbox: CheckBox
    private lateinit var statusText: TextView
    private lateinit var saveBtn: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_seller_storefront_manage)
        WindowInsetsHelper.applyToContentRoot(this, true)

        findViewById<View>(R.id.foodSellerStorefrontManageBack).setOnClickListener { finish() }
        activeCheckbox = findViewById(R.id.foodSellerStorefrontManageActiveCheckbox)
        openCheckbox = findViewById(R.id.foodSellerStorefrontManageOpenCheckbox)
        statusText = findViewById(R.id.foodSellerStorefrontManageStatus)
        saveBtn = findViewById(R.id.foodSellerStorefrontManageSaveBtn)

        // A missing or negative extra becomes 0 (for example -5 becomes 0), which loadStorefront
        // treats as an unusable context.
        userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        organizationId = intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        organizationName = intent.getStringExtra("food_organization_name").orEmpty()

        // A blank name falls back to the resource string formatted with the organization id.
        findViewById<TextView>(R.id.foodSellerStorefrontManageOrgName).text =
            organizationName.ifBlank { getString(R.string.food_seller_org_fallback, organizationId) }

        saveBtn.setOnClickListener { onSaveClick() }
        loadStorefront()
    }

    private fun loadStorefront() {
        // Without valid ids no request is made and the controls stay disabled, so this screen can
        // never save.
        if (userId <= 0 || organizationId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_seller_bad_context)
            setBusy(true)
            return
        }
        setBusy(true)
        // The network call runs off the main thread, and all view updates are posted back through
        // runOnUiThread.
        Thread {
            val result =
                try {
                    Result.success(FoodSellerApi.getStorefront(organizationId, userId))
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            runOnUiThread {
                setBusy(false)
                // A null response means no storefront exists yet, so a draft is used that the
                // seller can create by saving, and the status line says it is not created.
                result.onSuccess { fromServer ->
                    storefront = fromServer
                        ?: FoodSellerStorefrontShared.draftStorefront(
                            organizationId,
                            organizationName.ifBlank { getString(R.string.food_seller_org_fallback, organizationId) },
                        )
                    activeCheckbox.isChecked = storefront?.isActive == true
                    openCheckbox.isChecked = storefront?.isOpen == true
                    statusText.visibility = if (fromServer == null) View.VISIBLE else View.GONE
                    if (fromServer == null) {
                        statusText.text = getString(R.string.food_seller_storefront_not_created)
                    }
                }
                // After a failed load, storefront stays null and a save tap retries the load
                // instead of sending anything.
                result.onFailure {
                    statusText.visibility = View.VISIBLE
                    statusText.text = it.message ?: getString(R.string.food_seller_network_error)
                }
            }
        }.start()
    }

    private fun onSaveClick() {
        val base =
            storefront ?: run {
                loadStorefront()
                return
            }
        setBusy(true)
        Thread {
            val result =
                try {
                    // Title, description, ETA range and working hours are sent back unchanged from
                    // the base storefront, with empty hours replaced by the shared defaults.
                    Result.success(
                        FoodSellerApi.upsertStorefront(
                            organizationId,
                            userId,
                            base.title,
                            base.description.orEmpty(),
                            activeCheckbox.isChecked,
                            openCheckbox.isChecked,
                            base.minEtaMinutes,
                            base.maxEtaMinutes,
                            base.workingHours.ifEmpty { FoodSellerStorefrontShared.defaultWorkingHours() },
                        ),
                    )
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            runOnUiThread {
                setBusy(false)
                // The screen closes only after a successful save; on failure it stays open with
                // the error shown, so the seller can tap save again.
                result.onSuccess { saved ->
                    storefront = saved
                    statusText.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.food_seller_saved), Toast.LENGTH_SHORT).show()
                    finish()
                }
                result.onFailure {
                    statusText.visibility = View.VISIBLE
                    statusText.text = it.message ?: getString(R.string.food_seller_network_error)
                }
            }
        }.start()
    }

    /**
     * While busy, both checkboxes are disabled and the save button is disabled and dimmed to 65%
     * opacity.
     */
    private fun setBusy(busy: Boolean) {
        activeCheckbox.isEnabled = !busy
        openCheckbox.isEnabled = !busy
        saveBtn.isEnabled = !busy
        saveBtn.alpha = if (busy) 0.65f else 1f
    }
}
