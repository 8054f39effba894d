package com.selnenix.vl

import kotlinx.serialization.Serializable

// ═══════════════════════════════════════════════════════════════
// Курьер-партнёр
// ═══════════════════════════════════════════════════════════════

@Serializable
data class PartnerCourierDto(
    val id: Int,
    val userId: Int,
    val fullName: String,
    val phone: String?,
    val avatarUrl: String?,
    val serviceCityName: String?,

    val status: String?,
    val workMode: String?,
    val maxActiveRequests: Int?,
    val payoutPercentBps: Int?,

    // Транспорт
    val courierType: String?,
    val transportType: String?,
    val hasThermalBag: Boolean,
    val bicycleModel: String?,
    val carBrand: String?,
    val carModel: String?,
    val carLicensePlate: String?,
    val drivingExperienceYears: Int?,

    // Локация и мощности
    val city: String?,
    val serviceRadiusKm: Double?,
    val maxWeightKg: Double?,

    // Онлайн
    val isOnline: Boolean,
    val lastOnlineAt: String?,

    // Баланс и рейтинг
    val balanceTokens: Int,
    val ratingAvg: Double?,
    val ratingCount: Int,
    val experiencePoints: Int,

    // Timestamps
    val approvedAt: String?,
    val createdAt: String?,
    val updatedAt: String?,
)
