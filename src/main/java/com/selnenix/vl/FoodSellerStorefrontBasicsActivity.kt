/*
 * Lets a seller edit the name and description of one organization's storefront. The user and
 * organization ids come from the intent, and the current storefront is loaded on a background
 * thread. If none exists yet, a local draft stands in for it. Saving upserts the storefront: the
 * title and description come from the form, the other fields are carried over from the loaded or
 * draft copy, and the screen closes on success. setBusy locks the form around each request.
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

class FoodSellerStorefrontBasicsActivity : AppCompatActivity() {
    private lateinit var nameInput: EditText
    private lateinit var descriptionInput: EditText
    private lateinit var statusText: TextView
    private lateinit var saveBtn: View

    private var userId: Int = 0
    private var organizationId: Int = 0
    private var organizationName: String = ""
    /**
     * Null until a load succeeds, and save refuses to send anything while it is null. It holds
     * either the server copy or the draft built in loadStorefront.
     */
    private var storefront: FoodSellerStorefrontDto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_seller_storefront_basics)
        WindowInsetsHelper.applyToContentRoot(this, true)
        findViewById<View>(R.id.foodSellerStorefrontBasicsBack).setOnClickListener { finish() }

        nameInput = findViewById(R.id.foodSellerStorefrontBasicsNameInput)
        descriptionInput = findViewById(R.id.foodSellerStorefrontBasicsDescriptionInput)
        statusText = findViewById(R.id.foodSellerStorefrontBasicsStatus)
        saveBtn = findViewById(R.id.foodSellerStorefrontBasicsSaveBtn)

        userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        organizationId = intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        // A missing name becomes an empty string, and the blank checks below then fall back to a
        // text formatted with the organization id.
        organizationName = intent.getStringExtra("food_organization_name").orEmpty()

        findViewById<TextView>(R.id.foodSellerStorefrontBasicsOrgName).text = organizationName.ifBlank {
            getString(R.string.food_seller_org_fallback, organizationId)
        }

        saveBtn.setOnClickListener { onSaveClick() }
        loadStorefront()
    }

    private fun loadStorefront() {
        // Without both positive ids there is nothing to load or save, so the form stays disabled
        // for good and only the message is shown.
        if (userId <= 0 || organizationId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_seller_bad_context)
            setBusy(true)
            return
        }

        setBusy(true)
        thread {
            runCatching { FoodSellerApi.getStorefront(organizationId, userId) }
                .onSuccess { loaded ->
                    runOnUiThread {
                        setBusy(false)
                        // A null result means no storefront exists yet, so a draft is built
                        // instead. This gives save the ETA, flags and working hours it needs to
                        // carry over.
                        storefront = loaded ?: FoodSellerStorefrontShared.draftStorefront(
                            organizationId,
                            organizationName.ifBlank { getString(R.string.food_seller_org_fallback, organizationId) }
                        )
                        nameInput.setText(storefront?.title.orEmpty())
                        descriptionInput.setText(storefront?.description.orEmpty())
                        // The "not created" notice appears only for the draft case; a real
                        // storefront hides the status line.
                        statusText.visibility = if (loaded == null) View.VISIBLE else View.GONE
                        if (loaded == null) {
                            statusText.text = getString(R.string.food_seller_storefront_not_created)
                        }
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        setBusy(false)
                        statusText.visibility = View.VISIBLE
                        // The exception's own message is shown when it has one; the generic
                        // network text is used only when it is null.
                        statusText.text = error.message ?: getString(R.string.food_seller_network_error)
                    }
                }
        }
    }

    private fun onSaveClick() {
        // The storefront is still null here if loading failed; loading is then run again instead
        // of saving.
        val current = storefront ?: run {
            loadStorefront()
            return
        }
        // Trimming means input such as "  " counts as blank and triggers the required-title
        // message.
        val title = nameInput.text?.toString().orEmpty().trim()
        if (title.isBlank()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_seller_storefront_title_required)
            nameInput.requestFocus()
            return
        }

        setBusy(true)
        thread {
            runCatching {
                // Active, open, ETA and working hours are sent unchanged from the current copy. If
                // the stored working hours are empty, the shared defaults are sent instead.
                FoodSellerApi.upsertStorefront(
                    organizationId,
                    userId,
                    title,
                    descriptionInput.text?.toString().orEmpty().trim(),
                    current.isActive,
                    current.isOpen,
                    current.minEtaMinutes,
                    current.maxEtaMinutes,
                    current.workingHours.ifEmpty { FoodSellerStorefrontShared.defaultWorkingHours() },
                )
            }.onSuccess { saved ->
                runOnUiThread {
                    setBusy(false)
                    // The saved copy replaces the local one before the screen closes.
                    storefront = saved
                    statusText.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.food_seller_saved), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }.onFailure { error ->
                runOnUiThread {
                    setBusy(false)
                    statusText.visibility = View.VISIBLE
                    statusText.text = error.message ?: getString(R.string.food_seller_network_error)
                }
            }
        }
    }

    /**
     * Called with true before each request and with false in both its success and failure paths.
     * The 0.65 alpha greys the save button while it is disabled.
     */
    private fun setBusy(isBusy: Boolean) {
        nameInput.isEnabled = !isBusy
        descriptionInput.isEnabled = !isBusy
        saveBtn.isEnabled = !isBusy
        saveBtn.alpha = if (isBusy) 0.65f else 1f
    }
}
