/*
 * Renders a profile card that shows a UserProfile's passport and registration-address data, with
 * two buttons that pass editing back to the caller through callbacks. The main composable builds a
 * collapsed subtitle from two summary helpers, then lays out one section of label/value rows per
 * document. Private string helpers turn empty fields into a "—" placeholder. The subtitle filter
 * drops those placeholders, so a profile with nothing filled shows "Не заполнено" instead. No
 * state is kept, and every text is rebuilt from the profile on each recomposition.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.auth.UserProfile

@Composable
internal fun ProfileDocumentsContent(
    profile: UserProfile,
    onEditPassport: () -> Unit,
    onEditAddress: () -> Unit,
) {
    // Both summary helpers return "—" when their fields are empty, so this filter removes them.
    // For example, number "123456", region "R" and city "C" give the subtitle "**** 123456 • R,
    // C".
    val summaryParts = listOf(
        buildPassportSummary(profile),
        buildAddressSummary(profile),
    ).filter { it.isNotBlank() && it != "—" }
    val collapsedSummary = if (summaryParts.isEmpty()) "Не заполнено" else summaryParts.joinToString(" • ")

    ProfileCard {
        ProfileCardHeader(
            icon = Icons.AutoMirrored.Filled.Article,
            title = "Документы",
            subtitle = collapsedSummary,
            verticalPadding = 10.dp,
        )
        ProfileDivider()

        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            SectionLabel(text = "Паспорт")
            DataRow("Серия и номер", buildPassportFullValue(profile))
            DataRow("Выдан", profile.passportIssuer.ifBlank { "—" })
            // Any value not shaped like yyyy-MM-dd, including blank, is shown as "—".
            DataRow("Дата выдачи", formatDateUi(profile.passportIssueDate))
            DataRow("Код подразделения", profile.passportCode.ifBlank { "—" })
            EditDataButton(
                text = "Изменить паспортные данные",
                onClick = onEditPassport,
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        ProfileDivider()

        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            SectionLabel(text = "Адрес регистрации")
            DataRow("Регион", profile.region.ifBlank { "—" })
            DataRow("Адрес", buildAddressText(profile))
            EditDataButton(
                text = "Изменить адрес",
                onClick = onEditAddress,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

@Composable
private fun EditDataButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    ) {
        // The content description is null because the button's own text follows the icon.
        Icon(Icons.Default.Edit, null, Modifier.size(15.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = ProfileColors.textSecondary,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun DataRow(label: String, value: String) {
    // Top alignment keeps the label beside the first line when a long value wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weights 0.42 and 0.58 split the width left after the 12dp gap, so labels and values line
        // up in two columns across all rows.
        Text(
            text = label,
            modifier = Modifier.weight(0.42f),
            color = ProfileColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.58f),
            color = ProfileColors.textPrimary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The series is always masked and only the number is shown. Series "4510" with number "123456"
 * gives "**** 123456". A series with a blank number gives "****".
 */
private fun buildPassportSummary(profile: UserProfile): String {
    val series = profile.passportSeries.trim()
    val number = profile.passportNumber.trim()
    if (series.isBlank() && number.isBlank()) return "—"
    if (number.isBlank()) return "****"
    return "**** $number"
}

/**
 * Joins the trimmed non-blank parts with a space, so a number alone, like "123456", is shown
 * without a leading gap.
 */
private fun buildPassportFullValue(profile: UserProfile): String {
    val series = profile.passportSeries.trim()
    val number = profile.passportNumber.trim()
    if (series.isBlank() && number.isBlank()) return "—"
    return listOf(series, number).filter { it.isNotBlank() }.joinToString(" ")
}

/**
 * Trimmed region and city only. The street and house appear just in the full address row.
 */
private fun buildAddressSummary(profile: UserProfile): String {
    val parts = listOf(profile.region.trim(), profile.city.trim()).filter { it.isNotBlank() }
    if (parts.isEmpty()) return "—"
    return parts.joinToString(", ")
}

/**
 * Region is left out because it has its own row. Fields are checked for blankness but not trimmed.
 * City "C", house "5" and a blank street and flat give "C, д. 5".
 */
private fun buildAddressText(profile: UserProfile): String {
    val parts = buildList {
        if (profile.city.isNotBlank()) add(profile.city)
        if (profile.street.isNotBlank()) add(profile.street)
        if (profile.house.isNotBlank()) add("д. ${profile.house}")
        if (profile.flat.isNotBlank()) add("кв. ${profile.flat}")
    }
    if (parts.isEmpty()) return "—"
    return parts.joinToString(", ")
}

private fun formatDateUi(rawIso: String): String {
    val date = rawIso.trim()
    // The regex checks only the digit pattern, not real calendar ranges, so "2020-13-45" still
    // becomes "45.13.2020".
    if (!date.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) return "—"
    val parts = date.split("-")
    if (parts.size != 3) return "—"
    // Reorders the year-month-day parts into day.month.year, e.g. "2021-03-07" becomes
    // "07.03.2021".
    return "${parts[2]}.${parts[1]}.${parts[0]}"
}
