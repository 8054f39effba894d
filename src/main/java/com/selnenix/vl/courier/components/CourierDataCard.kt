/*
 * Renders a courier's profile as a rounded card titled "Мои данные", with one icon-label-value row
 * per known attribute. CourierDataCard normalises the courier type and builds the row list from
 * the profile's nullable fields. It then lays those rows out through DataRow, with dividers
 * between them. Optional fields that are null or blank add no row, while the type and thermal-bag
 * rows are added for every profile.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierProfileDto

@Composable
fun CourierDataCard(profile: CourierProfileDto, modifier: Modifier = Modifier) {
    // The trimmed, lowercased type is what gets matched below, so " Car " maps like "car"; a null
    // type stays null and falls to the else branches.
    val type = profile.courierType?.trim()?.lowercase()
    // "foot" and any unrecognised or null type all get the walking icon, since only car and
    // bicycle have their own.
    val typeIcon = when (type) {
        "car" -> Icons.Default.DirectionsCar
        "bicycle" -> Icons.AutoMirrored.Filled.DirectionsBike
        else -> Icons.AutoMirrored.Filled.DirectionsWalk
    }
    // Unknown types show the raw value with its first character uppercased, e.g. "scooter" becomes
    // "Scooter"; a null type shows a placeholder.
    val typeLabel = when (type) {
        "car" -> "Автокурьер"
        "bicycle" -> "Велосипедист"
        "foot" -> "Пеший курьер"
        else -> profile.courierType?.replaceFirstChar { it.uppercase() } ?: "Тип не указан"
    }

    // The order of the add calls here is the display order; each entry holds an icon, a label and
    // a value.
    val rows = buildList {
        add(Triple(typeIcon, "Тип курьера", typeLabel))
        profile.city?.takeIf { it.isNotBlank() }?.let {
            add(Triple(Icons.Default.LocationOn, "Город", it))
        }
        // The value is printed through a string template, so a radius of 5 renders as "5 км".
        profile.serviceRadiusKm?.let {
            add(Triple(Icons.Default.LocationOn, "Радиус работы", "${it} км"))
        }
        profile.maxWeightKg?.let {
            add(Triple(Icons.Default.Scale, "Макс. вес", "${it} кг"))
        }
        // This row is added unconditionally, so a missing bag is shown explicitly as "Нет".
        add(Triple(Icons.Default.ShoppingBag, "Термосумка", if (profile.hasThermalBag) "Есть" else "Нет"))
        profile.bicycleModel?.takeIf { it.isNotBlank() }?.let {
            add(Triple(Icons.AutoMirrored.Filled.DirectionsBike, "Велосипед", it))
        }
        // The car row is shown only when both brand and model are filled in
        if (!profile.carBrand.isNullOrBlank() && !profile.carModel.isNullOrBlank()) {
            // The plate is optional: brand "Lada", model "Vesta" and plate "A123" give "Lada Vesta
            // · A123", and without a plate the value is just "Lada Vesta".
            val plateSuffix = profile.carLicensePlate?.let { " · $it" }
            val carFull = "${profile.carBrand} ${profile.carModel}${plateSuffix ?: ""}"
            add(Triple(Icons.Default.DirectionsCar, "Автомобиль", carFull))
        }
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = CourierColors.cardBackground,
        tonalElevation = 1.dp,
        shadowElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Мои данные",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = CourierColors.textPrimary,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // Each Triple is destructured, and a divider is drawn before every row except the
            // first, so dividers only separate rows.
            rows.forEachIndexed { index, (icon, label, value) ->
                if (index > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = CourierColors.cardBorder.copy(alpha = 0.5f),
                    )
                }
                DataRow(icon = icon, label = label, value = value)
            }
            if (rows.isEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Данные профиля не заполнены",
                    fontSize = 13.sp,
                    color = CourierColors.textHint,
                )
            }
        }
    }
}

/**
 * Draws one line of the card: an icon, a fixed-width label and a value that fills the rest of the
 * row.
 */
@Composable
private fun DataRow(icon: ImageVector, label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the icon is decorative; the label text carries the
        // meaning for accessibility.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = CourierColors.textSecondary,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(10.dp))
        // The fixed 110 dp width makes every value start at the same horizontal position across
        // rows.
        Text(
            label,
            fontSize = 13.sp,
            color = CourierColors.textSecondary,
            modifier = Modifier.width(110.dp),
        )
        // weight(1f) gives the value all remaining row width, so a long value wraps within the
        // card instead of pushing past it.
        Text(
            value,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            color = CourierColors.textPrimary,
            modifier = Modifier.weight(1f),
        )
    }
}
