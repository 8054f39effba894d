/*
 * Builds a partner-facing dossier screen for one courier. The DTO overload turns raw, often
 * nullable fields into three lists of label/value pairs: main, transport and statistics. Missing
 * numbers become negative sentinels and missing strings become empty strings, and the private
 * formatters turn both into empty text. It then hands only display-ready values to the second
 * overload. That overload lays out a scrolling column with a hero card and three row cards,
 * dropping any row whose value is blank, so absent data simply does not appear.
 */
package com.selnenix.vl.partner.couriers

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.NewsApi
import com.selnenix.vl.PartnerCourierDto
import com.selnenix.vl.R
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerRowsCard
import com.selnenix.vl.partner.components.PartnerScreenHeader
import com.selnenix.vl.partner.components.PartnerStatusBadge
import com.selnenix.vl.partner.components.courierTypeInfo

@Composable
fun PartnerCourierDetailScreen(courier: PartnerCourierDto, onBack: () -> Unit) {
    val context = LocalContext.current
    // A blank or whitespace-only name falls back to the localized partner_couriers_title string,
    // so the hero card and avatar description never get an empty name.
    val fullName = courier.fullName.trim().ifBlank {
        context.getString(R.string.partner_couriers_title)
    }
    // A blank avatar URL is turned into null here rather than passed on as whitespace.
    val avatarUrl = courier.avatarUrl?.trim()?.takeIf { it.isNotBlank() }
    // A negative limit counts as absent, so the row gets an empty value and is hidden by the
    // layout's blank filter.
    val maxActiveRequests = courier.maxActiveRequests?.takeIf { it >= 0 }

    // Null numbers are mapped to -1 so the formatters return an empty string, and an empty status
    // passes through profileStatusLabel unchanged. The balance row is always shown, because
    // toString of a number is never blank.
    val mainRows = listOf(
        "Статус" to profileStatusLabel(context, courier.status ?: ""),
        "Телефон" to (courier.phone ?: "").trim(),
        "Город" to firstNonBlank((courier.serviceCityName ?: "").trim(), (courier.city ?: "").trim()),
        "Режим работы" to workModeLabel(courier.workMode ?: ""),
        "Макс. заказов" to (maxActiveRequests?.toString() ?: ""),
        "Выплата" to payoutLabel(courier.payoutPercentBps ?: -1),
        "Баланс" to courier.balanceTokens.toString(),
    )

    // courierTypeLabel falls back to the foot label for empty or unknown input, and the thermal
    // bag row is always Да or Нет. For the car row, only non-blank brand and model parts are
    // joined with a space, so brand "Kia" with a null model gives "Kia".
    val transportRows = listOf(
        "Тип курьера" to courierTypeLabel(context, courier.courierType ?: ""),
        "Тип транспорта" to (courier.transportType ?: "").trim(),
        "Термосумка" to if (courier.hasThermalBag) "Да" else "Нет",
        "Модель велосипеда" to (courier.bicycleModel ?: "").trim(),
        "Автомобиль" to listOf(courier.carBrand ?: "", courier.carModel ?: "").filter { it.isNotBlank() }.joinToString(" "),
        "Госномер" to (courier.carLicensePlate ?: "").trim(),
        "Стаж вождения" to yearsLabel(courier.drivingExperienceYears ?: -1),
        "Радиус доставки" to doubleLabel(courier.serviceRadiusKm ?: -1.0, "км"),
        "Макс. вес" to doubleLabel(courier.maxWeightKg ?: -1.0, "кг"),
    )

    // ratingLabel returns "-" when there is no rating, so the rating row stays visible while blank
    // date rows are dropped.
    val statsRows = listOf(
        "Рейтинг" to ratingLabel(courier.ratingAvg ?: -1.0, courier.ratingCount),
        "Опыт (XP)" to courier.experiencePoints.toString(),
        "Последний онлайн" to dateLabel(courier.lastOnlineAt ?: ""),
        "Подтверждён" to dateLabel(courier.approvedAt ?: ""),
        "Создан" to dateLabel(courier.createdAt ?: ""),
        "Обновлён" to dateLabel(courier.updatedAt ?: ""),
    )

    PartnerCourierDetailScreen(
        fullName = fullName,
        avatarUrl = avatarUrl,
        isOnline = courier.isOnline,
        courierType = courier.courierType,
        mainRows = mainRows,
        transportRows = transportRows,
        statsRows = statsRows,
        onBack = onBack,
    )
}

/**
 * Stateless overload that takes preformatted rows, so the layout can be driven without a DTO or
 * Context.
 */
@Composable
fun PartnerCourierDetailScreen(
    fullName: String,
    avatarUrl: String?,
    isOnline: Boolean,
    courierType: String?,
    mainRows: List<Pair<String, String>>,
    transportRows: List<Pair<String, String>>,
    statsRows: List<Pair<String, String>>,
    onBack: () -> Unit,
) {
    // The Scaffold's inner padding is applied as content padding, not as a modifier. This lets
    // items scroll under the header area, and the bottom gets an extra 24dp.
    Scaffold(
        containerColor = PartnerColors.screenBackground,
        topBar = {
            PartnerScreenHeader(title = "Досье курьера", onBack = onBack)
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = innerPadding.calculateTopPadding(),
                bottom = innerPadding.calculateBottomPadding() + 24.dp,
            ),
        ) {
            item {
                Spacer(modifier = Modifier.height(8.dp))
                CourierHeroCard(
                    fullName = fullName,
                    avatarUrl = avatarUrl,
                    isOnline = isOnline,
                    courierType = courierType,
                )
            }

            item { Spacer(modifier = Modifier.height(14.dp)) }

            item {
                // Each section is filtered on its own, so a card receives only the rows that have
                // text to show.
                PartnerRowsCard(mainRows.filter { it.second.isNotBlank() })
            }

            item { Spacer(modifier = Modifier.height(14.dp)) }

            item {
                Text(
                    text = "Транспорт и условия",
                    color = PartnerColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            item {
                // Same blank filter as the main card: absent transport fields such as plate or
                // bicycle model are left out.
                PartnerRowsCard(transportRows.filter { it.second.isNotBlank() })
            }

            item { Spacer(modifier = Modifier.height(14.dp)) }

            item {
                Text(
                    text = "Статистика",
                    color = PartnerColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            item {
                // Statistics rows are filtered the same way, so dates that dateLabel rejected
                // disappear here.
                PartnerRowsCard(statsRows.filter { it.second.isNotBlank() })
            }
        }
    }
}

/**
 * Header block showing the avatar, name, online badge and type text. Only the second component of
 * courierTypeInfo is used, and the first is discarded.
 */
@Composable
private fun CourierHeroCard(
    fullName: String,
    avatarUrl: String?,
    isOnline: Boolean,
    courierType: String?,
) {
    val (_, typeLabel) = courierTypeInfo(courierType)
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder drawable is shown while the image loads, and the same drawable is used
        // when loading fails.
        AsyncImage(
            model = NewsApi.resolveMediaUrl(avatarUrl),
            contentDescription = fullName,
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop,
            error = painterResource(R.drawable.img_avatar_placeholder),
            placeholder = painterResource(R.drawable.img_avatar_placeholder),
        )
        Spacer(modifier = Modifier.width(14.dp))
        Column {
            Text(
                text = fullName,
                color = PartnerColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                PartnerStatusBadge(
                    label = if (isOnline) "Онлайн" else "Офлайн",
                    active = isOnline,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = typeLabel,
                    color = PartnerColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Divides by 100.0, so 1250 gives "12.5%" and 1000 gives "10.0%". The -1 sentinel for a missing
 * value gives an empty string.
 */
private fun payoutLabel(value: Int): String {
    if (value < 0) return ""
    return "${value / 100.0}%"
}

private fun doubleLabel(value: Double, suffix: String): String {
    if (value < 0) return ""
    // Whole values drop the fraction, so 5.0 gives "5 км". Other values are rounded to one
    // decimal, so 7.46 gives "7.5". "%.1f" uses the default locale, so the decimal separator may
    // be a comma.
    val clean = if (value % 1.0 == 0.0) value.toInt().toString() else "%.1f".format(value)
    return "$clean $suffix"
}

private fun yearsLabel(value: Int): String {
    // The -1 sentinel for a missing value yields an empty string, which hides the row.
    if (value < 0) return ""
    return "$value лет"
}

private fun ratingLabel(rating: Double, reviews: Int): String {
    // A rating of 4.67 with 12 reviews gives "4.7 (12)". A negative sentinel gives "-", which is
    // not blank, so the row is kept.
    return if (rating >= 0) "%.1f (%d)".format(rating, reviews) else "-"
}

/**
 * Only the first ten characters are used, as a year-month-day prefix, and they are reordered into
 * day.month.year. Input shorter than ten characters gives an empty string. A prefix that does not
 * split into three dash segments is returned as it is.
 */
private fun dateLabel(value: String): String {
    val normalized = value.trim()
    if (normalized.length < 10) return ""
    val datePart = normalized.take(10)
    val segments = datePart.split("-")
    return if (segments.size == 3) "${segments[2]}.${segments[1]}.${segments[0]}" else datePart
}

/**
 * Unknown codes are shown raw, and an empty code stays empty, so the row is hidden.
 */
private fun workModeLabel(value: String): String {
    return when (value) {
        "auto_dispatch" -> "Автораспределение"
        "manual_offers" -> "Ручные предложения"
        else -> value
    }
}

/**
 * Maps known status codes to localized strings. Anything else, including an empty string, passes
 * through unchanged.
 */
private fun profileStatusLabel(context: Context, value: String): String {
    return when (value) {
        "draft" -> context.getString(R.string.courier_profile_status_draft)
        "pending_review" -> context.getString(R.string.courier_profile_status_pending_review)
        "approved" -> context.getString(R.string.courier_profile_status_approved)
        "suspended" -> context.getString(R.string.courier_profile_status_suspended)
        "blocked" -> context.getString(R.string.courier_profile_status_blocked)
        else -> value
    }
}

private fun courierTypeLabel(context: Context, raw: String): String {
    // Unlike the other mappers, input is trimmed and lowercased before matching, so "  Car "
    // resolves to the car label.
    return when (raw.trim().lowercase()) {
        "bike", "bicycle", "velo" -> context.getString(R.string.partner_courier_type_bicycle)
        "car", "auto" -> context.getString(R.string.partner_courier_type_car)
        else -> context.getString(R.string.partner_courier_type_foot)
    }
}

/**
 * Returns the first non-blank argument, or an empty string if all are blank. The city row uses it
 * to prefer serviceCityName over city.
 */
private fun firstNonBlank(vararg values: String): String {
    for (value in values) {
        if (value.isNotBlank()) return value
    }
    return ""
}
