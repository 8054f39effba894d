/*
 * Lets a food seller edit the minimum and maximum delivery time of one organization's storefront.
 * onCreate reads the user id, organization id and name from the launching intent. loadStorefront
 * then fetches the storefront on a background thread and fills both inputs, building a local draft
 * when the server returns none. onSaveClick checks the two values and sends them, with the other
 * fields of the loaded or draft storefront, through an upsert call, closing the screen on success.
 * setBusy locks the inputs and save button while a request runs.
 */
package com.selnenix.vl

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class FoodSellerStorefrontDeliveryActivity : AppCompatActivity() {
    private lateinit var minEtaInput: EditText
    private lateinit var maxEtaInput: EditText
    private lateinit var statusText: TextView
    private lateinit var saveBtn: View

    /**
     * Null until a load succeeds. After that it holds either the server's storefront or a local
     * draft, and after a save the returned copy.
     */
    private var storefront: FoodSellerStorefrontDto? = null
    /**
     * Zero means missing: the intent default is 0 and onCreate clamps negatives to 0, and
     * loadStorefront refuses to run when either id is 0.
     */
    private var userId: Int = 0
    private var organizationId: Int = 0
    private var organizationName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_seller_storefront_delivery)
        WindowInsetsHelper.applyToContentRoot(this, true)

        findViewById<View>(R.id.foodSellerStorefrontDeliveryBack)
            .setOnClickListener { finish() }

        minEtaInput = findViewById(R.id.foodSellerStorefrontDeliveryMinEtaInput)
        maxEtaInput = findViewById(R.id.foodSellerStorefrontDeliveryMaxEtaInput)
        statusText = findViewById(R.id.foodSellerStorefrontDeliveryStatus)
        saveBtn = findViewById(R.id.foodSellerStorefrontDeliverySaveBtn)

        userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        organizationId = intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        organizationName = intent.getStringExtra("food_organization_name").orEmpty()
        // A blank or absent name shows the fallback text formatted with the organization id
        // instead.
        findViewById<TextView>(R.id.foodSellerStorefrontDeliveryOrgName).text =
            if (organizationName.isBlank()) {
                getString(R.string.food_seller_org_fallback, organizationId)
            } else {
                organizationName
            }

        saveBtn.setOnClickListener { onSaveClick() }
        loadStorefront()
    }

    private fun loadStorefront() {
        // With a missing id the screen stays busy for good, so the inputs and save button remain
        // disabled and no request is ever sent with id 0.
        if (userId <= 0 || organizationId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_seller_bad_context)
            setBusy(true)
            return
        }
        setBusy(true)
        thread {
            // runCatching turns any thrown error into a failure result so the background thread
            // does not crash, and the result is applied only on the UI thread.
            val result = runCatching { FoodSellerApi.getStorefront(organizationId, userId) }
            runOnUiThread {
                setBusy(false)
                result.onSuccess { loaded ->
                    val resolvedStorefront =
                        loaded ?: FoodSellerStorefrontShared.draftStorefront(
                            organizationId = organizationId,
                            organizationName = if (organizationName.isBlank()) {
                                getString(R.string.food_seller_org_fallback, organizationId)
                            } else {
                                organizationName
                            },
                        )
                    storefront = resolvedStorefront
                    // A null ETA leaves the input empty rather than showing the text null.
                    minEtaInput.setText(storefront?.minEtaMinutes?.toString().orEmpty())
                    maxEtaInput.setText(storefront?.maxEtaMinutes?.toString().orEmpty())
                    statusText.visibility = if (loaded == null) View.VISIBLE else View.GONE
                    if (loaded == null) {
                        statusText.text = getString(R.string.food_seller_storefront_not_created)
                    }
                }
                // On failure the storefront keeps its previous value, so after a failed first load
                // it stays null.
                result.onFailure { error ->
                    statusText.visibility = View.VISIBLE
                    statusText.text = error.message ?: getString(R.string.food_seller_network_error)
                }
            }
        }
    }

    private fun onSaveClick() {
        // The storefront is still null here only if loading failed, because the save button stays
        // disabled until loading finishes. Loading is then run again instead of saving.
        val current = storefront ?: run {
            loadStorefront()
            return
        }
        // toIntOrNull gives null for blank, decimal or space-padded text, which fails the check
        // below; 0 parses but fails as well.
        val minEta = minEtaInput.text.toString().toIntOrNull()
        val maxEta = maxEtaInput.text.toString().toIntOrNull()
        if (minEta == null || maxEta == null || minEta <= 0 || maxEta <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_seller_storefront_eta_required)
            // Focus goes to the first bad field: min if it is bad, otherwise max.
            if (minEta == null || minEta <= 0) {
                minEtaInput.requestFocus()
            } else {
                maxEtaInput.requestFocus()
            }
            return
        }
        // Equal values pass, so 30 and 30 is a valid range, while 40 and 30 is rejected.
        if (maxEta < minEta) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_seller_storefront_eta_invalid)
            maxEtaInput.requestFocus()
            return
        }
        setBusy(true)
        thread {
            // Only the two ETAs come from the inputs, and every other field is sent as it was
            // loaded, so this screen never changes them.
            val result = runCatching {
                FoodSellerApi.upsertStorefront(
                    organizationId = organizationId,
                    userId = userId,
                    title = current.title,
                    description = current.description.orEmpty(),
                    isActive = current.isActive,
                    isOpen = current.isOpen,
                    minEtaMinutes = minEta,
                    maxEtaMinutes = maxEta,
                    workingHours = current.workingHours.ifEmpty {
                        FoodSellerStorefrontShared.defaultWorkingHours()
                    },
                )
            }
            runOnUiThread {
                setBusy(false)
                result.onSuccess {
                    storefront = it
                    statusText.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.food_seller_saved), Toast.LENGTH_SHORT).show()
                    finish()
                }
                // setBusy(false) above re-enables the inputs, so the seller keeps the entered
                // values and can retry.
                result.onFailure { error ->
                    statusText.visibility = View.VISIBLE
                    statusText.text = error.message ?: getString(R.string.food_seller_network_error)
                }
            }
        }
    }

    /**
     * Called with true before each request and with false when its result arrives; the lowered
     * alpha marks the save button as inactive.
     */
    private fun setBusy(isBusy: Boolean) {
        minEtaInput.isEnabled = !isBusy
        maxEtaInput.isEnabled = !isBusy
        saveBtn.isEnabled = !isBusy
        saveBtn.alpha = if (isBusy) 0.65f else 1f
    }
}
