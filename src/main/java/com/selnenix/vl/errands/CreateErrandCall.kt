/*
 * Builds the JSON body for a new errand from the draft, the city config, the pickup window and the
 * reward, then sends it with ErrandsApi.create and returns the created errand. Required fields are
 * always sent, while optional ones are added only when the draft has them.
 */
package com.selnenix.vl.errands

import org.json.JSONObject

/** Фоновый вызов из ErrandsViewModel.create: отправка заявки на сервер. */
internal class CreateErrandCall(
    private val cfg: ErrandConfigDto,
    private val d: ErrandDraft,
    private val window: Pair<String, String>,
    private val rewardKopecks: Int,
    private val model: ErrandsViewModel,
) {
    /**
     * The window pair maps first to pickup_window_from and second to pickup_window_to.
     */
    suspend operator fun invoke(): ErrandDto = ErrandsApi.create(
        JSONObject()
            .put("service_city_id", cfg.cityId)
            .put("time_mode", d.timeMode)
            .put("pickup_window_from", window.first)
            .put("pickup_window_to", window.second)
            .put("pickup_address", d.pickupAddress)
            .put("pickup_lat", d.pickupLat)
            .put("pickup_lng", d.pickupLng)
            .put("pickup_instructions", d.pickupInstructions)
            .put("pickup_contact_name", d.pickupContactName)
            .put("pickup_contact_phone", d.pickupContactPhone)
            .put("dropoff_address", d.dropoffAddress)
            .put("dropoff_lat", d.dropoffLat)
            .put("dropoff_lng", d.dropoffLng)
            .put("dropoff_instructions", d.dropoffInstructions)
            .put("dropoff_contact_name", d.dropoffContactName)
            .put("dropoff_contact_phone", d.dropoffContactPhone)
            .put("description", d.description)
            .put("category", d.category)
            .apply {
                // A null weight leaves the key out, and a blank size is not sent.
                d.weightKg?.let { put("approximate_weight_kg", it.toInt()) }
                if (d.size.isNotBlank()) put("approximate_size", d.size)
                // Purchase fields go out only when the model treats the draft as a purchase, for
                // example a budget of " 150 " rubles becomes 15000 kopecks. Text that toInt cannot
                // parse throws out of invoke.
                if (model.isPurchase(d)) {
                    put(
                        "purchase_budget_kopecks",
                        d.purchaseBudgetRubles.trim().toInt() * 100,
                    )
                    put("purchase_settlement", d.purchaseSettlement)
                }
            }
            .put("reward_kopecks", rewardKopecks),
    )
}
