/*
 * Draws the profile card that lists the operator's legal documents, with a small spinner in the
 * header while loading and a body chosen from the caller's state. ProfileLegalInfoContent shows
 * one of four bodies: error text, two placeholder rows, an empty-list message, or tappable
 * document rows. Each row passes its own document to onOpenDocument. The grey line under each
 * title comes from buildDocumentMeta, which joins a version label with a date reformatted by
 * formatDate. Loading, error and the list are owned by the caller and only read here.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selnenix.vl.LegalDocumentDto

@Composable
fun ProfileLegalInfoContent(
    documents: List<LegalDocumentDto>,
    isLoading: Boolean,
    errorMessage: String?,
    onOpenDocument: (LegalDocumentDto) -> Unit,
) {
    ProfileCard {
        ProfileCardHeader(
            icon = Icons.AutoMirrored.Filled.Article,
            title = "Правовая информация",
            subtitle = "Документы оператора сервисной зоны",
            trailing = {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = ProfileColors.info,
                        strokeWidth = 2.dp,
                    )
                }
            },
        )
        ProfileDivider()
        // Branch order sets priority: an error hides even a non-empty list, and placeholders
        // appear only while loading with nothing to show yet. With documents present during
        // loading, the list stays visible and only the header spinner signals the refresh.
        when {
            errorMessage != null -> LegalInfoMessage(errorMessage, isError = true)
            documents.isEmpty() && isLoading -> {
                // Same bottom padding and inset divider as the real list, so the card keeps its
                // shape when documents arrive.
                Column(modifier = Modifier.padding(bottom = 8.dp)) {
                    LegalSkeletonRow()
                    ProfileDivider(startPadding = 16.dp)
                    LegalSkeletonRow()
                }
            }
            documents.isEmpty() -> LegalInfoMessage(
                "Опубликованные документы пока не найдены.",
                isError = false,
            )
            else -> {
                Column(modifier = Modifier.padding(bottom = 8.dp)) {
                    // Dividers go only between rows, never above the first.
                    documents.forEachIndexed { index, document ->
                        if (index > 0) ProfileDivider(startPadding = 16.dp)
                        // The lambda captures this row's document, so the callback gets exactly
                        // the tapped item.
                        LegalDocumentRow(document = document, onClick = { onOpenDocument(document) })
                    }
                }
            }
        }
    }
}

@Composable
private fun LegalSkeletonRow() {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        // The two bars stand in for the title and the meta line, hence the different widths and
        // heights.
        ProfileSkeletonLine(fraction = 0.55f, height = 14.dp)
        Spacer(Modifier.size(6.dp))
        ProfileSkeletonLine(fraction = 0.25f, height = 11.dp)
    }
}

@Composable
private fun LegalDocumentRow(
    document: LegalDocumentDto,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the tap target; heightIn keeps
    // at least 56dp even for one-line rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = document.title.ifBlank { "Правовой документ" },
                style = MaterialTheme.typography.bodyLarge,
                color = ProfileColors.textPrimary,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            val meta = buildDocumentMeta(document)
            // When neither a version nor a usable date exists, the meta string is empty and the
            // second line is dropped.
            if (meta.isNotBlank()) {
                Text(
                    text = meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = ProfileColors.textSecondary,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        ProfileChevronRight()
    }
}

@Composable
private fun LegalInfoMessage(text: String, isError: Boolean) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = if (isError) ProfileColors.error else ProfileColors.textSecondary,
    )
}

private fun buildDocumentMeta(document: LegalDocumentDto): String {
    val parts = mutableListOf<String>()
    // A version of zero or below counts as absent. Version 3 with an unparseable date gives just
    // "v3".
    if (document.versionNumber > 0) parts += "v${document.versionNumber}"
    formatDate(document.publishedAt)?.let { parts += it }
    return parts.joinToString(" · ")
}

// Turns a value starting with "yyyy-MM-dd" into "dd.MM.yyyy"; null if it doesn't start with such a date.
private fun formatDate(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    // Anything shorter than ten characters cannot hold a full date.
    if (value.length < 10) return null
    // Only the first ten characters are checked, so any time part after the date is ignored.
    val datePart = value.take(10)
    // The regex checks only digits and dashes, not whether month or day values are in range.
    if (!DATE_REGEX.matches(datePart)) return null
    // Slice positions follow the yyyy-MM-dd layout: year 0–4, month 5–7, day 8–10.
    val day = datePart.substring(8, 10)
    val month = datePart.substring(5, 7)
    val year = datePart.substring(0, 4)
    return "$day.$month.$year"
}

private val DATE_REGEX = Regex("^\\d{4}-\\d{2}-\\d{2}$")
