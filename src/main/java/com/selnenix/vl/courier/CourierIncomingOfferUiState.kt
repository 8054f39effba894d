/*
 * Immutable snapshot of everything needed to show an incoming courier offer: display texts,
 * customer payment, reward figures, countdown seconds and status flags.
 */
package com.selnenix.vl.courier

/**
 * Only the 18+ flag, expiry, submission, error and details-loaded fields have defaults; all others
 * must be given.
 */
data class CourierIncomingOfferUiState(
    val title: String,
    val subtitle: String,
    val pickupTimeText: String,
    val comment: String,
    val pointTitle: String,
    val deliveryAddress: String,
    val deliveryToDoor: Boolean,
    val containsEnergyDrinks18Plus: Boolean = false,
    val customerPaymentMethod: String?,
    val customerPaymentAmountKopecks: Int,
    val totalReward: Int?,
    val baseReward: Int?,
    val bonusReward: Int,
    val hasBonus: Boolean,
    val remainingSeconds: Int,
    val totalSeconds: Int,
    val isExpired: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val detailsLoaded: Boolean = false
)
