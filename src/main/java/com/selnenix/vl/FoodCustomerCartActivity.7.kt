package com.selnenix.vl

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale
import kotlin.concurrent.thread

class FoodCustomerCartActivity : AppCompatActivity() {
    companion object

    private val quantities = mutableMapOf<Int, Int>()
    private var selectedFulfillmentMethod: String? = null
    private var storefront: FoodStorefrontDto? = null
    private var userId: Int = 0
    private var storefrontId: Int = 0
    private var selectedDeliveryZoneId: Int? = null
    private var availableDeliveryZones: List<CourierDeliveryZoneDto> = emptyList()
    private var deliveryZonesRequestVersion: Int = 0
    private lateinit var commentInput: EditText
    private lateinit var zoneRow: LinearLayout
    private lateinit var zoneValueText: TextView
    private lateinit var deliveryPriceText: TextView
    private lateinit var pickZoneButton: ImageButton

    private fun showRemoveItemDialog(productId: Int) {
        FoodMessageDialog.show(
            host = this,
            title = getString(R.string.food_customer_dialog_remove_title),
            message = getString(R.string.food_customer_dialog_remove_message),
            positiveText = getString(R.string.food_customer_remove),
            negativeText = getString(R.string.food_customer_dialog_cancel),
            onPositive = { setQty(productId, 0) },
        )
    }

    private fun showClearCartDialog() {
        // With no items and a blank comment there is nothing to clear, so no dialog is shown.
        if (quantities.isEmpty() && commentInput.text.isNullOrBlank()) return
        FoodMessageDialog.show(
            host = this,
            title = getString(R.string.food_customer_dialog_clear_cart_title),
            message = getString(R.string.food_customer_dialog_clear_cart_message),
            positiveText = getString(R.string.food_customer_clear_cart),
            negativeText = getString(R.string.food_customer_dialog_cancel),
            onPositive = { clearCart() },
        )
    }

    private fun clearCart() {
        // The stored cart is cleared first, then the in-memory copy and the comment, and then the
        // screen is redrawn.
        FoodCartStore.clearCart(this, userId, storefrontId)
        quantities.clear()
        commentInput.setText("")
        renderCart()
    }

    private fun showPlaceOrderError(error: Throwable) {
        val spec = mapPlaceOrderError(error)
        FoodMessageDialog.show(
            host = this,
            title = spec.title,
            message = spec.message,
            positiveText = spec.positiveLabel,
            negativeText = spec.negativeLabel,
            onPositive = spec.onPositive,
            onNegative = spec.onNegative,
        )
    }

    private fun mapPlaceOrderError(error: Throwable): FoodDialogSpec {
        if (error is FoodMobileApiHttpException) {
            val body = error.responseBody.lowercase(Locale.ROOT)
            // Matched on lowercase response text. A closed or invalid storefront gets no retry
            // button; its negative button finishes the activity and returns to the catalog.
            if (error.code == 400 && (body.contains("storefront is closed") || body.contains("storefront_id is invalid"))) {
                return FoodDialogSpec(
                    title = getString(R.string.food_customer_dialog_closed_title),
                    message = getString(R.string.food_customer_dialog_closed_message),
                    positiveLabel = getString(R.string.food_customer_dialog_ok),
                    negativeLabel = getString(R.string.food_customer_dialog_go_to_catalog),
                    onNegative = { finish() },
                )
            }
        }
        // Any other failure offers a retry, which runs placeOrder again.
        return FoodDialogSpec(
            title = getString(R.string.food_customer_dialog_place_order_error_title),
            message = FoodCustomerErrorUi.message(this, error),
            positiveLabel = getString(R.string.food_customer_dialog_retry),
            negativeLabel = getString(R.string.food_customer_dialog_close),
            onPositive = { placeOrder() },
        )
    }

    private fun refreshDeliveryZones() {
        if (selectedFulfillmentMethod != "delivery") {
            renderDeliveryZoneSelection()
            return
        }
        // 0 stands for "no storefront loaded" and is caught by the check below.
        val pickupPointId = storefront?.pickupPointId ?: 0
        // With no user or pickup point there is nothing to quote, so no request is made and any
        // earlier zones and selection are cleared.
        if (userId <= 0 || pickupPointId <= 0) {
            availableDeliveryZones = emptyList()
            selectedDeliveryZoneId = null
            renderDeliveryZoneSelection()
            return
        }
        // Each call takes a new version number. If two requests overlap (versions 1 and 2), only
        // the response for 2 is applied.
        val requestVersion = ++deliveryZonesRequestVersion
        zoneRow.visibility = View.VISIBLE
        zoneValueText.text = getString(R.string.food_customer_delivery_zone_loading)
        // The network call runs off the main thread, and all view and state updates go back
        // through runOnUiThread.
        thread {
            val zonesResult = runCatching {
                CourierMobileApi.fetchPointZones(
                    userId = userId,
                    pickupPointId = pickupPointId,
                    scheduledForIso = buildScheduledForIsoForZoneQuote(),
                )
            }
            runOnUiThread {
                // A newer request has been started; drop this stale response.
                if (requestVersion != deliveryZonesRequestVersion) return@runOnUiThread
                zonesResult.onSuccess { response ->
                    availableDeliveryZones = response.items
                    // A previously chosen zone is kept only if the new response still offers it.
                    if (selectedDeliveryZoneId != null &&
                        availableDeliveryZones.none { it.id == selectedDeliveryZoneId }
                    ) {
                        selectedDeliveryZoneId = null
                    }
                    // The default choice is the first universal zone, or else the first zone in
                    // the list.
                    if (selectedDeliveryZoneId == null && availableDeliveryZones.isNotEmpty()) {
                        selectedDeliveryZoneId = availableDeliveryZones.firstOrNull { it.isUniversal }?.id
                            ?: availableDeliveryZones.firstOrNull()?.id
                    }
                    renderDeliveryZoneSelection()
                }.onFailure {
                    // The error text is set here directly. Calling renderDeliveryZoneSelection
                    // with an empty list would show the default text and hide the failure.
                    availableDeliveryZones = emptyList()
                    selectedDeliveryZoneId = null
                    zoneRow.visibility = View.VISIBLE
                    zoneValueText.text = getString(R.string.food_customer_delivery_zone_load_error)
                    deliveryPriceText.visibility = View.VISIBLE
                    deliveryPriceText.text = getString(R.string.food_customer_delivery_price_need_details)
                }
            }
        }
    }

    private fun renderDeliveryZoneSelection() {
        val visible = selectedFulfillmentMethod == "delivery"
        zoneRow.visibility = if (visible) View.VISIBLE else View.GONE
        pickZoneButton.visibility = if (visible) View.VISIBLE else View.GONE
        deliveryPriceText.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return

        if (availableDeliveryZones.isEmpty()) {
            zoneValueText.text = getString(R.string.food_customer_delivery_zone_default)
            deliveryPriceText.text = getString(R.string.food_customer_delivery_price_default)
            return
        }

        // Falls back to the first zone and writes its id back, so the stored selection always
        // matches the zone shown.
        val selected = availableDeliveryZones.firstOrNull { it.id == selectedDeliveryZoneId }
            ?: availableDeliveryZones.firstOrNull()
        selectedDeliveryZoneId = selected?.id
        if (selected == null) {
            zoneValueText.text = getString(R.string.food_customer_delivery_zone_not_selected)
            deliveryPriceText.text = getString(R.string.food_customer_delivery_price_not_selected)
            return
        }

        val title = selected.title?.trim().orEmpty().ifBlank { getString(R.string.courier_zone_title_default) }
        // A non-blank previewError takes priority over the price. A missing price is shown as 0.
        val priceText = if (!selected.previewError.isNullOrBlank()) {
            getString(R.string.food_customer_delivery_zone_need_details)
        } else {
            getString(R.string.food_customer_delivery_zone_price, selected.previewPriceTokens ?: 0)
        }
        zoneValueText.text = "$title - $priceText"
        deliveryPriceText.text = if (!selected.previewError.isNullOrBlank()) {
            getString(R.string.food_customer_delivery_price_need_details)
        } else {
            getString(R.string.food_customer_delivery_price_tokens, selected.previewPriceTokens ?: 0)
        }
    }

    private fun showDeliveryZonePicker() {
        if (selectedFulfillmentMethod != "delivery") return
        val zones = availableDeliveryZones
        if (zones.isEmpty()) {
            Toast.makeText(this, getString(R.string.food_customer_delivery_zone_default), Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.dialog_food_customer_pick_zone, null)
        val optionsContainer = content.findViewById<LinearLayout>(R.id.foodCustomerPickZoneOptionsContainer)
        val closeButton = content.findViewById<Button>(R.id.foodCustomerPickZoneCloseBtn)
        // Uses the same first-zone fallback as renderDeliveryZoneSelection, so the checked radio
        // matches the zone already shown.
        val activeZoneId = selectedDeliveryZoneId ?: zones.first().id

        zones.forEach { zone ->
            val row = layoutInflater.inflate(R.layout.item_food_customer_pick_zone_option, optionsContainer, false)
            val titleView = row.findViewById<TextView>(R.id.foodCustomerPickZoneOptionTitle)
            val radio = row.findViewById<RadioButton>(R.id.foodCustomerPickZoneOptionRadio)
            val title = zone.title?.trim().orEmpty().ifBlank { getString(R.string.courier_zone_title_default) }
            val priceText = if (!zone.previewError.isNullOrBlank()) {
                getString(R.string.food_customer_delivery_zone_need_details)
            } else {
                getString(R.string.food_customer_delivery_zone_price, zone.previewPriceTokens ?: 0)
            }
            titleView.text = "$title - $priceText"
            radio.isChecked = zone.id == activeZoneId
            // Picking a row saves the zone, updates the summary row and price, and closes the
            // sheet.
            row.setOnClickListener {
                selectedDeliveryZoneId = zone.id
                renderDeliveryZoneSelection()
                dialog.dismiss()
            }
            optionsContainer.addView(row)
        }

        // Removes the Material tint so the button's own background from the layout is shown.
        closeButton.backgroundTintList = null
        closeButton.setOnClickListener { dialog.dismiss() }

        dialog.setContentView(content)
        // Opens the sheet fully expanded. With skipCollapsed, dragging it down closes it instead
        // of stopping at the peek height.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (sheet != null) {
                BottomSheetBehavior.from(sheet).apply {
                    state = BottomSheetBehavior.STATE_EXPANDED
                    skipCollapsed = true
                }
            }
        }
        dialog.show()
    }

    /**
     * Both callbacks default to null, so a button without a callback only closes the dialog.
     */
    private data class FoodDialogSpec(
        val title: String,
        val message: String,
        val positiveLabel: String,
        val negativeLabel: String?,
        val onPositive: (() -> Unit)? = null,
        val onNegative: (() -> Unit)? = null,
    )
}
